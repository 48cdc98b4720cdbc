/*
 * Keeps the user's custom home-screen widget configs and their images. Each config list is JSON
 * stored in shared preferences and copied to a file. Each widget has a composite JPEG and a raw
 * background JPEG, and each size has a "latest" JPEG. One process-wide instance publishes the list
 * through a StateFlow, which loadAll refreshes on every read and persistConfigList refreshes on
 * every write. Separate preference keys map each placed app widget id to a config id. After a save
 * or delete, both widget providers get an update broadcast so they redraw.
 */
package com.daltavan.f1.feature.widgets.custom

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Manages CRUD for custom widgets.
 */
class CustomWidgetStore private constructor(private val appContext: Context) {

    companion object {
        private const val TAG = "CustomWidgetStore"
        private const val PREFS_NAME = "custom_widget_preferences"
        private const val KEY_CONFIG_LIST = "custom_widgets_config_list"
        private const val KEY_WIDGET_CONFIG_PREFIX = "custom_widget_appwidget_config_"
        private const val DIRECTORY_NAME = "custom_widgets"

        const val MAX_FREE_WIDGETS = 1
        const val MAX_MEMBER_WIDGETS = 6

        @Volatile
        private var instance: CustomWidgetStore? = null

        /**
         * Double-checked locking under the companion's monitor makes all callers share one store.
         * Only the application context is kept, not whatever context the first caller passed.
         */
        fun getInstance(context: Context): CustomWidgetStore {
            return instance ?: synchronized(this) {
                instance ?: CustomWidgetStore(context.applicationContext).also { instance = it }
            }
        }
    }

    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The folder is created once, when the store is built, and every image and the JSON copy are
     * written under it.
     */
    private val directory: File =
        File(appContext.filesDir, DIRECTORY_NAME).also {
            if (!it.exists()) {
                it.mkdirs()
            }
        }

    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode. encodeDefaults writes
     * fields even when they hold their default values.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
    }

    private val _widgetsFlow = MutableStateFlow<List<CustomWidgetConfig>>(emptyList())
    val widgetsFlow: StateFlow<List<CustomWidgetConfig>> = _widgetsFlow.asStateFlow()

    /**
     * Collectors see the stored list from the start, before any read or write call.
     */
    init {
        _widgetsFlow.value = loadAllFromStorage()
    }

    /**
     * Every query below goes through here, so even widget(id) or canAdd republishes the flow with
     * a fresh read from storage.
     */
    fun loadAll(): List<CustomWidgetConfig> {
        val list = loadAllFromStorage()
        _widgetsFlow.value = list
        return list
    }

    /**
     * The preferences copy is tried first. If it is missing, blank or fails to decode, the file
     * copy is tried, and otherwise the result is empty. A return inside runCatching leaves the
     * function on success, and a failure falls through to the next source. Results are sorted by
     * createdAt, oldest first.
     */
    private fun loadAllFromStorage(): List<CustomWidgetConfig> {
        val prefsString = prefs.getString(KEY_CONFIG_LIST, null)
        if (!prefsString.isNullOrBlank()) {
            runCatching {
                return json.decodeFromString<List<CustomWidgetConfig>>(prefsString)
                    .sortedBy { it.createdAt }
            }.onFailure {
                android.util.Log.w(TAG, "Failed to decode config list from prefs: $it")
            }
        }

        val file = File(directory, "custom_widgets_config_list.json")
        if (file.exists()) {
            runCatching {
                val content = file.readText()
                return json.decodeFromString<List<CustomWidgetConfig>>(content)
                    .sortedBy { it.createdAt }
            }.onFailure {
                android.util.Log.w(TAG, "Failed to decode config list from file: $it")
            }
        }

        return emptyList()
    }

    fun loadWidgets(size: CustomWidgetSize): List<CustomWidgetConfig> {
        return loadAll().filter { it.size == size }
    }

    fun firstWidget(size: CustomWidgetSize): CustomWidgetConfig? {
        return loadAll().firstOrNull { it.size == size }
    }

    fun widget(id: String): CustomWidgetConfig? {
        return loadAll().firstOrNull { it.id == id }
    }

    /**
     * The count is per size. For example, a non-member with one small widget gets 1 < 1, which is
     * false.
     */
    fun canAdd(size: CustomWidgetSize, isMember: Boolean): Boolean {
        val max = maxCount(size, isMember)
        return loadWidgets(size).size < max
    }

    /**
     * Returns the lowest n in 1..6 whose default name "<defaultNameZh> n" is unused. For example,
     * with "<defaultNameZh> 1" and "<defaultNameZh> 3" taken it returns 2. If all six are taken,
     * it returns the count plus one.
     */
    fun nextWidgetIndex(size: CustomWidgetSize): Int {
        val existingNames = loadWidgets(size).map { it.name }.toSet()
        for (i in 1..6) {
            val candidate = "${size.defaultNameZh} $i"
            if (candidate !in existingNames) {
                return i
            }
        }
        return loadWidgets(size).size + 1
    }

    /**
     * A blank stored value counts as no mapping.
     */
    fun loadConfigIdForWidget(appWidgetId: Int): String? {
        val value = prefs.getString("$KEY_WIDGET_CONFIG_PREFIX$appWidgetId", null)
        return value?.takeIf { it.isNotBlank() }
    }

    /**
     * A null or blank id removes the key instead of storing an empty string.
     */
    fun saveWidgetConfigId(appWidgetId: Int, configId: String?) {
        val key = "$KEY_WIDGET_CONFIG_PREFIX$appWidgetId"
        if (configId.isNullOrBlank()) {
            prefs.edit().remove(key).apply()
        } else {
            prefs.edit().putString(key, configId).apply()
        }
    }

    fun clearWidgetConfigId(appWidgetId: Int) {
        prefs.edit().remove("$KEY_WIDGET_CONFIG_PREFIX$appWidgetId").apply()
    }

    /**
     * A non-member always gets the first widget of the size, and the stored mapping is left
     * untouched. A member gets the mapped config's composite. If there is no mapping, or its image
     * is missing or undecodable, the first widget of the size is used, and the mapping is
     * rewritten so the next call resolves directly. The result is null only when nothing of that
     * size loads.
     */
    fun loadCompositeBitmapForWidget(appWidgetId: Int, size: CustomWidgetSize, isMember: Boolean = true): Bitmap? {
        // If user is no longer member, force free-mode behavior: show first widget
        if (!isMember) {
            val first = firstWidget(size)
            return first?.let { loadCompositeBitmap(it) }
        }

        val configId = loadConfigIdForWidget(appWidgetId)
        if (!configId.isNullOrBlank()) {
            val bitmap = loadCompositeBitmap(configId)
            if (bitmap != null) {
                return bitmap
            }
        }

        val fallback = firstWidget(size) ?: return null
        saveWidgetConfigId(appWidgetId, fallback.id)
        return loadCompositeBitmap(fallback)
    }

    fun loadCompositeBitmap(config: CustomWidgetConfig): Bitmap? {
        return loadCompositeBitmap(config.id)
    }

    /**
     * A missing or zero-length file gives null, and decodeFile can also return null for data it
     * cannot decode.
     */
    fun loadCompositeBitmap(id: String): Bitmap? {
        val file = File(directory, "comp_$id.jpg")
        return if (file.exists() && file.length() > 0) {
            BitmapFactory.decodeFile(file.absolutePath)
        } else null
    }

    /**
     * The latest file holds the composite from the most recent save of this size. If it can't be
     * read, the oldest widget's composite is used.
     */
    fun loadLatestCompositeBitmap(size: CustomWidgetSize): Bitmap? {
        val latestFile = File(directory, "latest_${size.id}.jpg")
        if (latestFile.exists() && latestFile.length() > 0) {
            val bmp = BitmapFactory.decodeFile(latestFile.absolutePath)
            if (bmp != null) return bmp
        }
        val fallback = firstWidget(size) ?: return null
        return loadCompositeBitmap(fallback)
    }

    fun loadRawBgBitmap(config: CustomWidgetConfig): Bitmap? {
        val file = File(directory, "bg_${config.id}.jpg")
        return if (file.exists() && file.length() > 0) {
            BitmapFactory.decodeFile(file.absolutePath)
        } else null
    }

    /**
     * Images are written before the config. If image writing fails, it is only logged and the
     * config is still saved. All three files are JPEG at quality 80.
     */
    fun save(config: CustomWidgetConfig, rawBgBitmap: Bitmap, compositeBitmap: Bitmap) {
        val id = config.id
        val compFile = File(directory, "comp_$id.jpg")
        val bgFile = File(directory, "bg_$id.jpg")
        val latestFile = File(directory, "latest_${config.size.id}.jpg")

        runCatching {
            FileOutputStream(compFile).use { out ->
                compositeBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
            FileOutputStream(bgFile).use { out ->
                rawBgBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
            // Update latest copy
            FileOutputStream(latestFile).use { out ->
                compositeBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
        }.onFailure {
            android.util.Log.e(TAG, "Failed to save bitmaps to disk: $it")
        }

        // A matching id is replaced in place, and a new one is appended. Order doesn't matter here
        // because loading re-sorts by createdAt.
        val currentList = loadAll().toMutableList()
        val existingIndex = currentList.indexOfFirst { it.id == id }
        // Every save, edits included, stamps updatedAt; createdAt, which loading sorts by, stays,
        // so an edited widget keeps its place and its thumbnails reload.
        val updatedConfig = config.copy(updatedAt = System.currentTimeMillis())
        if (existingIndex >= 0) {
            currentList[existingIndex] = updatedConfig
        } else {
            currentList.add(updatedConfig)
        }
        persistConfigList(currentList)
        notifyWidgetsUpdate()
    }

    /**
     * An unknown id returns early, with no file changes, persist or broadcast.
     */
    fun delete(id: String) {
        val currentList = loadAll().toMutableList()
        val config = currentList.firstOrNull { it.id == id } ?: return
        File(directory, "comp_$id.jpg").delete()
        File(directory, "bg_$id.jpg").delete()
        currentList.removeAll { it.id == id }

        // Recompute the latest file for this size from the remaining widgets
        val nextOfSize = currentList.filter { it.size == config.size }
        val latestFile = File(directory, "latest_${config.size.id}.jpg")
        if (nextOfSize.isNotEmpty()) {
            // copy first widget comp to latest
            val firstComp = File(directory, "comp_${nextOfSize.first().id}.jpg")
            if (firstComp.exists()) {
                firstComp.copyTo(latestFile, overwrite = true)
            }
        } else {
            latestFile.delete()
        }

        persistConfigList(currentList)
        notifyWidgetsUpdate()
    }

    /**
     * The flow is set before writing, so collectors get the new list even if serialization or
     * writing fails. Preferences and file receive the same string, and preferences are written
     * asynchronously via apply.
     */
    private fun persistConfigList(list: List<CustomWidgetConfig>) {
        _widgetsFlow.value = list
        runCatching {
            val serialized = json.encodeToString(list)
            prefs.edit()
                .putString(KEY_CONFIG_LIST, serialized)
                .apply()
            File(directory, "custom_widgets_config_list.json").writeText(serialized)
        }.onFailure {
            android.util.Log.e(TAG, "Failed to persist config list: $it")
        }
    }

    /**
     * For each provider, an explicit ACTION_APPWIDGET_UPDATE intent carries every app widget id
     * currently placed for that provider. Any failure is logged, not thrown, so save and delete
     * still complete.
     */
    fun notifyWidgetsUpdate() {
        runCatching {
            val intentSmall = Intent(appContext, CustomWidgetSmallProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(appContext).getAppWidgetIds(
                        ComponentName(appContext, CustomWidgetSmallProvider::class.java)
                    )
                )
            }
            appContext.sendBroadcast(intentSmall)

            val intentMedium = Intent(appContext, CustomWidgetMediumProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_IDS,
                    AppWidgetManager.getInstance(appContext).getAppWidgetIds(
                        ComponentName(appContext, CustomWidgetMediumProvider::class.java)
                    )
                )
            }
            appContext.sendBroadcast(intentMedium)
        }.onFailure {
            android.util.Log.w(TAG, "Failed to broadcast widget update: $it")
        }
    }

    /**
     * Gives 6 for members and 1 otherwise, whichever size is passed.
     */
    fun maxCount(size: CustomWidgetSize, isMember: Boolean): Int {
        return if (isMember) MAX_MEMBER_WIDGETS else MAX_FREE_WIDGETS
    }
}
