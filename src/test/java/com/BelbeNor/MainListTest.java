/*
 * Runs the main bird list, BelbeNor, through its menus, searches, filters, long-press items,
 * lifelist files and returns from other screens. It checks the list rows, the status label,
 * toasts, files and the birddata, logdata and prefs tables. launch builds a new main screen each
 * time over the same database and storage and keeps its controller in ctl, so tests can pause,
 * resume or relaunch to see what survives. Steps driven by dialogs go through menu, pick and yes,
 * which act on the latest dialog and then call idle.
 */
package com.BelbeNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the main list (BelbeNor), each run as a user runs it. */
public class MainListTest extends AppHost {

    /**
     * This is the controller of the latest launch, which back and the pause tests act on.
     */
    private ActivityController<BelbeNor> ctl;

    @Test
    public void newerRawDataSavesLifelistReloadsAndRestoresTicks() throws Exception {
        launch();
        // A life tick with its date and place, a logdata row and a missing bird are set up before
        // the reload.
        db().execSQL("UPDATE birddata SET lifetick='Y', lastseen='2024-01-02', lastplace='Park' WHERE ref='20150'");
        db().execSQL("INSERT INTO logdata (ref, cname) VALUES ('10710', 'Rainbow Lorikeet')");
        db().execSQL("DELETE FROM birddata WHERE ref='20151'");
        // the raw checklist is version 1, so a stored version below it is older data
        db().execSQL("UPDATE prefs SET version=-1");

        // Relaunching with an older version saves the lifelist and reloads all 12 birds. It then
        // restores the ticks from that file and ticks today for birds that have logdata.
        BelbeNor m = launch();

        // The lifelist is written before the reload and carries the magpie's tick, date and place.
        assertTrue(read("lifelist.csv").contains("\n20150,Australian Magpie,Y,2024-01-02,Park,Y,N,"));
        assertEquals("12", query1("SELECT COUNT(*) FROM birddata"));
        assertEquals("1|1", query1("SELECT version || '|' || dbloaded FROM prefs"));
        assertEquals("Y|Park", query1("SELECT lifetick || '|' || lastplace FROM birddata WHERE ref='20150'"));
        // todaytick comes back only for 10710, the bird with a logdata row.
        assertEquals("10710", query1("SELECT group_concat(ref) FROM birddata WHERE todaytick='Y'"));
        assertEquals("Successfully restored 1 Lifelist ticks!", toast());
        assertEquals(12, rows(m));
    }

    @Test
    public void unfinishedLoadOffersReloadBirdData() {
        launch();
        // A dbloaded of 0, with a bird missing, makes the next launch offer a reload.
        db().execSQL("UPDATE prefs SET dbloaded='0'");
        db().execSQL("DELETE FROM birddata WHERE ref='20151'");

        BelbeNor m = launch();
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // Cancel: the list as it is
        idle();
        assertEquals(11, rows(m));
        lifelistMenu(m, 4);                                              // Clear Lifelist requeries the list
        yes();
        // The count is still 11 after Clear Lifelist, because the requery uses the table as it
        // stands and does not reload.
        assertEquals(11, rows(m));

        // The offer comes back on the next launch because dbloaded is still 0.
        m = launch();
        AlertDialog offer = dialog();
        assertEquals("Reload bird data", shadowOf(offer).getTitle());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Accepting the offer reloads all 12 birds and sets dbloaded to 1.
        assertEquals("12", query1("SELECT COUNT(*) FROM birddata"));
        assertEquals("1", query1("SELECT dbloaded FROM prefs"));
        assertEquals(12, rows(m));
    }

    @Test
    public void tapOpensDetailsOrWithOpenLoggingLogSighting() throws Exception {
        BelbeNor m = launch();
        ListView list = list(m);
        // In the default order, row 3 is the channel-billed cuckoo, ref 10610.
        long id = list.getAdapter().getItemId(3);
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, id);

