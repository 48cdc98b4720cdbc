/*
 * Keeps race reminders in a preferences DataStore as a set of JSON strings under one key, each
 * string being a PersistedRaceReminder. Reads decode each string and silently skip any that fail.
 * Writes rewrite the whole set inside an edit. Entries are matched by subscription id, and entries
 * whose event id is null are treated as legacy.
 */
package com.daltavan.f1.notification

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Every RaceReminderStore instance shares the one DataStore file named race_reminders created by
 * this delegate.
 */
private val Context.raceReminderDataStore: DataStore<Preferences> by preferencesDataStore(name = "race_reminders")

/**
 * The default Json ignores unknown keys, so stored entries with extra fields still decode.
 */
class RaceReminderStore(
    private val context: Context,
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Entries that fail to decode are skipped.
    val reminders: Flow<List<RaceReminderPayload>> =
        context.raceReminderDataStore.data.map { prefs ->
            prefs[remindersKey].orEmpty().mapNotNull { raw ->
                runCatching { json.decodeFromString<PersistedRaceReminder>(raw).toPayload() }.getOrNull()
            }
        }

    // Removes any decodable entry with the same subscription id, then adds the new one. Strings
    // that fail to decode count as non-matching, so they are kept.
    suspend fun upsert(payload: RaceReminderPayload, eventId: Long?) {
        context.raceReminderDataStore.edit { prefs ->
            val current = prefs[remindersKey].orEmpty().toMutableSet()
            current.removeAll { raw ->
                runCatching { json.decodeFromString<PersistedRaceReminder>(raw).subscriptionId == payload.subscriptionId }
                    .getOrDefault(false)
            }
            current += json.encodeToString(
                PersistedRaceReminder.fromPayload(payload, eventId),
            )
            // Assigning the set inside one edit commits the removal and the insertion together.
            prefs[remindersKey] = current
        }
    }

    // Returns null both when no entry matches and when the matching entry has no event id.
    suspend fun eventIdOf(subscriptionId: String): Long? {
        val prefs = context.raceReminderDataStore.data.first()
        return prefs[remindersKey].orEmpty()
            .mapNotNull { raw -> runCatching { json.decodeFromString<PersistedRaceReminder>(raw) }.getOrNull() }
            .firstOrNull { it.subscriptionId == subscriptionId }
            ?.eventId
    }

    // Strings that fail to decode are kept, and an unknown id leaves the set unchanged.
    suspend fun remove(subscriptionId: String) {
        context.raceReminderDataStore.edit { prefs ->
            prefs[remindersKey] = prefs[remindersKey].orEmpty()
                .filterNot { raw ->
                    runCatching { json.decodeFromString<PersistedRaceReminder>(raw).subscriptionId == subscriptionId }
                        .getOrDefault(false)
                }
                .toSet()
        }
    }

    // Subscription ids of stored reminders that have no event id.
    suspend fun legacySubscriptionIds(): List<String> =
        context.raceReminderDataStore.data.first()[remindersKey].orEmpty()
            .mapNotNull { raw -> runCatching { json.decodeFromString<PersistedRaceReminder>(raw) }.getOrNull() }
            .filter { it.eventId == null }
            .map { it.subscriptionId }

    // This removes the ids that legacySubscriptionIds reports, so read those ids first if they are
    // needed.
    suspend fun clearLegacyWithoutEventId() {
        context.raceReminderDataStore.edit { prefs ->
            prefs[remindersKey] = prefs[remindersKey].orEmpty()
                .filterNot { raw ->
                    runCatching { json.decodeFromString<PersistedRaceReminder>(raw).eventId == null }
                        .getOrDefault(false)
                }
                .toSet()
        }
    }

    companion object {
        private val remindersKey = stringSetPreferencesKey("reminders")
    }
}
