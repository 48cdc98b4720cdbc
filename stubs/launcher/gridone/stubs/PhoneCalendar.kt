/*
 * The phone's calendar, a stand-in for the system calendar provider (Robolectric has none): one writable
 * primary calendar; events are kept in memory. No part of the app. The start command installs it, and
 * tests that add calendar reminders do too.
 */
package gridone.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract

class PhoneCalendar : ContentProvider() {
    val events = mutableMapOf<Long, ContentValues>()
    private var nextId = 1L
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        MatrixCursor(arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.IS_PRIMARY)).apply { addRow(arrayOf(7L, 1)) }
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        if (uri == CalendarContract.Events.CONTENT_URI) events[id] = values!!
        return ContentUris.withAppendedId(uri, id)
    }
    override fun delete(uri: Uri, s: String?, a: Array<out String>?): Int = if (events.remove(ContentUris.parseId(uri)) != null) 1 else 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = null
}