        // Details is started for a result under the BIRD_DETAILS code, so the main list handles
        // its return.
        assertEquals(BelbeNor.BIRD_DETAILS, shadowOf(m).peekNextStartedActivityForResult().requestCode);
        assertEquals(id, shadowOf(m).peekNextStartedActivity().getLongExtra("bid", 0));
        BirdDetails details = started(m, BirdDetails.class);
        // The details title joins the common name with the alternate name in brackets.
        assertEquals("Channel-billed Cuckoo [Storm Bird]", text(details, R.id.cname));

        // ticked on the details page; on return the life list is written out
        db().execSQL("UPDATE birddata SET lifetick='Y' WHERE ref='10610'");
        shadowOf(m).receiveResult(new Intent(m, BirdDetails.class), Activity.RESULT_CANCELED, null);
        idle();
        // Even a cancelled return writes lifelist.csv. The row holds the ref, the name, the tick,
        // - for the date and place not set, a Y under AUS matching the life tick, and N for each
        // of the eleven other regions.
        assertTrue(read("lifelist.csv").contains("\n10610,Channel-billed Cuckoo,Y,-,-,Y,N,N,N,N,N,N,N,N,N,N,N\n"));

        // with setting openlogging on, a tap opens LogSighting instead
        PreferenceManager.getDefaultSharedPreferences(m).edit().putBoolean("openlogging", true).commit();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(LogSighting.class.getName(), i.getComponent().getClassName());
        assertEquals(list.getAdapter().getItemId(0), i.getLongExtra("bid", 0));
    }

    @Test
    public void longPressMenuItems() {
        BelbeNor m = launch();
        // Every item acts on row 2, and any screen it starts must carry that row's _id.
        long id = list(m).getAdapter().getItemId(2);

        longPress(m, R.id.lstmnuView, 2);
        ShadowActivity.IntentForResult forResult = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(BelbeNor.BIRD_DETAILS, forResult.requestCode);
        assertEquals(id, forResult.intent.getLongExtra("bid", 0));
        started(m, BirdDetails.class);

        longPress(m, R.id.lstmnuLog, 2);
        Intent log = shadowOf(m).getNextStartedActivity();
        assertEquals(LogSighting.class.getName(), log.getComponent().getClassName());
        assertEquals(id, log.getLongExtra("bid", 0));

        // The status, region and family items each open a chooser with its own title.
        longPress(m, R.id.lstmnuStatus, 2);
        assertEquals("Set status", shadowOf(dialog()).getTitle());
        longPress(m, R.id.lstmnuRegion, 2);
        assertEquals("Select region", shadowOf(dialog()).getTitle());
        longPress(m, R.id.lstmnuFilter, 2);
        assertEquals("Select bird family", shadowOf(dialog()).getTitle());

        // View Log opens the list of saved logs.
        longPress(m, R.id.lstmnuViewLog, 2);
        started(m, ViewLogs.class);
    }

    @Test
    public void searchByButtonAndEnterOverCommonLatinAndAlternateNames() {
        BelbeNor m = launch();
        TextView box = (TextView) m.findViewById(R.id.txtSearch);

        box.setText("magpie");
        m.findViewById(R.id.btnSearch).performClick();
        assertEquals(Arrays.asList("Australian Magpie", "Australian Magpie (White-backed)"), names(m));
        // After a search the status label shows only the checklist title, with no filter text.
        assertEquals("AUS Checklist Demo", text(m, R.id.txtStatus));

        // Pressing Enter in the box searches too. livia finds Rock Dove through a name other than
        // the common one, which does not contain it.
        box.setText("livia");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("Rock Dove"), names(m));

        // storm bird matches the alternate name that the details page shows in brackets.
        search(m, "storm bird");
        assertEquals(Arrays.asList("Channel-billed Cuckoo"), names(m));

        // An empty search brings back all 12 rows.
        search(m, "");
        assertEquals(12, rows(m));
    }

    @Test
    public void searchKeepsRegionStatusAndAdvancedFilter() {
        BelbeNor m = launch();
        menu(m, R.id.mnuFilter21);
        pick(8); // Macquarie Is
        search(m, "a");
        // Searching for a within Macquarie Is returns its one bird, so the region still filters
        // the search.
        assertEquals(Arrays.asList("Macquarie Parakeet"), names(m));

        menu(m, R.id.mnuFilter21);
        pick(6); // Queensland
        menu(m, R.id.mnuFilter19);
        pick(3); // Rare
        search(m, "parrot");
        assertEquals(Arrays.asList("Night Parrot"), names(m));
        // Region and status both stay applied and both appear in the label, region first.
        assertEquals("AUS Checklist Demo (Queensland - Rare)", text(m, R.id.txtStatus));

        // After Clear All, species is set to S directly in prefs. The next search reads it and
        // leaves out the white-backed subspecies.
        menu(m, R.id.mnuFilter01);
        db().execSQL("UPDATE prefs SET species='S'");
        search(m, "magpie");
        assertEquals(Arrays.asList("Australian Magpie"), names(m));
    }

    @Test
    public void allButtonAfterASearchRestoresTheListFilterThenClears() {
        BelbeNor m = launch();
        db().execSQL("UPDATE birddata SET lifetick='Y' WHERE ref='20150'");
        // The lifelist filter is set first and a search follows, so the All button reads Life,
        // naming the filter it will restore.
        menu(m, R.id.mnuFilter18);
        search(m, "dove");
        assertEquals(Arrays.asList("Rock Dove", "Spotted Dove"), names(m));
        assertEquals("Life", text(m, R.id.btnAll));

        // The first press restores the lifelist filter and relabels the button All; the second
        // press clears it back to all 12 rows.
        m.findViewById(R.id.btnAll).performClick();
        assertEquals(" All ", text(m, R.id.btnAll));
        assertEquals(Arrays.asList("Australian Magpie"), names(m));

        m.findViewById(R.id.btnAll).performClick();
        assertEquals(12, rows(m));
    }

    @Test
    public void todayLifelistAndClearAllFilters() {
        BelbeNor m = launch();
        db().execSQL("UPDATE birddata SET todaytick='Y' WHERE ref='10710'");
        db().execSQL("UPDATE birddata SET lifetick='Y' WHERE ref='20150'");

        // Today shows only birds with todaytick Y, and Lifelist only those with lifetick Y.
        menu(m, R.id.mnuFilter17);
        assertEquals(Arrays.asList("Rainbow Lorikeet"), names(m));
        menu(m, R.id.mnuFilter18);
        assertEquals(Arrays.asList("Australian Magpie"), names(m));

        menu(m, R.id.mnuFilter21);
        pick(9); // Christmas Is
        // Clear All drops the region as well, leaving all rows, an empty label and an empty
        // regionCriteria setting.
        menu(m, R.id.mnuFilter01);
        assertEquals(12, rows(m));
        assertEquals("", text(m, R.id.txtStatus));
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(m).getString("regionCriteria", "x"));
    }

    @Test
    public void statusAndRegionFiltersAndTheirLabel() {
        BelbeNor m = launch();
        menu(m, R.id.mnuFilter19);
        pick(5); // Common
        // Common status keeps 5 of the 12 birds, and the label shows (Common).
        assertEquals(5, rows(m));
        assertEquals(" (Common)", text(m, R.id.txtStatus));

        menu(m, R.id.mnuFilter21);
        // Region and status combine, so only one Common bird remains in Christmas Is. The region
        // is saved as regionCriteria.
        pick(9); // Christmas Is
        assertEquals(Arrays.asList("Christmas Imperial-Pigeon"), names(m));
        assertEquals(" (Christmas Is - Common)", text(m, R.id.txtStatus));
        assertEquals("Christmas Is", PreferenceManager.getDefaultSharedPreferences(m).getString("regionCriteria", ""));

        menu(m, R.id.mnuFilter19);
        // Status All removes its part of the label but keeps the region and its filter.
        pick(0); // All
        assertEquals(" (Christmas Is)", text(m, R.id.txtStatus));
        assertEquals(1, rows(m));
    }

    @Test
    public void familyFilterFromFtableAndAllClearsIt() {
        BelbeNor m = launch();
        menu(m, R.id.mnuFilter22);
        // The choices come from ftable, with ALL first and then the four families in name order.
        assertEquals(Arrays.asList("ALL", "Butcherbirds and Magpies", "Cuckoos", "Parrots", "Pigeons and Doves"),
                items());
        pick(2);
        assertEquals(Arrays.asList("Channel-billed Cuckoo", "Long-tailed Koel"), names(m));
        menu(m, R.id.mnuFilter22);
        // Choosing ALL, position 0, clears the family filter.
        pick(0);
        assertEquals(12, rows(m));
    }

    @Test
    public void advancedFilterIsAppliedOnReturn() {
        BelbeNor m = launch();
        menu(m, R.id.mnuFilter20);
        Intent i = shadowOf(m).getNextStartedActivity();
        // AdvFilter is built from the intent the menu sent. Its boxes are set and it is paused
        // before the main list gets its result.
        ActivityController<AdvFilter> adv = Robolectric.buildActivity(AdvFilter.class, i).setup();
        ((CheckBox) adv.get().findViewById(R.id.chkSpecies)).setChecked(true);
        ((CheckBox) adv.get().findViewById(R.id.chkHideE)).setChecked(true);
        adv.pause();
        shadowOf(m).receiveResult(i, Activity.RESULT_CANCELED, null);

        // The species-only box becomes prefs.species S, and hiding extinct birds becomes
        // prefs.status E.
        assertEquals("S", query1("SELECT species FROM prefs"));
        assertEquals("E", query1("SELECT status FROM prefs"));
        // no Rock Dove (I), no white-backed Magpie (subspecies), no extinct parrots
        assertEquals(8, rows(m));
        assertFalse(names(m).contains("Paradise Parrot"));

        // A new AdvFilter reads its boxes back from the stored choices: hide-extinct is ticked and
        // hide-vagrant is not.
        AdvFilter again = Robolectric.buildActivity(AdvFilter.class, i).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.chkHideE)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.chkHideV)).isChecked());
    }

    @Test
    public void helpShowsTheMainHelp() {
        BelbeNor m = launch();
        menu(m, R.id.mnuHelp);
        HelpDialog help = (HelpDialog) ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        // The main help opens a HelpDialog whose first paragraph begins with the main-screen text.
        assertTrue(((TextView) help.findViewById(R.id.htext01)).getText().toString().startsWith("The main screen lists"));
    }

    @Test
    public void rescanFillsMediaTablesAndRowMarks() throws Exception {
        BelbeNor m = launch();
        // Media file names start with p for photos or s for sounds, then the bird's ref, then a
        // dash.
        write("photos/p10310-Jane_Doe.jpg", "x");
        write("sounds/s20150-John_Smith.mp3", "x");
        // The scan asks first, then fills phototable and soundtable from the two folders.
        scan(m);

        assertEquals("p10310-Jane_Doe.jpg", query1("SELECT filename FROM phototable WHERE ref='10310'"));
        assertEquals("s20150-John_Smith.mp3", query1("SELECT filename FROM soundtable WHERE ref='20150'"));
        // Row 0, the dove 10310, is marked Photo, and row 10, the magpie 20150, is marked Call.
        // Row 1 has no media and stays blank.
        assertEquals("Photo", marks(m, 0));
        assertEquals("Call", marks(m, 10));
        assertEquals("", marks(m, 1));

        new File(root, "photos/p10310-Jane_Doe.jpg").delete();
        // After the photo is deleted, a rescan drops both its table row and its mark, so removals
        // are picked up too.
        scan(m);
        assertEquals(null, query1("SELECT filename FROM phototable WHERE ref='10310'"));
        assertEquals("", marks(m, 0));
    }

    @Test
    public void changedSortSettingResortsOnReturn() {
        BelbeNor m = launch();
        // The default order puts Rock Dove first. With alphafilterflag on, the return from
        // settings re-sorts by name.
        assertEquals("Rock Dove", names(m).get(0));
        menu(m, R.id.mnuSettings);
        started(m, SetPreference.class);
        PreferenceManager.getDefaultSharedPreferences(m).edit().putBoolean("alphafilterflag", true).commit();
        back(m, SetPreference.class, Activity.RESULT_CANCELED);
        assertEquals("Australian Magpie", names(m).get(0));
    }

    @Test
    public void settingsReloadResult5ReloadsBirdData() throws Exception {
        BelbeNor m = launch();
        db().execSQL("UPDATE birddata SET lifetick='Y' WHERE ref='20150'");
        db().execSQL("DELETE FROM birddata WHERE ref='20151'");
        menu(m, R.id.mnuSettings);
        SetPreference settings = started(m, SetPreference.class);
        Preference reload = settings.findPreference("reloadDB");
        // Clicking reloadDB and confirming sets result code 5 on the settings screen.
        reload.getOnPreferenceClickListener().onPreferenceClick(reload);
        yes();
        assertEquals(5, shadowOf(settings).getResultCode());
        // Result 5 saves the lifelist, reloads all 12 birds and restores the magpie's tick from
        // the saved file.
        back(m, SetPreference.class, 5);

        assertTrue(read("lifelist.csv").contains("\n20150,Australian Magpie,Y,"));
        assertEquals("12", query1("SELECT COUNT(*) FROM birddata"));
        assertEquals("Y", query1("SELECT lifetick FROM birddata WHERE ref='20150'"));
        assertEquals(12, rows(m));
    }

    @Test
    public void settingsResult6RestoresTheSightingLogFromTodaybak() throws Exception {
        BelbeNor m = launch();
        menu(m, R.id.mnuSettings);
        SetPreference settings = started(m, SetPreference.class);
        Preference restore = settings.findPreference("restoreLog");
        restore.getOnPreferenceClickListener().onPreferenceClick(restore);
        yes();
        assertEquals(6, shadowOf(settings).getResultCode());
        back(m, SetPreference.class, 6);
        assertEquals("Unable to restore today log sightings!", toast());   // no todaybak.csv

        db().execSQL("INSERT INTO logdata (ref, cname) VALUES ('10310', 'Rock Dove')");
        // Each line has 18 fields, with - for empty values. The semicolons in the site and notes
        // must come back as commas.
        write("todaybak.csv", "10710,2,Rainbow Lorikeet,2024-05-01,07:30,Park;Gate,151.2,-33.8,5,Y,N,N,N,1,1,0,0,-\n"
                + "20150,-,Australian Magpie,2024-05-01,07:45,-,-,-,-,N,N,N,N,-,-,-,-,loud; near\n");
        back(m, SetPreference.class, 6);
        assertEquals("Successfully restored 2 today log sightings!", toast());
        // The restore replaces logdata: the dove row added before it is gone, and each restored
        // bird is ticked for today.
        assertEquals("2", query1("SELECT COUNT(*) FROM logdata"));
        assertEquals("Park,Gate", query1("SELECT site FROM logdata WHERE ref='10710'"));
        assertEquals("loud, near", query1("SELECT notes FROM logdata WHERE ref='20150'"));
        assertEquals("10710,20150", query1("SELECT group_concat(ref) FROM birddata WHERE todaytick='Y'"));
        menu(m, R.id.mnuFilter17);
        assertEquals(Arrays.asList("Rainbow Lorikeet", "Australian Magpie"), names(m));

        write("todaybak.csv", "10310,1,Rock Dove\n");                      // a cut-off line: rolled back
        back(m, SetPreference.class, 6);
        assertEquals("Unable to restore today log sightings!", toast());
        // The failed restore leaves the two rows from before, so the whole restore is undone.
        assertEquals("10710,20150", query1("SELECT group_concat(ref) FROM logdata"));
    }

    @Test
    public void saveLifelistTicksOrAllBirdsKeepingTheOldFile() throws Exception {
        BelbeNor m = launch();
        // The existing lifelist.csv is kept as lifelist.bak before the new file is written.
        write("lifelist.csv", "old\n");
        db().execSQL("UPDATE birddata SET lifetick='Y', lastseen='2024-01-02 07:30', lastplace='Park', victick='Y' WHERE ref='20150'");
        lifelistMenu(m, 0);

        assertEquals("Lifelist (1 ticks) successfully written to SD card!", toast());
        assertEquals("old\n", read("lifelist.bak"));
        // Ticks-only output is a header line, one row per ticked bird with its region ticks, and
        // then three total lines.
        assertEquals("1,Bird name,Tickable,Last seen,Location,AUS,WA,NT,SA,VIC,NSW,QLD,TAS,MCQ,XMAS,NFLK,LH\n"
                + "20150,Australian Magpie,Y,2024-01-02 07:30,Park,Y,N,N,N,Y,N,N,N,N,N,N,N\n"
                + "-,Total tickable species = 1,-,-,-,\n"
                + "-,Sub-species total = 0 plus 0 introduced or domestic.\n"
                + "-,Grand total = 1\n", read("lifelist.csv"));

        // Item 1 writes every bird, and unticked birds get *** for last seen and place.
        lifelistMenu(m, 1); // all birds
        assertEquals("Lifelist with full bird list and 1 ticks successfully written to SD card!", toast());
        String[] lines = read("lifelist.csv").split("\n");
        // The 16 lines are the header, the 12 birds and the three total lines.
        assertEquals(16, lines.length);
        assertEquals("10310,Rock Dove,N,***,***", lines[1]);
        assertEquals("20150,Australian Magpie,Y,2024-01-02 07:30,Park,Y,N,N,N,Y,N,N,N,N,N,N,N", lines[11]);
        assertEquals("20151,Australian Magpie (White-backed),N,***,***", lines[12]);
    }

    @Test
    public void restoreMergeAndClearLifelist() throws Exception {
        BelbeNor m = launch();
        db().execSQL("UPDATE birddata SET lifetick='Y', lastplace='Park' WHERE ref='20150'");
        lifelistMenu(m, 0);

        // Clear Lifelist removes every tick but leaves lifelist.csv, which Restore then reads
        // back, place included.
        lifelistMenu(m, 4);
        assertEquals("Clear Lifelist", shadowOf(dialog()).getTitle());
        yes();
        assertEquals("0", query1("SELECT COUNT(*) FROM birddata WHERE lifetick='Y'"));
        assertTrue(read("lifelist.csv").contains("20150,"));

        lifelistMenu(m, 2);
        assertEquals("Restore Lifelist", shadowOf(dialog()).getTitle());
        yes();
        assertEquals("Successfully restored 1 Lifelist ticks!", toast());
        assertEquals("Park", query1("SELECT lastplace FROM birddata WHERE lifetick='Y'"));

        // The merge file has the same header form as a saved lifelist, and the merge dialog's name
        // box holds friend.csv.
        write("friend.csv", "1,Bird name\n10720,Night Parrot,Y,2001-05-06,Inland\n");
        lifelistMenu(m, 3);
        EditText name = (EditText) shadowOf(dialog()).getView();
        assertEquals("friend.csv", name.getText().toString());
        yes();
        assertEquals("Successfully restored 1 Lifelist ticks!", toast());
        // Both the merged 10720 and the restored 20150 are ticked, so a merge adds ticks rather
        // than replacing them.
        assertEquals("10720,20150", query1("SELECT group_concat(ref) FROM birddata WHERE lifetick='Y'"));
        menu(m, R.id.mnuFilter18);
        assertEquals(Arrays.asList("Night Parrot", "Australian Magpie"), names(m));
    }

    @Test
    public void backAsksExitAndLeavingSavesLifelist() throws Exception {
        BelbeNor m = launch();
        db().execSQL("UPDATE birddata SET lifetick='Y' WHERE ref='10330'");
        // Back asks before leaving, and only Yes finishes the screen.
        m.onBackPressed();
        assertEquals("Exit?", shadowOf(dialog()).getTitle());
        assertFalse(m.isFinishing());
        yes();
        assertTrue(m.isFinishing());

        // Destroying the finished screen writes the lifelist with the new tick.
        ctl.pause().stop().destroy();
        assertTrue(read("lifelist.csv").contains("\n10330,Christmas Imperial-Pigeon,Y,"));
    }

    @Test
    public void filterRegionAndStatusSurvivePauseAndRestart() {
        BelbeNor m = launch();
        menu(m, R.id.mnuFilter22);
        pick(2); // Cuckoos
        menu(m, R.id.mnuFilter21);
        pick(5); // New South Wales
        menu(m, R.id.mnuFilter19);
        pick(2); // Vagrant
        // On pause, family, region and status are stored in prefs, with the status as its
        // one-letter code.
        ctl.pause();
        assertEquals("Cuckoos|New South Wales|V", query1("SELECT filter || '|' || region || '|' || statusinc FROM prefs"));
        ctl.resume();
        assertEquals(Arrays.asList("Long-tailed Koel"), names(m));

        // A new launch over the same prefs brings back both the filter and its label.
        BelbeNor again = launch();
        assertEquals(Arrays.asList("Long-tailed Koel"), names(again));
        assertEquals(" (New South Wales - Vagrant)", text(again, R.id.txtStatus));
    }

    @Test
    public void gatedJobsEndInTheirDemoMessage() {
        BelbeNor m = launch();
        // The latest dialog is kept so the last check can show that no new dialog opened.
        Object before = ShadowDialog.getLatestDialog();
        menu(m, R.id.mnuFilter23);
        assertEquals("Quicklist not available in demo version!", toast());
        // The gated Quicklist filter leaves all 12 rows in place.
        assertEquals(12, rows(m));
        menu(m, R.id.mnuQuickList);
        assertEquals("Quicklist not available in demo version!", toast());
        menu(m, R.id.mnuMapLocation);
        assertEquals("Not available in demo version!", toast());
        // no options list, no GPS dialog
        assertTrue(before == ShadowDialog.getLatestDialog());
    }

    //

    private BelbeNor launch() {
        // setup takes a new main screen through create, start, postCreate, resume and visible over
        // the existing database, and replaces ctl.
        ctl = Robolectric.buildActivity(BelbeNor.class).setup();
        idle();
        return ctl.get();
    }

    /** Back from a screen opened for a result: pause, result, resume, as Android orders them. */
    private void back(BelbeNor m, Class<?> from, int result) {
        ctl.pause();
        // The intent only names the screen being returned from; it carries no extras.
        shadowOf(m).receiveResult(new Intent(m, from), result, null);
        ctl.resume();
        idle();
    }

    static void menu(BelbeNor m, int id) {
        // The handler is called directly with a RoboMenuItem that carries only the id.
        m.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private static void longPress(BelbeNor m, int id, int position) {
        ListView list = list(m);
        // The menu info gives the handler the row view, position and _id, as a real long press
        // would.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        m.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
    }

    /**
     * The item is picked by position: 0 saves ticks, 1 saves all birds, 2 restores, 3 opens the
     * merge name dialog, and 4 clears.
     */
    static void lifelistMenu(BelbeNor m, int item) {
        menu(m, R.id.mnuLifeTicks);
        pick(item);
    }

    private static void scan(BelbeNor m) {
        menu(m, R.id.mnuScan);
        // The scan goes ahead only after confirming its Scan files dialog.
        assertEquals("Scan files", shadowOf(dialog()).getTitle());
        yes();
    }

    static void pick(int item) {
        // Clicks the entry at this position in the latest dialog's list, then calls idle.
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    static void yes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<String> items() {
        List<String> out = new ArrayList<>();
        for (CharSequence s : shadowOf(dialog()).getItems()) out.add(s.toString());
        return out;
    }

    private static void search(BelbeNor m, String text) {
        ((TextView) m.findViewById(R.id.txtSearch)).setText(text);
        m.findViewById(R.id.btnSearch).performClick();
    }

    static ListView list(BelbeNor m) {
        return (ListView) m.findViewById(R.id.lstMain);
    }

    static int rows(BelbeNor m) {
        return list(m).getAdapter().getCount();
    }

    /**
     * Reads the cname of each adapter row in the order the list shows them.
     */
    static List<String> names(BelbeNor m) {
        List<String> out = new ArrayList<>();
        for (int k = 0; k < rows(m); k++) {
            Cursor row = (Cursor) list(m).getAdapter().getItem(k);
            out.add(row.getString(row.getColumnIndex("cname")));
        }
        return out;
    }

    private static String marks(BelbeNor m, int position) {
        ListView list = list(m);
        // Builds a new row view for this position and reads its rowmarks text.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.rowmarks)).getText().toString();
    }
}
