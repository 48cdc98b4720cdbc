/*
 * Renders the race weather section as a lazy list item, passing the stored weather detail and
 * circuit hero theme straight to RaceWeatherSection.
 */
package com.daltavan.f1.feature.racedetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.daltavan.f1.data.weather.RaceWeatherDetail
import com.daltavan.f1.design.CircuitHeroTheme

/** Weather section. Row body is [RaceWeatherSection]. */
internal class WeatherItem(
    private val weatherDetail: RaceWeatherDetail,
    private val heroTheme: CircuitHeroTheme,
) {
    @Composable
    fun LazyItemScope.Content() {
        RaceWeatherSection(weather = weatherDetail, theme = heroTheme)
    }
}
