/*
 * Drives the sighting-log screens under Robolectric: saving or clearing today's log in SaveLogs,
 * listing saved CSV logs in ViewLogs, loading one into the tlogdata table through ViewLogFile and
 * paging its entries in VLFDetails. Each test starts the main activity and seeds state, either
 * with logRow rows in logdata or with CSV files written under todaylists. It then acts through
 * menu items, dialog picks and list clicks. The helpers at the end chain that navigation: saveLogs
 * and viewLogs pick from the today-ticks dialog, tap opens a log file, entry opens one of its rows
 * and step moves to a neighbouring entry.
 */
package com.BelbeNor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sighting-log jobs: SaveLogs, ViewLogs, ViewLogFile, VLFDetails. */
public class SightingLogsTest extends AppHost {

    /**
     * Eighteen column names; MAGPIE and DOVE each carry eighteen matching fields, so a log file is
     * this header followed by any of them.
     */
    static final String HEAD = "Ref,No,Bird name,Date,Time,Location,Longitude,Latitude,Heard,Photo,Video,Taped,"
            + "Male,Female,Immature,Dead,Notes,GPS accuracy\n";
    /**
     * Every field is filled: the positions are degree-minute-second text with escaped quote marks,
     * which the detail screen shows verbatim, and accuracy 12.5 comes back as "12.5m".
     */
    static final String MAGPIE = "20150,3,Australian Magpie,2024-03-05,09:07,Centennial Park,"
            + "E 151\u00b0 14' 1.2\",S -33\u00b0 53' 43.1\",Y,N,Y,N,1,2,0,0,Nesting,12.5\n";
    /**
     * Dashes stand for empty fields; ref 10310 is below the magpie's 20150, which puts this bird
     * first in ViewLogFile even when it is written after the magpie.
     */
    static final String DOVE = "10310,12,Rock Dove,2024-03-05,09:30,Centennial Park,-,-,N,Y,N,N,-,-,-,-,-,-\n";

    // ---- SaveLogs (S) ----

    @Test
    public void clearLogAndTodayTicksThenMainListRequeries() {
        BelbeNor main = startMain();
        logRow("20150", "Australian Magpie");
        logRow("10310", "Rock Dove");
        // Under this filter the main list shows the two birds just ticked for today, giving a
        // count to watch fall after the reset.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mnuFilter17));
        ListView lst = (ListView) main.findViewById(R.id.lstMain);
        assertEquals(2, lst.getAdapter().getCount());

        SaveLogs save = saveLogs(main);
        // Both reset boxes are ticked, so the save should empty logdata, blank prefs.today and
        // clear every todaytick, as asserted below.
        save.findViewById(R.id.chkResetLog).performClick();
        save.findViewById(R.id.chkResetIcon).performClick();
        save.findViewById(R.id.btnLogSave).performClick();

        assertTrue(save.isFinishing());
        assertEquals("0", query1("SELECT COUNT(*) FROM logdata"));
        assertEquals("", query1("SELECT today FROM prefs"));
        assertEquals("0", query1("SELECT COUNT(*) FROM birddata WHERE todaytick='Y'"));
        // The main list still shows two rows because it requeries only once SaveLogs' result
        // arrives, and even a RESULT_CANCELED result makes it do so.
        assertEquals(2, lst.getAdapter().getCount());
        shadowOf(main).receiveResult(new Intent(main, SaveLogs.class), Activity.RESULT_CANCELED, null);
        assertEquals(0, lst.getAdapter().getCount());
    }

