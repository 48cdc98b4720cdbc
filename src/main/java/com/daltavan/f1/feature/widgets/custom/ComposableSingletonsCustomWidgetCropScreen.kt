/*
 * Supplies two fixed composable labels for a row, such as button content: a cancel text in
 * slightly translucent white and a confirm text in opaque bold white, both from string resources.
 */
package com.daltavan.f1.feature.widgets.custom

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R

object ComposableSingletonsCustomWidgetCropScreenKt {
  /**
   * The 0.85 alpha and medium weight make cancel look weaker than confirm at the same 16sp size.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.custom_widget_crop_cancel), color =
            Color.White.copy(alpha = 0.85f), fontSize = 16.sp, fontWeight =
            FontWeight.Medium)
    }

  internal val confirmLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.custom_widget_crop_confirm), color = Color.White,
            fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }

}
