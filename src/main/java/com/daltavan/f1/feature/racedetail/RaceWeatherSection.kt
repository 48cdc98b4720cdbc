package com.daltavan.f1.feature.racedetail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.data.weather.RaceWeatherDetail
import com.daltavan.f1.design.CircuitHeroTheme
import com.daltavan.f1.design.WeatherConditionIcon
import com.daltavan.f1.design.WeatherMetricIconKind
import kotlin.math.roundToInt

private fun WeatherMetricIcon.kind(): WeatherMetricIconKind = when (this) {
    WeatherMetricIcon.LowTemperature, WeatherMetricIcon.HighTemperature -> WeatherMetricIconKind.Temperature
    WeatherMetricIcon.RainChance -> WeatherMetricIconKind.RainChance
    WeatherMetricIcon.Wind -> WeatherMetricIconKind.Wind
    WeatherMetricIcon.Rainfall -> WeatherMetricIconKind.Rainfall
    WeatherMetricIcon.WindDirection -> WeatherMetricIconKind.Direction
}

/** The race-day forecast: condition, temperature and the metric rows. */
@Composable
internal fun RaceWeatherSection(weather: RaceWeatherDetail, theme: CircuitHeroTheme) {
    val card = weather.raceCard ?: return
    val metrics = listOfNotNull(
        card.temperatureMinCelsius?.let { WeatherMetric(WeatherMetricIcon.LowTemperature, stringResource(R.string.race_detail_weather_low), "${it.roundToInt()}°") },
        card.temperatureMaxCelsius?.let { WeatherMetric(WeatherMetricIcon.HighTemperature, stringResource(R.string.race_detail_weather_high), "${it.roundToInt()}°") },
        card.precipitationProbability?.let { WeatherMetric(WeatherMetricIcon.RainChance, stringResource(R.string.weather_rain_chance_short), "$it%") },
        card.precipitationMm?.let { WeatherMetric(WeatherMetricIcon.Rainfall, stringResource(R.string.race_detail_weather_rainfall), "%.1f mm".format(it)) },
        card.windSpeedKmh?.let { WeatherMetric(WeatherMetricIcon.Wind, stringResource(R.string.weather_wind_kmh_short), "${it.roundToInt()} km/h") },
        card.windDirectionDegrees?.let { WeatherMetric(WeatherMetricIcon.WindDirection, stringResource(R.string.race_detail_weather_wind_direction), "$it°") },
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = 24.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(theme.deep.copy(alpha = 0.5f))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.race_detail_weather_title), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("${card.temperatureCelsius.roundToInt()}°", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            WeatherConditionIcon(card.weatherCode, fontSize = 20.sp)
            Text(card.condition, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp)
        }
        metrics.forEach { metric ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                com.daltavan.f1.design.WeatherMetricIcon(metric.iconKind.kind(), Modifier.size(12.dp), theme.mid)
                Text(metric.label, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, modifier = Modifier.weight(1f).padding(start = 8.dp))
                Text(metric.value, color = Color.White, fontSize = 13.sp)
            }
        }
    }
}
