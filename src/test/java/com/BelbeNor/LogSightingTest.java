/*
 * Drives the sighting screen, LogSighting, as a user would: it opens the screen for a bird, types
 * into its fields, presses its buttons, and then checks the logdata, birddata and prefs rows and
 * the toasts that follow. Each screen is built through an ActivityController kept in screen, with
 * the GPS provider switched on or off between create and start, so tests can later pause, resume
 * or destroy it. Positions come from simulated fixes: a first-fix event goes to the GPS status
 * listeners the screen registers, and then a location is passed through the location manager
 * shadow. The user jobs come first, then the last-seen rules they rest on.
 */
package com.BelbeNor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LogSightingTest extends AppHost {

    /**
     * This holds the controller of the most recently opened LogSighting. Both open and fromList
     * replace it through create, and tests use it to take that screen through pause, stop and
     * destroy.
     */
    private ActivityController<LogSighting> screen;

    // ---- the jobs

    @Test
    public void anUnloggedBirdGetsANewFormWithTodaysDateTimeAndLastPlace() {
        BelbeNor main = startMain();
        // With openlogging on, tapping a main-list row opens this screen instead of the bird
        // details.
        prefs().putBoolean("openlogging", true).commit();
        // The time is read both before and after the screen opens, so the check still passes if
        // the minute changes in between.
        String before = new SimpleDateFormat("HH:mm").format(new Date());
        LogSighting log = fromList(main, "10710");
        String time = text(log, R.id.txttimelogged);
        assertTrue(time, time.equals(before) || time.equals(new SimpleDateFormat("HH:mm").format(new Date())));
        // A new form shows today's date, an empty site, (GPS not set) with a blank latitude, and
        // (not started!) because no day has begun yet.
        assertEquals("Rainbow Lorikeet|" + today() + "||(GPS not set)||(not started!)|GPS format DDD\u00B0 MM' SS.SSSS\"",
                texts(log, R.id.bdname, R.id.txtdatelogged, R.id.location, R.id.gpslong, R.id.gpslat, R.id.txttoday, R.id.lblgpsformat));
        // For a bird with no entry only Log is visible; Update, Delete, New and Cycle are hidden.
        assertEquals("VIIII", buttons(log));
        assertFalse(log.findViewById(R.id.btnMap).isEnabled());
    }

    @Test
    public void logSavesTheEntryTicksTodayStartsTheDayOnceAndCloses() {
        BelbeNor main = startMain();
        LogSighting log = open(main, "10710", "", false);
        type(log, R.id.location, "Royal Park, Melbourne");
        type(log, R.id.number, "3");
        type(log, R.id.notes, "pair, calling");
        ((CheckBox) log.findViewById(R.id.heardtick)).setChecked(true);
        // logdata stores the shown time without its colon, so for example 09:07 becomes 0907.
        String time = text(log, R.id.txttimelogged).replace(":", "");
        log.findViewById(R.id.btnLog).performClick();
        assertTrue(log.isFinishing());
        assertEquals("1", query1("SELECT COUNT(*) FROM logdata"));
        // Commas typed into the site and notes are stored as semicolons, and the restore in
        // MainListTest turns them back into commas. Heard is Y from the ticked box, and photo
        // stays N.
        assertEquals("10710|Rainbow Lorikeet|" + today() + "|" + time + "|Royal Park; Melbourne|3|pair; calling|Y|N",
                query1("SELECT ref||'|'||cname||'|'||date||'|'||time||'|'||site||'|'||no||'|'||notes||'|'||heard||'|'||photo FROM logdata"));
        // Logging ticks today and puts the new date and site into lastseen and lastplace. The
        // older pair stays - because nothing was seen before.
        assertEquals("Y " + today() + " Royal Park; Melbourne - -",
                query1("SELECT todaytick||' '||lastseen||' '||lastplace||' '||lastseen1||' '||lastplace1 FROM birddata WHERE ref='10710'"));
        // The site is saved as prefs.loc, the place the next new form starts with.
        assertEquals("Royal Park; Melbourne", query1("SELECT loc FROM prefs"));
        String started = query1("SELECT today FROM prefs");
        // prefs.today is set on the first log to today's date followed by an HH:mm time.
        assertTrue(started, started.matches(today() + " \\d\\d:\\d\\d"));

        // A form for a second bird shows the stored day start and the last place. Logging from it
        // leaves prefs.today unchanged.
        log = open(main, "10720", "", false);
        assertEquals(started, text(log, R.id.txttoday));
        assertEquals("Royal Park; Melbourne", text(log, R.id.location));   // the last place
        log.findViewById(R.id.btnLog).performClick();
        assertEquals(started, query1("SELECT today FROM prefs"));            // set once only
    }

    @Test
    public void updateRewritesTheShownEntryAndCloses() {
        BelbeNor main = startMain();
        logged(main, "10710", "Alpha");
        LogSighting log = open(main, "10710", "", false);
        assertEquals("Alpha", text(log, R.id.location));
        // With one entry shown, Log and Cycle are hidden while Update, Delete and New are visible.
        assertEquals("IVVVI", buttons(log));
        type(log, R.id.location, "Beta");
        type(log, R.id.txtlogmale, "2");
        log.findViewById(R.id.btnLogUpdate).performClick();
        assertTrue(log.isFinishing());
        // Update rewrites the single row in place rather than adding a second one, and the bird's
        // lastplace follows the new site.
        assertEquals("1 Beta 2", query1("SELECT COUNT(*)||' '||site||' '||male FROM logdata"));
        assertEquals("Beta", bird("10710", "lastplace"));
    }

    @Test
    public void deleteAsksFirstAndRemovingTheLastEntryClearsTheTodayTick() {
        BelbeNor main = startMain();
        logged(main, "10710", "Alpha");
        LogSighting log = open(main, "10710", "", false);
        log.findViewById(R.id.btnLogClear).performClick();
        assertEquals("Do you want to remove this log entry?", shadowOf(dialog()).getMessage().toString());
        // Cancel in the confirmation dialog leaves the entry in place.
        dialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("1", query1("SELECT COUNT(*) FROM logdata"));

        log.findViewById(R.id.btnLogClear).performClick();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Confirming removes the only entry. The bird then loses its today tick, both last-seen
        // pairs go back to -, and the form returns to showing only Log.
        assertEquals("0", query1("SELECT COUNT(*) FROM logdata"));
        assertEquals("N", bird("10710", "todaytick"));
        assertEquals("- - - -", seen());
        assertEquals("VIIII", buttons(log));
    }

    @Test
    public void newStartsAnotherEntryAndCycleStepsThroughThemAndWraps() {
        BelbeNor main = startMain();
        // With logclose off the screen stays open after Log, so several entries can be made in one
        // visit.
        prefs().putBoolean("logclose", false).commit();
        LogSighting log = open(main, "10710", "", false);
        type(log, R.id.location, "Alpha");
        log.findViewById(R.id.btnLog).performClick();
        assertFalse(log.isFinishing());
        assertEquals("IVVVI", buttons(log));

        type(log, R.id.notes, "first");
        // New clears the notes and sets the male count to 0, but fills the site with the last
        // place and shows only Log.
        log.findViewById(R.id.btnLogNew).performClick();
        assertEquals("VIIII", buttons(log));
        assertEquals("|0|Alpha", texts(log, R.id.notes, R.id.txtlogmale, R.id.location));   // last place
        type(log, R.id.location, "Beta");
        log.findViewById(R.id.btnLog).performClick();
        assertEquals("2", query1("SELECT COUNT(*) FROM logdata WHERE ref='10710'"));
        // With two entries logged, Cycle appears as well.
        assertEquals("IVVVV", buttons(log));

        // Starting from Beta, Cycle shows Alpha, then Beta, then wraps round to Alpha again.
        log.findViewById(R.id.btnCycle).performClick();
        assertEquals("Alpha", text(log, R.id.location));
        log.findViewById(R.id.btnCycle).performClick();
        assertEquals("Beta", text(log, R.id.location));
        log.findViewById(R.id.btnCycle).performClick();
        assertEquals("Alpha", text(log, R.id.location));
    }

    @Test
    public void gpsFixIsShownStoredAndLoggedAndClearGpsResetsIt() {
        BelbeNor main = startMain();
        LogSighting log = open(main, "10710", "", true);
        // The fix is -33.8688, 151.2093 with 12 m accuracy.
        fix(log, -33.8688, 151.2093, 12f);
        log.findViewById(R.id.btnGPS).performClick();
        assertEquals("GPS accuracy 12.0m", toast());
        // Decimal degrees become degrees, minutes and seconds. For 151.2093, 0.2093 times 60 is
        // 12.558, giving 12', and 0.558 times 60 gives 33.48". The southern latitude keeps its
        // minus sign.
        assertEquals("E 151\u00B0 12' 33.48\"|S -33\u00B0 52' 7.68\"", texts(log, R.id.gpslong, R.id.gpslat));
        // The fix is also written to prefs as long, lat and accuracy.
        assertEquals("151.2093 -33.8688 12.0", query1("SELECT long||' '||lat||' '||accuracy FROM prefs"));
        assertFalse(log.findViewById(R.id.btnMap).isEnabled());    // demo: no map

        prefs().putBoolean("logclose", false).commit();
        log = open(main, "10720", "", true);                      // a new form takes the stored fix
        assertEquals("S -33\u00B0 52' 7.68\"", text(log, R.id.gpslat));
        log.findViewById(R.id.btnLog).performClick();
        // The entry stores the decimal latitude, not the degree text shown on the form.
        assertEquals("-33.8688", query1("SELECT latitude FROM logdata"));
        assertFalse(log.findViewById(R.id.btnMap).isEnabled());

        // Clear GPS zeroes the stored fix and resets the form, but leaves logged entries as they
        // were. The next new form then starts without a position.
        log.findViewById(R.id.btnClearGPS).performClick();
        assertEquals("(GPS not set)|", texts(log, R.id.gpslong, R.id.gpslat));
        assertEquals("0.0 0.0 0.0", query1("SELECT long||' '||lat||' '||accuracy FROM prefs"));
        assertEquals("-33.8688", query1("SELECT latitude FROM logdata"));   // the entry keeps its own
        log = open(main, "10730", "", true);
        assertEquals("(GPS not set)", text(log, R.id.gpslong));
    }

    @Test
    public void gpsWithoutAFixOrSwitchedOffGivesItsMessage() {
        BelbeNor main = startMain();
        LogSighting log = open(main, "10710", "", true);
        // With no fix at all, the still-acquiring message shows and the position stays unset.
        log.findViewById(R.id.btnGPS).performClick();
        assertEquals("Still acquiring GPS fix - please try again!", toast());
        assertEquals("(GPS not set)", text(log, R.id.gpslong));
        for (GpsStatus.Listener l : listeners(log)) {
            l.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);             // a fix, no position yet
        }
        log.findViewById(R.id.btnGPS).performClick();
        assertEquals("Still acquiring GPS fix - please try again!", toast());
        // The count drops by exactly one on destroy, so the screen removes the single listener it
        // added.
        int before = listeners(log).size();
        screen.pause().stop().destroy();
        assertEquals(before - 1, listeners(log).size());                     // let go on leaving

        // With the provider switched off, the GPS button reports that GPS is not enabled instead.
        log = open(main, "10710", "", false);
        log.findViewById(R.id.btnGPS).performClick();
        assertEquals("GPS has not been enabled!", toast());
    }

    @Test
    public void newAndCycledEntriesWithoutAPositionAreSavedWithoutOne() {
        BelbeNor main = startMain();
        prefs().putBoolean("logclose", false).commit();
        LogSighting log = open(main, "10710", "", true);
        fix(log, -33.8688, 151.2093, 12f);
        log.findViewById(R.id.btnGPS).performClick();
        // Alpha is logged with the fix. New then clears the shown position, so Beta is saved with
        // latitude and accuracy both 0.0.
        entry(log, "2024-05-01", "Alpha");
        log.findViewById(R.id.btnLogNew).performClick();
        assertEquals("(GPS not set)", text(log, R.id.gpslong));
        entry(log, "2024-05-02", "Beta");
        assertEquals("-33.8688 12.0|0.0 0.0", position("Alpha") + "|" + position("Beta"));

        log.findViewById(R.id.btnCycle).performClick();                      // Alpha, with its fix
        log.findViewById(R.id.btnCycle).performClick();                      // Beta, without
        assertEquals("(GPS not set)", text(log, R.id.gpslong));
        // Updating Beta while it shows no position keeps 0.0 rather than taking the fix stored in
        // prefs.
        log.findViewById(R.id.btnLogUpdate).performClick();
        assertEquals("0.0 0.0", position("Beta"));
    }

    @Test
    public void birdDetailsButtonOpensTheDetailsWithTheNewLastSeenAndTodayTick() {
        BelbeNor main = startMain();
        prefs().putBoolean("logclose", false).commit();
        LogSighting log = open(main, "10710", "Victoria", false);
        type(log, R.id.location, "Royal Park");
        log.findViewById(R.id.btnLog).performClick();
        // The details button closes this screen and opens BirdDetails with the same region extra.
        log.findViewById(R.id.btnBirdDetails).performClick();
        assertTrue(log.isFinishing());
        screen.pause().stop().destroy();
        BirdDetails bd = started(log, BirdDetails.class);
        assertEquals("Victoria", bd.getIntent().getStringExtra("region"));
        // The details page shows the entry just logged as last seen, the today tick, a ticked life
        // box and the bird's status.
        assertEquals("Last seen: " + today() + " @ Royal Park", text(bd, R.id.txtlastseen));
        assertEquals(View.VISIBLE, bd.findViewById(R.id.todaytick).getVisibility());
        assertTrue(((CheckBox) bd.findViewById(R.id.lifetick)).isChecked());
        assertEquals("Common", text(bd, R.id.status));
    }

    @Test
    public void helpShowsTheLogSightingHelpText() {
        LogSighting log = open(startMain(), "10710", "", false);
        shadowOf(log).clickMenuItem(R.id.logmnuHelp);
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(log.getString(R.string.logsightingshelp) + "|" + log.getString(R.string.loghtext01),
                ((TextView) help.findViewById(R.id.Title01)).getText() + "|" + ((TextView) help.findViewById(R.id.htext01)).getText());
    }

    @Test
    public void leavingALoggedSubspeciesTicksItsLifeAndRegionBoxesAndItsParent() {
        BelbeNor main = startMain();
        // 20151 is the white-backed form of the Australian Magpie, and 20150 is its parent in
        // birddata.
        LogSighting log = open(main, "20151", "Victoria", false);
        screen.pause();                                            // nothing logged: no ticks
        assertEquals("N", bird("20151", "lifetick"));
        screen.resume();
        log.findViewById(R.id.btnLog).performClick();
        screen.pause();
        // After a log, pausing ticks the life box and the box of the region given in the extra
        // (Victoria here) but not WA.
        assertEquals("Y Y N", bird("20151", "lifetick||' '||victick||' '||watick"));
        // The parent gets only its life tick, not the region tick.
        assertEquals("Y N", bird("20150", "lifetick||' '||victick"));
    }

    // ---- the rules these rest on

    @Test
    public void lastSeenShiftsOneStepOnEachLogAndDeleteRollsItBackAfterAnUpdate() {
        BelbeNor main = startMain();
        prefs().putBoolean("logclose", false).commit();
        LogSighting log = open(main, "10710", "", false);
        entry(log, "2024-05-01", "Alpha");
        log.findViewById(R.id.btnLogNew).performClick();
        entry(log, "2024-05-02", "Beta");
        // Each log moves the previous lastseen and lastplace into lastseen1 and lastplace1.
        assertEquals("2024-05-02 Beta 2024-05-01 Alpha", seen());
        type(log, R.id.location, "Gamma");
        log.findViewById(R.id.btnLogUpdate).performClick();
        assertEquals("2024-05-02 Gamma 2024-05-01 Alpha", seen());   // the step before stays
        log.findViewById(R.id.btnLogClear).performClick();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the updated Beta entry rolls lastseen back to Alpha and clears the older pair.
        // The bird stays ticked for today because Alpha remains.
        assertEquals("2024-05-01 Alpha - -", seen());
        assertEquals("Alpha", text(log, R.id.location));            // the entry left is shown
        assertEquals("Y", bird("10710", "todaytick"));
        log.findViewById(R.id.btnLogClear).performClick();
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("- - - -", seen());
        assertEquals("N", bird("10710", "todaytick"));
    }

    // ---- helpers

    private static android.content.SharedPreferences.Editor prefs() {
        // This is an editor for the app's default preferences, where openlogging and logclose
        // live. Callers must commit.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** A tap on the main list row of this ref (setting openlogging on), and what it starts. */
    private LogSighting fromList(BelbeNor main, String ref) {
        ListView list = (ListView) main.findViewById(R.id.lstMain);
        ListAdapter rows = list.getAdapter();
        int k = 0;
        // The loop has no bound, so the ref must be one of the rows currently shown.
        while (!ref.equals(get((Cursor) rows.getItem(k), "ref"))) {
            k++;
        }
        list.performItemClick(rows.getView(k, null, list), k, rows.getItemId(k));
        // The intent the tap started is built into a screen with the GPS provider off.
        return create(shadowOf(main).getNextStartedActivity(), false);
    }

    /** LogSighting started with the intent BelbeNor builds, with the GPS provider on or off. */
    private LogSighting open(BelbeNor main, String ref, String region, boolean gps) {
        // The bid extra is the birddata _id looked up from the ref, so tests can name birds by
        // ref.
        long bid = Long.parseLong(query1("SELECT _id FROM birddata WHERE ref=?", ref));
        return create(new Intent(main, LogSighting.class).putExtra("bid", bid).putExtra("region", region), gps);
    }

    /**
     * Builds a LogSighting from the intent and sets the GPS provider state between create and
     * start, before the screen is started and made visible.
     */
    private LogSighting create(Intent i, boolean gps) {
        // This fails early if the tap opened another screen, such as BirdDetails when openlogging
        // is off.
        assertEquals(LogSighting.class.getName(), i.getComponent().getClassName());
        screen = Robolectric.buildActivity(LogSighting.class, i).create();
        shadowOf(manager(screen.get())).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        screen.start().postCreate(null).resume().visible();
        idle();
        return screen.get();
    }

    /** Logs one entry at this site for the bird, the screen closing as it does by default. */
    private void logged(BelbeNor main, String ref, String site) {
        LogSighting log = open(main, ref, "", false);
        type(log, R.id.location, site);
        log.findViewById(R.id.btnLog).performClick();
        // Destroying the closed screen removes its GPS status listener, as the GPS test checks.
        screen.pause().stop().destroy();
    }

    /**
     * Types a date and a site, then logs. With logclose off the screen stays open for the next
     * entry.
     */
    private static void entry(LogSighting log, String date, String site) {
        type(log, R.id.txtdatelogged, date);
        type(log, R.id.location, site);
        log.findViewById(R.id.btnLog).performClick();
    }

    /** The GPS receiver's first fix, then a position with its accuracy. */
    private static void fix(LogSighting log, double lat, double lon, float accuracy) {
        LocationManager lm = manager(log);
        // Every registered listener gets the first-fix event before the location arrives.
        for (GpsStatus.Listener l : listeners(log)) {
            l.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
        }
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(lat);
        at.setLongitude(lon);
        at.setAccuracy(accuracy);
        at.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(at);
        idle();
    }

    private static java.util.List<GpsStatus.Listener> listeners(LogSighting log) {
        // The listeners are read from the GpsStatusForOldTargets shadow on the location manager,
        // which keeps them in a list.
        return ((AppHost.GpsStatusForOldTargets) Shadow.extract(manager(log))).listeners;
    }

    /** Latitude and accuracy of the logdata row of this site. */
    private static String position(String site) {
        return query1("SELECT latitude||' '||accuracy FROM logdata WHERE site=?", site);
    }

    private static LocationManager manager(LogSighting log) {
        return (LocationManager) log.getSystemService(Context.LOCATION_SERVICE);
    }

    private static void type(LogSighting log, int id, String text) {
        ((TextView) log.findViewById(id)).setText(text);
    }

    /** V or I for Log, Update, Delete, New and Cycle. */
    private static String buttons(LogSighting log) {
        StringBuilder vi = new StringBuilder();
        // With this order, VIIII means only Log is visible and IVVVI means one entry is shown with
        // Update, Delete and New.
        for (int id : new int[] {R.id.btnLog, R.id.btnLogUpdate, R.id.btnLogClear, R.id.btnLogNew, R.id.btnCycle}) {
            vi.append(log.findViewById(id).getVisibility() == View.VISIBLE ? 'V' : 'I');
        }
        return vi.toString();
    }

    private static String get(Cursor c, String column) {
        // getColumnIndex returns -1 for a column the cursor lacks, so the column must be among the
        // queried ones.
        return c.getString(c.getColumnIndex(column));
    }

    private static String bird(String ref, String column) {
        // The column is pasted into the SQL, so it can be an expression such as lifetick||'
        // '||victick, while the ref is bound as a parameter.
        return query1("SELECT " + column + " FROM birddata WHERE ref=?", ref);
    }

    private static String seen() {
        // Gives both last-seen pairs of the lorikeet, 10710, as four values separated by spaces,
        // with - where a value is unset.
        return query1("SELECT lastseen||' '||lastplace||' '||lastseen1||' '||lastplace1 FROM birddata WHERE ref='10710'");
    }

    private static String today() {
        // Today's date in the yyyy-MM-dd form that logdata and lastseen use.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
