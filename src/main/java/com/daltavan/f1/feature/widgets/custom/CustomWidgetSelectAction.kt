/*
 * Binds one config, so that invoking this object passes that config's id to selectConfig.
 */
package com.daltavan.f1.feature.widgets.custom

internal class CustomWidgetSelectAction(
    private val selectConfig: (String) -> Unit,
    private val config: CustomWidgetConfig
) : () -> Unit {
    override fun invoke() {
        selectConfig(config.id)
    }

}
