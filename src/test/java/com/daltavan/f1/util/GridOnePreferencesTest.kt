/*
 * Checks two rules of GridOnePreferences against the Robolectric application. The app language
 * follows the system locale given by the "ja" qualifier until an override replaces it, and setting
 * null removes the override. Saved member state grants access only once the user is also logged
 * in.
 */
package com.daltavan.f1.util

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GridOnePreferencesTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    @Config(qualifiers = "ja")
    fun languageFollowsTheSystemUntilAnOverrideIsSet() {
        // Before any override, the value comes from the test's "ja" locale qualifier.
        assertEquals("ja", GridOnePreferences.appLanguage(context))
        GridOnePreferences.setLanguageOverride(context, "zh")
        assertEquals("zh", GridOnePreferences.appLanguage(context))
        GridOnePreferences.setLanguageOverride(context, null)
        assertEquals("ja", GridOnePreferences.appLanguage(context))
    }

    @Test
    fun membershipWithoutLoginGrantsNoAccess() {
        GridOnePreferences.saveMemberState(context, true, "plan", false, null)
        assertFalse(GridOnePreferences.hasActiveMemberAccess(context))
        GridOnePreferences.setLoggedIn(context, true)
        assertTrue(GridOnePreferences.hasActiveMemberAccess(context))
    }
}
