/*
 * Supplies one reusable composable label: a bold 14sp create-action text from a string resource,
 * placed inside a row such as a button.
 */
package com.daltavan.f1.feature.widgets.custom

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R

object ComposableSingletonsCustomWidgetPickerScreenKt {
  internal val createActionLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.custom_widget_create_action),
            fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

}
