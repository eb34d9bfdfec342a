/*
 * Robolectric tests that drive the BelbeNor main activity through its menus and check the rows it
 * lists, the SDcard helper's mappings and GPS text, the private family-filter list, and the saving
 * and restoring of lifelist.csv. Each test starts a fresh activity with launch() and sets up its
 * data by writing SQL straight into the database from db(), then reads results back with query1,
 * rows, names and toast. The menu, pick, yes and lifelistMenu steps come from MainListTest, while
 * db, idle, read, write, root, toast and dialog are inherited from AppHost.
 */
package com.BelbeNor;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import static com.BelbeNor.MainListTest.lifelistMenu;
import static com.BelbeNor.MainListTest.menu;
import static com.BelbeNor.MainListTest.names;
import static com.BelbeNor.MainListTest.pick;
import static com.BelbeNor.MainListTest.rows;
import static com.BelbeNor.MainListTest.yes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the main list's jobs: the list query, SDcard's mappings, the family list, lifelist.csv. */
public class MainRulesTest extends AppHost {

    /**
     * Controller of the latest launch; the last test needs it to pause and resume the activity
     * around a delivered result.
     */
    private ActivityController<BelbeNor> ctl;

    // --- the list query: filter, status, region and the advanced prefs

    @Test
    public void eachHiddenStatusLetterHidesThatStatusInTheChosenRegion() {
        BelbeNor m = launch();
        String letters = "EVRCUI";
        int[] hidden = {2, 1, 1, 5, 1, 2}; // birds of each status in the AUS column
        // For each letter the prefs status is stored and filter 01 is re-applied so the list is
        // queried again; the expected count is twelve less the birds of that status, so hiding C
        // expects 12 - 5 = 7.
        for (int k = 0; k < letters.length(); k++) {
            db().execSQL("UPDATE prefs SET status=?", new Object[] {letters.substring(k, k + 1)});
            menu(m, R.id.mnuFilter01);
            assertEquals(letters.substring(k, k + 1), 12 - hidden[k], rows(m));
        }

        // in New South Wales nine birds occur, one of them (Long-tailed Koel) as vagrant
        db().execSQL("UPDATE prefs SET status='V'");
        // Filter 21 opens the region list and pick(5) takes its sixth entry; with vagrants hidden,
        // nine birds less one gives 8.
        menu(m, R.id.mnuFilter21);
        pick(5);
        assertEquals(8, rows(m));
        // full species only drops the feral Rock Dove (I) and the white-backed race
        db().execSQL("UPDATE prefs SET status='', species='S'");
        // Clearing the status and asking for full species gives 12 - 2 = 10 rows Australia-wide,
        // and 7 in the same region.
        menu(m, R.id.mnuFilter01);
        assertEquals(10, rows(m));
        menu(m, R.id.mnuFilter21);
        pick(5);
        assertEquals(7, rows(m));
    }

    /**
     * Family, status and the today view are chosen in turn so that the effect of each choice on
     * the row count can be checked.
     */
    @Test
    public void familyStatusAndTodayCombineAndTodayReplacesTheFamily() {
        BelbeNor m = launch();
        // Two birds are marked as ticked today so the today view has rows to show.
        db().execSQL("UPDATE birddata SET todaytick='Y' WHERE ref IN ('10620','10710')");
        menu(m, R.id.mnuFilter22);
        pick(2); // Cuckoos
        menu(m, R.id.mnuFilter19);
        pick(2); // Vagrant
        assertEquals(1, rows(m));
        assertEquals("Long-tailed Koel", names(m).get(0));

        // After filter 17 the Cuckoos family no longer limits the list: with the status back at
        // All, the two birds ticked today are the rows.
        menu(m, R.id.mnuFilter17);
        menu(m, R.id.mnuFilter19);
        pick(0); // All
        assertEquals(2, rows(m));
        assertEquals("Rainbow Lorikeet", names(m).get(1));

        // Choosing All as the region keeps the same two rows and leaves the status label empty.
        menu(m, R.id.mnuFilter21);
        pick(0); // All: same rows, no label
        assertEquals(2, rows(m));
        assertEquals("", ((TextView) m.findViewById(R.id.txtStatus)).getText().toString());
    }

    // --- SDcard

