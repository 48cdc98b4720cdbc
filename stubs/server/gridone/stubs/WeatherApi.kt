/*
 * Replacement server (stand-in): the Open-Meteo forecast (/v1/forecast) and OpenWeather
 * (/data/2.5/weather, /data/2.5/forecast) calls, answered for the circuit nearest to the asked
 * coordinates from its "climate" and "timezone" in circuits.json. Each day's weather follows from
 * the circuit and the date, so repeated calls agree.
 */
package gridone.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class WeatherApi(private val data: ServerData, private val request: Request) {

    private fun coordinate(vararg names: String): Double =
        names.firstNotNullOfOrNull { request.q(it)?.toDoubleOrNull() } ?: throw BadRequest("${names.first()} required")

    private fun nearest(lat: Double, lon: Double): JsonObject =
        data.circuits.filter { it.double("lat") != null && it.double("lng") != null }.minByOrNull { c ->
            val dLat = c.double("lat")!! - lat
            val dLon = (c.double("lng")!! - lon) * cos(lat * PI / 180)
            dLat * dLat + dLon * dLon
        } ?: throw BadRequest("no circuit data")

    private class Sample(
        val code: Int,
        val temperature: Double,
        val apparent: Double,
        val precipitationProbability: Int,
        val precipitation: Double,
        val humidity: Int,
        val windKmh: Double,
        val windDegrees: Int,
    )

    private class Climate(circuit: JsonObject) {
        val id = circuit.string("circuit_id").orEmpty()
        val zone: ZoneId = runCatching { ZoneId.of(circuit.string("timezone")) }.getOrDefault(ZoneId.of("UTC"))
        private val c = circuit.obj("climate").orEmptyObject()
        private val temperature = c.double("temperature_c") ?: 20.0
        private val range = c.double("daily_range_c") ?: 8.0
        private val humidity = c.int("humidity") ?: 55
        private val wind = c.double("wind_kmh") ?: 12.0
        private val windDeg = c.int("wind_deg") ?: 180
        private val rainChance = c.int("rain_chance") ?: 10

        fun at(time: ZonedDateTime): Sample {
            val local = time.withZoneSameInstant(zone)
            val day = java.util.Random(id.hashCode() * 31L + local.toLocalDate().toEpochDay())
            val dayShift = day.nextDouble() * 4 - 2
            val rainy = day.nextInt(100) < rainChance
            val rainFrom = 8 + day.nextInt(10)
            val cloud = day.nextInt(4)
            val hour = local.hour + local.minute / 60.0
            val temp = temperature + dayShift + range / 2 * sin(2 * PI * (hour - 9) / 24)
            val raining = rainy && local.hour in rainFrom until rainFrom + 4
            val windNow = wind + 4 * sin(2 * PI * (hour - 6) / 24)
            return Sample(
                code = if (raining) 61 else cloud,
                temperature = round1(temp),
                apparent = round1(temp - windNow / 10),
                precipitationProbability = if (rainy) (if (raining) 80 else 40) else rainChance / 2,
                precipitation = if (raining) 1.2 else 0.0,
                humidity = (humidity + if (raining) 25 else 0).coerceAtMost(100),
                windKmh = round1(windNow),
                windDegrees = (windDeg + local.hour * 2) % 360,
            )
        }

        private fun round1(v: Double) = (v * 10).roundToInt() / 10.0
    }

    fun openMeteo(): Reply {
        val lat = coordinate("latitude")
        val lon = coordinate("longitude")
        val climate = Climate(nearest(lat, lon))
        val days = (request.q("forecast_days")?.toIntOrNull() ?: 7).coerceIn(1, 16)
        val pastDays = (request.q("past_days")?.toIntOrNull() ?: 0).coerceIn(0, 92)
        // Times and dates always follow the circuit's zone here, and any timezone parameter is
        // ignored, whereas Open-Meteo reports GMT unless the request gives a timezone.
        val now = data.now.atZone(climate.zone)
        val firstDay = now.toLocalDate().minusDays(pastDays.toLong())
        val hours = (0 until (days + pastDays) * 24).map { firstDay.atStartOfDay(climate.zone).plusHours(it.toLong()) }
        val samples = hours.map(climate::at)
        val hourFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
        val current = climate.at(now)
        fun <T> list(values: List<T>) = JsonArray(values.map { v -> if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()) })
        val byDay = hours.indices.groupBy { hours[it].toLocalDate() }
        return Reply.json(buildJsonObject {
            put("latitude", lat)
            put("longitude", lon)
            put("timezone", climate.zone.id)
            put("utc_offset_seconds", now.offset.totalSeconds)
            // Current, hourly and daily always carry this fixed set of variables here, whatever
            // the request asks for, whereas Open-Meteo returns only the variables named in its
            // current, hourly and daily parameters.
            put("current", buildJsonObject {
                put("time", now.truncatedTo(ChronoUnit.HOURS).format(hourFormat))
                put("weather_code", current.code)
                put("temperature_2m", current.temperature)
                put("apparent_temperature", current.apparent)
                put("precipitation", current.precipitation)
                put("relative_humidity_2m", current.humidity)
                put("wind_speed_10m", current.windKmh)
                put("wind_direction_10m", current.windDegrees)
            })
            put("hourly", buildJsonObject {
                put("time", list(hours.map { it.format(hourFormat) }))
                put("weather_code", list(samples.map { it.code }))
                put("temperature_2m", list(samples.map { it.temperature }))
                put("apparent_temperature", list(samples.map { it.apparent }))
                put("precipitation_probability", list(samples.map { it.precipitationProbability }))
                put("precipitation", list(samples.map { it.precipitation }))
                put("relative_humidity_2m", list(samples.map { it.humidity }))
                put("wind_speed_10m", list(samples.map { it.windKmh }))
                put("wind_direction_10m", list(samples.map { it.windDegrees }))
            })
            put("daily", buildJsonObject {
                val dayList: List<LocalDate> = byDay.keys.sorted()
                val of = { d: LocalDate -> byDay.getValue(d).map { samples[it] } }
                put("time", list(dayList.map { it.toString() }))
                put("weather_code", list(dayList.map { d -> of(d).maxOf { it.code } }))
                put("temperature_2m_min", list(dayList.map { d -> of(d).minOf { it.temperature } }))
                put("temperature_2m_max", list(dayList.map { d -> of(d).maxOf { it.temperature } }))
                put("precipitation_probability_max", list(dayList.map { d -> of(d).maxOf { it.precipitationProbability } }))
                put("precipitation_sum", list(dayList.map { d -> (of(d).sumOf { it.precipitation } * 10).roundToInt() / 10.0 }))
                put("wind_speed_10m_max", list(dayList.map { d -> of(d).maxOf { it.windKmh } }))
                put("wind_direction_10m_dominant", list(dayList.map { d -> of(d)[12].windDegrees }))
            })
        })
    }

    private val metric get() = request.q("units") == "metric"
    /**
     * Any units value other than metric, imperial included, gives Kelvin here, whereas OpenWeather
     * gives Fahrenheit for imperial and Kelvin only when units is absent or standard.
     */
    private fun temperature(celsius: Double) = if (metric) celsius else (celsius * 100 + 27315).roundToInt() / 100.0

    private fun owmId(code: Int) = when (code) {
        0 -> 800
        1 -> 801
        2 -> 802
        3 -> 804
        61 -> 500
        else -> 803
    }

    private fun owmDescription(id: Int) = when (id) {
        800 -> "Clear" to "clear sky"
        801 -> "Clouds" to "few clouds"
        802 -> "Clouds" to "scattered clouds"
        804 -> "Clouds" to "overcast clouds"
        500 -> "Rain" to "light rain"
        else -> "Clouds" to "broken clouds"
    }

    private fun owmFields(b: kotlinx.serialization.json.JsonObjectBuilder, s: Sample, at: Instant, zone: ZoneId) {
        val id = owmId(s.code)
        val (main, description) = owmDescription(id)
        b.put("dt", at.epochSecond)
        b.put("weather", buildJsonArray {
            add(buildJsonObject {
                put("id", id)
                put("main", main)
                put("description", description)
                // The icon is 01d from 06:00 to 17:59 local time and 01n otherwise, whatever the
                // weather, whereas OpenWeather picks the icon from the condition, for example 10d
                // for rain.
                put("icon", if (at.atZone(zone).hour in 6..17) "01d" else "01n")
            })
        })
        b.put("main", buildJsonObject {
            put("temp", temperature(s.temperature))
            put("feels_like", temperature(s.apparent))
            put("temp_min", temperature(s.temperature - 1))
            put("temp_max", temperature(s.temperature + 1))
            put("humidity", s.humidity)
        })
        b.put("wind", buildJsonObject {
            // Wind speed is always metres per second here, whereas OpenWeather gives miles per
            // hour when units is imperial.
            put("speed", (s.windKmh / 3.6 * 100).roundToInt() / 100.0)
            put("deg", s.windDegrees)
        })
        b.put("clouds", buildJsonObject { put("all", listOf(0, 20, 50, 100).getOrElse(s.code) { 90 }) })
        if (s.precipitation > 0) b.put("rain", buildJsonObject { put("3h", s.precipitation * 3) })
    }

    fun openWeatherCurrent(): Reply {
        val circuit = nearest(coordinate("lat"), coordinate("lon"))
        val climate = Climate(circuit)
        val now = data.now
        return Reply.json(buildJsonObject {
            owmFields(this, climate.at(now.atZone(climate.zone)), now, climate.zone)
            put("timezone", climate.zone.rules.getOffset(now).totalSeconds)
            put("name", circuit.string("locality"))
            put("cod", 200)
        })
    }

    fun openWeatherForecast(): Reply {
        val circuit = nearest(coordinate("lat"), coordinate("lon"))
        val climate = Climate(circuit)
        val start = data.now.truncatedTo(ChronoUnit.HOURS).let { it.plus((3 - it.atZone(ZoneId.of("UTC")).hour % 3).toLong(), ChronoUnit.HOURS) }
        val count = (request.q("cnt")?.toIntOrNull() ?: 40).coerceIn(1, 40)
        val textFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("UTC"))
        return Reply.json(buildJsonObject {
            put("cod", "200")
            put("cnt", count)
            put("list", buildJsonArray {
                for (i in 0 until count) {
                    val at = start.plus(3L * i, ChronoUnit.HOURS)
                    val s = climate.at(at.atZone(climate.zone))
                    add(buildJsonObject {
                        owmFields(this, s, at, climate.zone)
                        put("pop", s.precipitationProbability / 100.0)
                        put("dt_txt", textFormat.format(at))
                    })
                }
            })
            put("city", buildJsonObject {
                put("name", circuit.string("locality"))
                put("country", circuit.string("country"))
                put("timezone", climate.zone.rules.getOffset(data.now).totalSeconds)
            })
        })
    }
}
