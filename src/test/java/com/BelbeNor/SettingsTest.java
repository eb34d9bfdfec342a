/*
 * Robolectric tests for the SetPreference settings screen opened from the main activity's menu.
 * They cover its default values, how the GPS format choice reaches LogSighting, the eBird default
 * in the demo SaveLogs screen, the about and web dialogs, and the result codes returned by the
 * restore and reload confirmations. The helpers open the settings, fire a preference's click
 * listener directly, tick a checkbox, and tap the first row of the main list. The settings
 * activity stays open while the main list is used again, so a value changed in it is read by the
 * next LogSighting that opens.
 */
package com.BelbeNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppHost {

    /**
     * The menu click starts the settings activity, and started() returns the instance that was
     * launched from main.
     */
    private static SetPreference openSettings(BelbeNor main) {
        shadowOf(main).clickMenuItem(R.id.mnuSettings);
        return started(main, SetPreference.class);
    }

    /**
     * The preference's click listener is called directly, without going through the list view, and
     * idle lets any dialog it opens come up.
     */
    private static void click(SetPreference s, String key) {
        Preference p = s.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        idle();
    }

    private static void check(SetPreference s, String key) {
        ((CheckBoxPreference) s.findPreference(key)).setChecked(true);
    }

    /** Taps the first bird of the main list; with openlogging on it opens LogSighting. */
    private static LogSighting logFirstBird(BelbeNor main) {
        // The item click is made with no view at position 0; the next started LogSighting is
        // returned.
        ListView list = (ListView) main.findViewById(R.id.lstMain);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        return started(main, LogSighting.class);
    }

    @Test
    public void settingsScreenHoldsTheKeysTheCodeReadsWithTheirDefaults() {
        // These four checkboxes default to off, logclose to on, and the GPS format to 3 out of the
        // values 1, 2 and 3.
        SetPreference s = openSettings(startMain());
        for (String key : new String[]{"openlogging", "alphafilterflag", "usertickflag", "ebirddefault"}) {
            assertFalse(key, ((CheckBoxPreference) s.findPreference(key)).isChecked());
        }
        assertTrue(((CheckBoxPreference) s.findPreference("logclose")).isChecked());
        ListPreference gps = (ListPreference) s.findPreference("GPSformat");
        assertEquals("3", gps.getValue());
        assertEquals("[1, 2, 3]", java.util.Arrays.toString(gps.getEntryValues()));
        // no alternate language in the bird data: no language box
        assertNull(s.findPreference("alt_lang_enable"));
    }

    @Test
    public void gpsFormatSettingChangesTheLogSightingLabelAndPosition() {
        BelbeNor main = startMain();
        // the position a GPS fix left in prefs
        db().execSQL("UPDATE prefs SET long=151.2093, lat=-33.8688");
        SetPreference s = openSettings(main);
        check(s, "openlogging");

        LogSighting log = logFirstBird(main);
        // The default format 3 shows degrees, minutes and seconds: 151.2093 gives 0.2093 × 60 =
        // 12.558 minutes and 0.558 × 60 = 33.48 seconds.
        assertEquals("GPS format DDD\u00B0 MM' SS.SSSS\"", text(log, R.id.lblgpsformat));
        assertEquals("S -33\u00B0 52' 7.68\" E 151\u00B0 12' 33.48\"", text(log, R.id.gpslat) + " " + text(log, R.id.gpslong));

        ((ListPreference) s.findPreference("GPSformat")).setValue("1");
        log = logFirstBird(main);
        assertEquals("GPS format DDD.DDD\u00B0", text(log, R.id.lblgpsformat));
        assertEquals("S -33.868800\u00B0 E 151.209300\u00B0", text(log, R.id.gpslat) + " " + text(log, R.id.gpslong));

        ((ListPreference) s.findPreference("GPSformat")).setValue("2");
        log = logFirstBird(main);
        assertEquals("GPS format DDD\u00B0 MM.MMMM'", text(log, R.id.lblgpsformat));
        assertEquals("S -33\u00B0 52.128' E 151\u00B0 12.558'", text(log, R.id.gpslat) + " " + text(log, R.id.gpslong));
    }

    @Test
    public void eBirdDefaultChecksNothingInTheDemoSaveLogs() {
        BelbeNor main = startMain();
        SetPreference s = openSettings(main);
        check(s, "ebirddefault");

        // The first item of the Today ticks dialog opens SaveLogs. In the demo build the eBird box
        // stays unchecked and cannot be clicked even with the default on, and a toast says that
        // saving is off.
        shadowOf(main).clickMenuItem(R.id.mnuTodayTicks);
        shadowOf(dialog()).clickOnItem(0);
        SaveLogs save = started(main, SaveLogs.class);
        CheckBox ebird = (CheckBox) save.findViewById(R.id.chkeBird);
        assertFalse(ebird.isChecked());
        assertFalse(ebird.isClickable());
        assertEquals("Saving not enabled in demo version!", toast());
    }

    @Test
    public void aboutShowsBirdDataAndDatabaseVersionsAndTheDemoText() {
        SetPreference s = openSettings(startMain());
        click(s, "aboutPref");
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof AboutDialog);
        assertTrue(about.isShowing());
        // The about text reports bird data update 1 and database version 4 from the test data,
        // followed by the Android release.
        assertEquals("Bird data update = 1\nDatabase version = 4\nAndroid " + Build.VERSION.RELEASE + "\n",
                ((TextView) about.findViewById(R.id.TextView02)).getText().toString());
        assertEquals(s.getString(R.string.demoaboutdialog),
                ((TextView) about.findViewById(R.id.TextView01)).getText().toString());
    }

    @Test
    public void webLinksOpenTheWebDialog() {
        SetPreference s = openSettings(startMain());
        click(s, "webLinks");
        Dialog web = ShadowDialog.getLatestDialog();
        assertTrue(web instanceof WebDialog);
        assertTrue(web.isShowing());
    }

    @Test
    public void restoreLostLogAsksThenReturnsSixAndCancelReturnsNothing() {
        BelbeNor main = startMain();
        SetPreference s = openSettings(main);
        click(s, "restoreLog");
        assertEquals("Restore lost log", shadowOf(dialog()).getTitle().toString());
        // Cancelling closes the dialog but keeps the screen open, with the result still
        // RESULT_CANCELED.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog().isShowing());
        assertFalse(s.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());

        click(s, "restoreLog");
        // Confirming sets result code 6 and finishes the screen, so the main activity receives it.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(6, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());
    }

    @Test
    public void reloadBirdDatabaseAsksThenReturnsFiveAndCancelReturnsNothing() {
        SetPreference s = openSettings(startMain());
        click(s, "reloadDB");
        assertEquals("Reload bird database", shadowOf(dialog()).getTitle().toString());
        // The reload confirmation works the same way, with result code 5.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(s.isFinishing());

        click(s, "reloadDB");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());
    }

    @Test
    public void languageBoxOnlyWhenPrefsNameALanguageAndAnEmptyPrefsTableStillOpens() {
        BelbeNor main = startMain();
        // Once prefs names a language, the language checkbox appears and its summary includes that
        // name.
        db().execSQL("UPDATE prefs SET language='Chinese'");
        Preference lang = openSettings(main).findPreference("alt_lang_enable");
        assertEquals("Enable Chinese language for alternate bird name and URL link.", lang.getSummary().toString());

        // With the prefs table empty the screen still opens, the language box is missing, and the
        // about text shows null for the bird data update.
        db().execSQL("DELETE FROM prefs");
        SetPreference s = openSettings(main);
        assertNull(s.findPreference("alt_lang_enable"));
        click(s, "aboutPref");
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextView02)).getText()
                .toString().startsWith("Bird data update = null\n"));
    }
}