    @Test
    public void statusCodesAndRegionColumnsMapBothWays() {
        String[] names = {"Common", "Uncommon", "Rare", "Vagrant", "Introduced", "Extinct"};
        // Status names map to the letters of "CURVIE" in order, and back again.
        for (int k = 0; k < names.length; k++) {
            String code = "CURVIE".substring(k, k + 1);
            assertEquals(code, SDcard.encodeStatus(names[k]));
            assertEquals(names[k], SDcard.decodeStatus(code));
        }
        // "All" encodes to an empty code, and both an empty code and an unknown letter such as N
        // decode to an empty name.
        assertEquals("", SDcard.encodeStatus("All"));
        assertEquals("", SDcard.decodeStatus(""));
        assertEquals("", SDcard.decodeStatus("N"));

        String[] regions = {"Western Australia", "Northern Territory", "South Australia", "Victoria",
                "New South Wales", "Queensland", "Tasmania", "Macquarie Is", "Christmas Is", "Norfolk Is", "Lord Howe"};
        String[] keys = {"wa", "nt", "sa", "vic", "nsw", "qld", "tas", "mcq", "xmas", "nflk", "lh"};
        // Each region name gives the column "stat" plus its key for status and its key plus "tick"
        // for ticks, so Victoria gives statvic and victick.
        for (int k = 0; k < regions.length; k++) {
            assertEquals("stat" + keys[k], SDcard.decodeRegion(regions[k]));
            assertEquals(keys[k] + "tick", SDcard.decodeRegionTick(regions[k]));
        }
        // Any spelling of All and the empty name fall back to the Australia-wide columns.
        for (String all : new String[] {"All", "ALL", ""}) {
            assertEquals("stataus", SDcard.decodeRegion(all));
            assertEquals("lifetick", SDcard.decodeRegionTick(all));
        }

        // A read-only card passes when write access is not asked for, but fails when it is; a
        // removed card fails even the read check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertTrue(SDcard.hasStorage(false));
        assertFalse(SDcard.hasStorage(true));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(SDcard.hasStorage(false));
    }

    @Test
    public void convertGpsInItsThreeFormatsAndAnyLocale() {
        // Format 1 prints signed decimal degrees, format 2 degrees and decimal minutes (0.8688 ×
        // 60 = 52.128), and format 3 adds seconds (0.128 × 60 = 7.68). The hemisphere letter
        // follows the sign and whether the value is a latitude, so -0.5 as a longitude gives W,
        // and format 4 leaves only the letter and a space.
        assertEquals("S -33.868800°", SDcard.convertGPS(-33.8688, 1, true));
        assertEquals("S -33° 52.128'", SDcard.convertGPS(-33.8688, 2, true));
        assertEquals("S -33° 52' 7.68\"", SDcard.convertGPS(-33.8688, 3, true));
        assertEquals("E 151.209300°", SDcard.convertGPS(151.2093, 1, false));
        assertEquals("W -0° 30'", SDcard.convertGPS(-0.5, 2, false));
        assertEquals("N 0° 0' 0\"", SDcard.convertGPS(0.0, 3, true));
        assertEquals("N ", SDcard.convertGPS(10.0, 4, true));

        Locale before = Locale.getDefault();
        try {
            // With a German default locale the decimal separator still has to be a dot; the
            // finally block restores the old locale so later tests see the usual one.
            Locale.setDefault(Locale.GERMANY);
            assertEquals("S -33.868800°", SDcard.convertGPS(-33.8688, 1, true));
            assertEquals("S -33° 52.128'", SDcard.convertGPS(-33.8688, 2, true));
        } finally {
            Locale.setDefault(before);
        }
    }

    // --- the family list

    @Test
    public void familyListSkipsRepeatsAndStopsAtMaxf() throws Exception {
        BelbeNor m = launch();
        // The list, its count and addToFilter are private, so they are reached by reflection, and
        // the list is replaced by a fresh fifty-slot array.
        Field list = BelbeNor.class.getDeclaredField("filterList");
        Field count = BelbeNor.class.getDeclaredField("nfilter");
        Method add = BelbeNor.class.getDeclaredMethod("addToFilter", String.class);
        list.setAccessible(true);
        count.setAccessible(true);
        add.setAccessible(true);
        list.set(m, new String[50]);
        count.setInt(m, 0);
        // Each round adds one new name and then repeats F0, so duplicates must be skipped. After
        // fifty-five new names the count stops at fifty, with F49 in the last slot.
        for (int k = 0; k < 55; k++) {
            add.invoke(m, "F" + k);
            add.invoke(m, "F0");
        }
        String[] families = (String[]) list.get(m);
        assertEquals(50, count.getInt(m));
        assertEquals("F1", families[1]);
        assertEquals("F49", families[49]);
    }