    @Test
    public void exportsEndInTheDemoMessage() {
        BelbeNor main = startMain();
        logRow("20150", "Australian Magpie");
        SaveLogs save = saveLogs(main);

        // The demo message shows as soon as SaveLogs opens, before any button is pressed.
        assertEquals("Saving not enabled in demo version!", toast());
        for (int id : new int[] {R.id.chkStandard, R.id.chkeBird}) {
            CheckBox box = (CheckBox) save.findViewById(id);
            assertFalse(box.isChecked());
            assertFalse(box.isClickable());
        }
        // The first row's date and time are filled in only outside the demo (SaveLogs.onCreate).
        assertEquals("", text(save, R.id.txtDate));
        save.findViewById(R.id.btnLogSave).performClick();
        assertTrue(save.isFinishing());
        // Neither export folder gains a file, and with no reset box ticked the log keeps its row.
        assertEquals(0, new File(root, "todaylists").list().length);
        assertEquals(0, new File(root, "ebird").list().length);
        assertEquals("1", query1("SELECT COUNT(*) FROM logdata"));

        save = saveLogs(main);
        ((CheckBox) save.findViewById(R.id.chkStandard)).setChecked(true);   // as the full edition offers it
        save.findViewById(R.id.chkResetLog).performClick();
        save.findViewById(R.id.btnLogSave).performClick();
        assertEquals("Saving not enabled in Demo Version!", toast());
        assertEquals("1", query1("SELECT COUNT(*) FROM logdata"));           // nothing written: the log stays
    }

    @Test
    public void stateAndProtocolPickersSetTheirLabels() {
        BelbeNor main = startMain();
        SaveLogs save = saveLogs(main);
        // Defaults before any pick: state AU-NSW, protocol Casual.
        assertEquals("AU-NSW", text(save, R.id.lblCountry));
        assertEquals("Casual", text(save, R.id.lblProtocol));
        View distance = save.findViewById(R.id.txtDistance), area = save.findViewById(R.id.txtArea);

        // Item 2 is traveling, which enables only the distance field; item 3 is area, which
        // enables only the area field.
        save.findViewById(R.id.btnProtocol).performClick();
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("traveling", text(save, R.id.lblProtocol));
        assertTrue(distance.isEnabled());
        assertFalse(area.isEnabled());
        save.findViewById(R.id.btnProtocol).performClick();
        shadowOf(dialog()).clickOnItem(3);
        assertEquals("area", text(save, R.id.lblProtocol));
        assertFalse(distance.isEnabled());
        assertTrue(area.isEnabled());

        // Item 5 of the state list is AU-TAS; the pick is stored in prefs.country, so a newly
        // opened SaveLogs shows it too.
        save.findViewById(R.id.btnCountry).performClick();
        shadowOf(dialog()).clickOnItem(5);
        assertEquals("AU-TAS", text(save, R.id.lblCountry));
        assertEquals("AU-TAS", query1("SELECT country FROM prefs"));
        assertEquals("AU-TAS", text(saveLogs(main), R.id.lblCountry));
    }

    @Test
    public void cancelLeavesTheLogAndHelpShowsTheEBirdLink() {
        BelbeNor main = startMain();
        logRow("20150", "Australian Magpie");
        SaveLogs save = saveLogs(main);
        // The help dialog's link text points to the eBird support site.
        save.onOptionsItemSelected(new RoboMenuItem(R.id.svmnuHelp));
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals("Save log help", text(help, R.id.Title01));
        assertTrue(text(help, R.id.htext01).startsWith("Saves the current sighting log"));
        assertTrue(text(help, R.id.hlinktext).contains("https://support.ebird.org"));

        // Cancel finishes without touching logdata or the today tick of bird 20150.
        save.findViewById(R.id.btnLogCancel).performClick();
        assertTrue(save.isFinishing());
        assertEquals("1", query1("SELECT COUNT(*) FROM logdata"));
        assertEquals("Y", query1("SELECT todaytick FROM birddata WHERE ref='20150'"));
    }

    // ---- ViewLogs (V) ----

    @Test
    public void savedLogsAreListedNewestFirstWithoutCsv() throws Exception {
        // The third file holds only the header yet is still listed; names appear without .csv,
        // ordered from the latest date-time prefix down.
        write("todaylists/2024-03-05 0907 CentennialPark.csv", HEAD + MAGPIE);
        write("todaylists/2024-03-06 0800 todaylist.csv", HEAD + DOVE);
        write("todaylists/2023-12-31 1200 Home.csv", HEAD);
        ViewLogs logs = viewLogs(startMain());
        assertEquals("[2024-03-06 0800 todaylist, 2024-03-05 0907 CentennialPark, 2023-12-31 1200 Home]",
                names(logs));
    }

