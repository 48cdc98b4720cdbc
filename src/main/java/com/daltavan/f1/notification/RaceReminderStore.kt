package com.daltavan.f1.notification

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The name is the file name, so changing it loses saved reminders.
 */
private val Context.raceReminderDataStore: DataStore<Preferences> by preferencesDataStore(name = "race_reminders")