    // --- lifelist.csv

    @Test
    public void lifelistRoundTripWithRegionAndUserTicks() throws Exception {
        // User ticks are switched on in the shared preferences before the launch, and commit
        // writes them at once; with the flag on, user tick columns appear in the saved file.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("usertickflag", true).commit();
        BelbeNor m = launch();
        // The first user tick is named Mum, and the empty second name leaves its header as user2.
        db().execSQL("UPDATE prefs SET tick1name='Mum', tick2name=''");
        db().execSQL("UPDATE birddata SET lifetick='Y', lastseen='2024-01-02 07:30', lastplace='Park', "
                + "victick='Y', lhtick='Y', user1tick='Y' WHERE ref='20151'");
        lifelistMenu(m, 0);

        String[] lines = read("lifelist.csv").split("\n");
        // The saved header starts with format 1. In the row, AUS comes from lifetick, then the
        // region ticks in header order (VIC and LH set), then the two user ticks. The only ticked
        // bird is a race that is not tickable, so tickable species total 0 and the sub-species
        // total is 1.
        assertEquals("1,Bird name,Tickable,Last seen,Location,AUS,WA,NT,SA,VIC,NSW,QLD,TAS,MCQ,XMAS,NFLK,LH,Mum,user2", lines[0]);
        assertEquals("20151,Australian Magpie (White-backed),N,2024-01-02 07:30,Park,Y,N,N,N,Y,N,N,N,N,N,N,Y,Y,N", lines[1]);
        assertEquals("-,Total tickable species = 0,-,-,-,", lines[2]);
        assertEquals("-,Sub-species total = 1 plus 0 introduced or domestic.", lines[3]);

        // The fifth and then the third lifelist entry are each confirmed; afterwards the bird's
        // region ticks, user ticks and last-seen fields match what was saved, and it holds the
        // only life tick.
        lifelistMenu(m, 4);
        yes();
        lifelistMenu(m, 2);
        yes();
        assertEquals("Y|Y|Y|Y|N|2024-01-02 07:30|Park", query1("SELECT lifetick||'|'||victick||'|'||lhtick||'|'"
                + "||user1tick||'|'||user2tick||'|'||lastseen||'|'||lastplace FROM birddata WHERE ref='20151'"));
        assertEquals("1", query1("SELECT COUNT(*) FROM birddata WHERE lifetick='Y'"));
    }

    @Test
    public void oldFormatWithoutNflkShortRowsAndUntickedRowsRestore() throws Exception {
        BelbeNor m = launch();
        // This bird's life and Norfolk ticks are set first so that the clearing before a restore
        // can be seen.
        db().execSQL("UPDATE birddata SET lifetick='Y', nflktick='Y' WHERE ref='20150'");
        // A format 2 file has no NFLK or LH columns, so its user ticks sit at columns 15 and 16. A
        // five-field row still restores its tick and place, a row whose last seen is *** stays
        // unticked, and the total line adds nothing, so two ticks are counted.
        write("lifelist.csv", "2,Bird name,Tickable,Last seen,Location,AUS,WA,NT,SA,VIC,NSW,QLD,TAS,MCQ,XMAS,User1,User2\n"
                + "10720,Night Parrot,Y,2001-05-06,Inland,Y,Y,N,N,N,N,N,N,N,N,Y,N\n"
                + "10610,Channel-billed Cuckoo,Y,2010-10-10,Coast\n"
                + "10620,Long-tailed Koel,Y,***,***\n"
                + "-,Grand total = 2\n");
        lifelistMenu(m, 2);
        yes();

        assertEquals("Successfully restored 2 Lifelist ticks!", toast());
        // old layout: user ticks at 15 and 16, nothing for Norfolk or Lord Howe
        assertEquals("Y|Y|Y|N|N", query1("SELECT lifetick||'|'||watick||'|'||user1tick||'|'||nflktick||'|'||lhtick "
                + "FROM birddata WHERE ref='10720'"));
        assertEquals("Y|Coast|N", query1("SELECT lifetick||'|'||lastplace||'|'||watick FROM birddata WHERE ref='10610'"));
        assertEquals("N", query1("SELECT lifetick FROM birddata WHERE ref='10620'"));
        // a straight restore starts from a cleared list
        assertEquals("N|N", query1("SELECT lifetick||'|'||nflktick FROM birddata WHERE ref='20150'"));
    }

    // --- error paths