    @Test
    public void tapLoadsTheFileIntoTlogdataAndOpensIt() throws Exception {
        // The header row is not loaded: two data lines give two tlogdata rows, and the title is
        // the file name less .csv.
        write("todaylists/2024-03-05 0907 CentennialPark.csv", HEAD + MAGPIE + DOVE);
        ViewLogFile vlf = tap(viewLogs(startMain()), 0);
        assertEquals("2", query1("SELECT COUNT(*) FROM tlogdata"));
        assertEquals("2024-03-05 0907 CentennialPark", text(vlf, R.id.txtViewLogTitle));
    }

    @Test
    public void longPressViewFromTheMainListAndFromTheLogList() throws Exception {
        write("todaylists/2024-03-05 0907 CentennialPark.csv", HEAD + MAGPIE);
        BelbeNor main = startMain();
        // item() supplies list position 0 as the context-menu info, standing in for a long press
        // on the first row.
        main.onContextItemSelected(item(R.id.lstmnuViewLog, 0));
        ViewLogs logs = started(main, ViewLogs.class);
        logs.onContextItemSelected(item(R.id.lgsmnuView, 0));
        // Lets pending main-looper work finish before the started ViewLogFile is fetched.
        idle();
        ViewLogFile vlf = started(logs, ViewLogFile.class);
        assertEquals("2024-03-05 0907 CentennialPark", text(vlf, R.id.txtViewLogTitle));
        assertEquals("Australian Magpie", query1("SELECT cname FROM tlogdata"));
    }

