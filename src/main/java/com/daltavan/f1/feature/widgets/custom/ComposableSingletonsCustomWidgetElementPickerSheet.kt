/*
 * Supplies reusable content for a picker sheet. It holds a white back-arrow icon with no row
 * receiver, and a bold 16sp signature confirmation label that is placed inside a row.
 */
package com.daltavan.f1.feature.widgets.custom

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R

object ComposableSingletonsCustomWidgetElementPickerSheetKt {
  /**
   * The content description is a fixed literal rather than a string resource.
   */
  internal val backArrowIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back", tint =
            Color.White)
    }

  /**
   * No color is set here, so the text uses the surrounding content color.
   */
  internal val vipSignatureOkLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.custom_widget_vip_signature_ok),
            fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

}