    @Test
    public void withoutStorageNothingIsSavedOrReloadedAndTheOldDataStays() {
        // With the card removed, saving only reports the missing card and writes no file, and a
        // restore counts nothing and leaves existing ticks alone.
        BelbeNor m = launch();
        db().execSQL("UPDATE birddata SET lifetick='Y' WHERE ref='20150'");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        lifelistMenu(m, 0);
        assertEquals("No SD card storage, cannot save Lifelist!", toast());
        assertFalse(new File(root, "lifelist.csv").exists());
        lifelistMenu(m, 2);
        yes();
        assertEquals("Successfully restored 0 Lifelist ticks!", toast());
        assertEquals("Y", query1("SELECT lifetick FROM birddata WHERE ref='20150'"));

        // The database version is set to -1 and a row is deleted before the next launch without a
        // card. That launch only warns: the version stays -1, the tick stays, and the list shows
        // 11 rows because the deleted bird is not put back.
        db().execSQL("UPDATE prefs SET version=-1");
        db().execSQL("DELETE FROM birddata WHERE ref='20151'");
        BelbeNor again = launch();
        assertEquals("Insert SDcard to allow saving of user data and update of bird data!", toast());
        assertEquals("-1", query1("SELECT version FROM prefs"));
        assertEquals("Y", query1("SELECT lifetick FROM birddata WHERE ref='20150'"));
        assertEquals(11, rows(again));
    }

    @Test
    public void missingFilesRestoreNothingAndKeepTheTicks() {
        // With storage present but no lifelist.csv, the restore counts 0 and does not clear the
        // tick.
        BelbeNor m = launch();
        db().execSQL("UPDATE birddata SET lifetick='Y' WHERE ref='20150'");
        lifelistMenu(m, 2);
        yes();
        assertEquals("Successfully restored 0 Lifelist ticks!", toast());

        // The fourth lifelist entry asks for a file name in an EditText; a name that does not
        // exist restores nothing either.
        lifelistMenu(m, 3);
        ((EditText) shadowOf(dialog()).getView()).setText("nosuch.csv");
        yes();
        assertEquals("Successfully restored 0 Lifelist ticks!", toast());
        assertEquals("20150", query1("SELECT group_concat(ref) FROM birddata WHERE lifetick='Y'"));
    }

    @Test
    public void aMalformedLineRollsBackTheWholeRestore() throws Exception {
        BelbeNor m = launch();
        db().execSQL("UPDATE birddata SET lifetick='Y' WHERE ref='20150'");
        // The blank line after a good row makes the restore throw StringIndexOutOfBoundsException,
        // which is reported in the toast. Neither the Night Parrot tick nor the clearing of the
        // old tick is kept.
        write("lifelist.csv", "1,Bird name,Tickable,Last seen,Location,AUS,WA,NT,SA,VIC,NSW,QLD,TAS,MCQ,XMAS,NFLK,LH\n"
                + "10720,Night Parrot,Y,-,-,Y,N,N,N,N,N,N,N,N,N,N,N\n\n");
        lifelistMenu(m, 2);
        yes();
        assertTrue(toast().startsWith("Error restoring tick list java.lang.StringIndexOutOfBoundsException"));
        assertEquals("20150", query1("SELECT group_concat(ref) FROM birddata WHERE lifetick='Y'"));

        // the sighting log: a short first line of todaybak.csv leaves the old log as it was
        db().execSQL("INSERT INTO logdata (ref, cname) VALUES ('10310', 'Rock Dove')");
        db().execSQL("UPDATE birddata SET todaytick='Y' WHERE ref='10310'");
        write("todaybak.csv", "10710,2,Rainbow Lorikeet\n");
        menu(m, R.id.mnuSettings);
        // The activity is paused, handed result code 6 as if returned from the settings screen
        // (the code its restore-lost-log confirmation returns), then resumed. The short first line
        // of todaybak.csv must leave both the log and the today ticks as they were.
        ctl.pause();
        shadowOf(m).receiveResult(new Intent(m, SetPreference.class), 6, null);
        ctl.resume();
        idle();
        assertEquals("10310", query1("SELECT group_concat(ref) FROM logdata"));
        assertEquals("10310", query1("SELECT group_concat(ref) FROM birddata WHERE todaytick='Y'"));
    }

    /**
     * setup runs the activity up to resume, and idle lets its queued work finish before the
     * controller is kept for the test.
     */
    private BelbeNor launch() {
        ctl = Robolectric.buildActivity(BelbeNor.class).setup();
        idle();
        return ctl.get();
    }
}