    @Test
    public void deleteAsksRemovesTheFileAndRefreshesTheList() throws Exception {
        File gone = write("todaylists/2024-03-06 0800 todaylist.csv", HEAD + DOVE);
        write("todaylists/2024-03-05 0907 CentennialPark.csv", HEAD + MAGPIE);
        ViewLogs logs = viewLogs(startMain());
        // Position 0 is the newest file, the 0800 one, which is the file the confirm message names
        // and the one removed.
        logs.onContextItemSelected(item(R.id.lgsmnuDelete, 0));
        assertEquals("Do you want to delete 2024-03-06 0800 todaylist? This will remove the Todaylist from the SD card.",
                shadowOf(dialog()).getMessage().toString());
        // Only the dialog's positive button deletes; idle then lets pending work finish before the
        // list is read.
        dialog().getButton(BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(gone.exists());
        assertEquals("Log file successfully deleted!", toast());
        assertEquals("[2024-03-05 0907 CentennialPark]", names(logs));
    }

    @Test
    public void helpOnTheThreeLogScreens() throws Exception {
        write("todaylists/2024-03-05 0907 CentennialPark.csv", HEAD + MAGPIE);
        ViewLogs logs = viewLogs(startMain());
        // The three screens share the logsmnuHelp id, and each shows its own help text.
        logs.onOptionsItemSelected(new RoboMenuItem(R.id.logsmnuHelp));
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.htext01).startsWith("Lists the sighting logs"));
        ViewLogFile vlf = tap(logs, 0);
        vlf.onOptionsItemSelected(new RoboMenuItem(R.id.logsmnuHelp));
        assertTrue(text(ShadowDialog.getLatestDialog(), R.id.htext01).startsWith("Shows the entries of the saved log"));
        VLFDetails det = entry(vlf, 0);
        det.onOptionsItemSelected(new RoboMenuItem(R.id.logsmnuHelp));
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals("Sighting logs help", text(help, R.id.Title01));
        assertTrue(text(help, R.id.htext01).startsWith("Shows one entry of a saved log"));
    }

    // ---- ViewLogFile / VLFDetails (W) ----

    @Test
    public void logFileRowsShowCountAndNameInRefOrder() throws Exception {
        write("todaylists/2024-03-05 0907 CentennialPark.csv", HEAD + MAGPIE + DOVE);
        ViewLogFile vlf = tap(viewLogs(startMain()), 0);
        // Rows come in ref order rather than file order, so Rock Dove (ref 10310, count 12) comes
        // before the magpie (ref 20150, count 3).
        ListView lst = (ListView) vlf.findViewById(R.id.lstViewLogFile);
        View first = lst.getAdapter().getView(0, null, lst), second = lst.getAdapter().getView(1, null, lst);
        assertEquals("12 Rock Dove", text(first, R.id.vlfno) + " " + text(first, R.id.vlfbirdname));
        assertEquals("3 Australian Magpie", text(second, R.id.vlfno) + " " + text(second, R.id.vlfbirdname));
    }

    @Test
    public void tapOnAnEntryShowsAllItsFields() throws Exception {
        write("todaylists/2024-03-05 0907 CentennialPark.csv", HEAD + MAGPIE + DOVE);
        ViewLogFile vlf = tap(viewLogs(startMain()), 0);
        VLFDetails det = entry(vlf, 1);
        // The tapped position is kept under vlfposition in the VLFPrefs shared preferences, here 1
        // for the magpie.
        assertEquals(1, vlf.getSharedPreferences("VLFPrefs", 0).getInt("vlfposition", -1));
        assertEquals("Australian Magpie|3|Centennial Park|Nesting|2024-03-05|09:07", text(det, R.id.vbdname) + "|"
                + text(det, R.id.vlblno) + "|" + text(det, R.id.vlbllocation) + "|" + text(det, R.id.vlblnotes) + "|"
                + text(det, R.id.vlbldate) + "|" + text(det, R.id.vlbltime));
        // Accuracy is shown with "m" appended: 12.5 becomes "12.5m".
        assertEquals("E 151\u00b0 14' 1.2\" S -33\u00b0 53' 43.1\" 12.5m", text(det, R.id.vgpslong) + " "
                + text(det, R.id.vgpslat) + " " + text(det, R.id.vgpsacc));
        assertEquals("1 2 0 0", text(det, R.id.vtxtlogmale) + " " + text(det, R.id.vtxtlogfemale) + " "
                + text(det, R.id.vtxtlogimm) + " " + text(det, R.id.vtxtlogdead));
        // Y, N, Y, N from the Heard, Photo, Video and Taped fields land in the four tick boxes in
        // that order.
        assertEquals("YNYN", ticks(det, R.id.vheardtick) + ticks(det, R.id.vphototick) + ticks(det, R.id.vvideotick)
                + ticks(det, R.id.vtapedtick));
    }

    @Test
    public void backAndForwardOpenTheNeighbourThroughTheList() throws Exception {
        write("todaylists/2024-03-05 0907 CentennialPark.csv", HEAD + MAGPIE + DOVE);
        ViewLogFile vlf = tap(viewLogs(startMain()), 0);
        VLFDetails det = entry(vlf, 0);
        assertEquals("Rock Dove", text(det, R.id.vbdname));

        // Forward finishes the details screen with result 2 and back with result 1; ViewLogFile
        // answers by opening the neighbouring entry, here position 1 and then 0 again.
        det = step(vlf, det, R.id.vbtnGoForward, 2);
        assertEquals("Australian Magpie", text(det, R.id.vbdname));
        det = step(vlf, det, R.id.vbtnGoBack, 1);
        assertEquals("Rock Dove", text(det, R.id.vbdname));
    }

    @Test
    public void mapButtonEndsInTheDemoMessage() throws Exception {
        write("todaylists/2024-03-05 0907 CentennialPark.csv", HEAD + MAGPIE);
        ViewLogFile vlf = tap(viewLogs(startMain()), 0);
        VLFDetails det = entry(vlf, 0);
        View map = det.findViewById(R.id.vbtnMap);
        // The map button is enabled for this entry, yet a click only toasts the demo message and
        // starts no activity.
        assertTrue(map.isEnabled());
        map.performClick();
        assertEquals("Not available in demo Version!", toast());
        assertNull(shadowOf(det).getNextStartedActivity());
    }

    // ---- helpers ----

    /** A logdata row as LogSighting inserts it, with the bird ticked for today. */
    static void logRow(String ref, String cname) {
        // Time is stored as "0907" without a colon, and longitude, latitude and accuracy are
        // stored as numbers, unlike the CSV text.
        ContentValues cv = new ContentValues();
        cv.put("ref", ref);
        cv.put("no", "2");
        cv.put("cname", cname);
        cv.put("date", "2024-03-05");
        cv.put("time", "0907");
        cv.put("site", "Centennial Park");
        cv.put("longitude", 0.0);
        cv.put("latitude", 0.0);
        cv.put("accuracy", 0f);
        for (String k : new String[] {"heard", "photo", "video", "taped"}) cv.put(k, "N");
        for (String k : new String[] {"male", "female", "imm", "dead"}) cv.put(k, "0");
        cv.put("notes", "");
        db().insert("logdata", null, cv);
        // The today tick and prefs.today give the today filter and the reset boxes something to
        // show and clear.
        db().execSQL("UPDATE birddata SET todaytick='Y' WHERE ref=?", new Object[] {ref});
        db().execSQL("UPDATE prefs SET today='2024-03-05 09:07'");
    }

    static SaveLogs saveLogs(BelbeNor main) {
        // The today-ticks menu item opens a choice dialog; item 0 leads to SaveLogs and item 1,
        // used in viewLogs, leads to ViewLogs.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mnuTodayTicks));
        shadowOf(dialog()).clickOnItem(0);
        return started(main, SaveLogs.class);
    }

    static ViewLogs viewLogs(BelbeNor main) {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mnuTodayTicks));
        shadowOf(dialog()).clickOnItem(1);
        return started(main, ViewLogs.class);
    }

    static ViewLogFile tap(ViewLogs logs, int position) {
        click((ListView) logs.findViewById(R.id.lstViewLogs), position);
        return started(logs, ViewLogFile.class);
    }

    static VLFDetails entry(ViewLogFile vlf, int position) {
        click((ListView) vlf.findViewById(R.id.lstViewLogFile), position);
        return started(vlf, VLFDetails.class);
    }

    /** Presses back or forward on det and hands its result to the list; returns the next details or null. */
    static VLFDetails step(ViewLogFile vlf, VLFDetails det, int button, int result) {
        // Checks that the details screen finished with the expected code, then hands that code to
        // the list as its activity result.
        det.findViewById(button).performClick();
        assertTrue(det.isFinishing());
        assertEquals(result, shadowOf(det).getResultCode());
        shadowOf(vlf).receiveResult(det.getIntent(), result, null);
        // Null when the list launched nothing in answer to the result, otherwise the newly started
        // details screen.
        return shadowOf(vlf).peekNextStartedActivity() == null ? null : started(vlf, VLFDetails.class);
    }

    static void click(ListView list, int position) {
        ListAdapter a = list.getAdapter();
        // The row view and its item id are passed as a real tap would pass them, so the list's
        // click listener gets matching arguments; idle lets the launch it triggers complete.
        list.performItemClick(a.getView(position, null, list), position, a.getItemId(position));
        idle();
    }

    static String names(ViewLogs logs) {
        ListAdapter a = ((ListView) logs.findViewById(R.id.lstViewLogs)).getAdapter();
        StringBuilder s = new StringBuilder();
        // Joins the adapter's items with ", " inside brackets, the same shape as List.toString, so
        // a whole list is compared as one string.
        for (int k = 0; k < a.getCount(); k++) s.append(k == 0 ? "" : ", ").append(a.getItem(k));
        return "[" + s + "]";
    }

    static MenuItem item(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Position and id are both set to the given position and no target view is set,
                // standing in for the info that a long press on that row supplies.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    static String ticks(Activity a, int id) {
        // Reports a tick box as Y or N, so several boxes compare as one string such as "YNYN".
        return ((CheckBox) a.findViewById(id)).isChecked() ? "Y" : "N";
    }
}
