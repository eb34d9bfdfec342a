/*
 * Tests the saved-log screens against CSV files written under todaylists before the main screen
 * starts. They cover how the file list is named and ordered, how tapping a name loads that file
 * into tlogdata, how the entry screen steps between entries, and what happens when storage is
 * unmounted, the folder is gone or a file is empty. The log list, its entries and the steps
 * between them are reached through the helpers shared with SightingLogsTest.
 */
package com.BelbeNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static com.BelbeNor.SightingLogsTest.DOVE;
import static com.BelbeNor.SightingLogsTest.HEAD;
import static com.BelbeNor.SightingLogsTest.MAGPIE;
import static com.BelbeNor.SightingLogsTest.entry;
import static com.BelbeNor.SightingLogsTest.item;
import static com.BelbeNor.SightingLogsTest.names;
import static com.BelbeNor.SightingLogsTest.step;
import static com.BelbeNor.SightingLogsTest.tap;
import static com.BelbeNor.SightingLogsTest.viewLogs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the saved-log screens rest on: file names, tlogdata loading, entry stepping, error paths. */
public class LogFileRulesTest extends AppHost {

    /**
     * This line has 17 comma-separated fields and stops after the notes, one short of the accuracy
     * column, so loading it must fill in a default accuracy.
     */
    static final String LORIKEET17 = "10710,5,Rainbow Lorikeet,2024-03-05,10:00,Park,-,-,N,N,N,N,-,-,-,-,Feeding\n";

    /**
     * Four files with different endings check both the order of the list and how each name is cut.
     */
    @Test
    public void listPositionsFollowTheSortedNamesAndExactlyFourCharsAreCut() throws Exception {
        write("todaylists/2024-03-05 0907 CentennialPark.csv", HEAD + MAGPIE);
        write("todaylists/2024-03-06 0800 todaylist.csv", HEAD + DOVE);
        write("todaylists/2024-03-06 1730 Home.csv", HEAD);
        write("todaylists/notes.txt", HEAD + MAGPIE);
        ViewLogs logs = viewLogs(startMain());
        // Names are sorted in descending order, so notes.txt comes before every dated name because
        // n sorts after 2. Each name loses exactly its last four characters, whether they are .csv
        // or .txt.
        assertEquals("[notes, 2024-03-06 1730 Home, 2024-03-06 0800 todaylist, 2024-03-05 0907 CentennialPark]",
                names(logs));

        // In that order position 2 is the 0800 file, which holds only the dove row.
        ViewLogFile vlf = tap(logs, 2);
        assertEquals("2024-03-06 0800 todaylist", text(vlf, R.id.txtViewLogTitle));
        assertEquals("Rock Dove", query1("SELECT cname FROM tlogdata"));
        // "notes" is looked up as notes.csv: nothing is read and the previous load is cleared
        tap(logs, 0);
        assertEquals("0", query1("SELECT COUNT(*) FROM tlogdata"));
    }

    @Test
    public void loadSkipsTheHeaderKeepsTextAndDefaultsAccuracyPerLine() throws Exception {
        write("todaylists/b.csv", HEAD + MAGPIE + LORIKEET17);
        // Sorted descending, b.csv is position 0 and a.csv is position 1.
        write("todaylists/a.csv", HEAD + DOVE);
        ViewLogs logs = viewLogs(startMain());
        tap(logs, 1);
        assertEquals("1", query1("SELECT COUNT(*) FROM tlogdata"));
        ViewLogFile vlf = tap(logs, 0);

        // Two rows, not three: opening b.csv replaces the dove row left by a.csv instead of adding
        // to it, and the header line is not stored.
        assertEquals("2", query1("SELECT COUNT(*) FROM tlogdata"));
        // All 18 columns of the magpie line land in order. The coordinate text keeps its degree
        // and quote marks, and the eighteenth field becomes accuracy 12.5.
        assertEquals("20150|3|Australian Magpie|2024-03-05|09:07|Centennial Park|E 151\u00b0 14' 1.2\"|"
                + "S -33\u00b0 53' 43.1\"|Y|N|Y|N|1|2|0|0|Nesting|12.5", query1("SELECT ref||'|'||no||'|'||cname||'|'"
                + "||date||'|'||time||'|'||site||'|'||longitude||'|'||latitude||'|'||heard||'|'||photo||'|'||video"
                + "||'|'||taped||'|'||male||'|'||female||'|'||imm||'|'||dead||'|'||notes||'|'||accuracy FROM tlogdata"
                + " WHERE ref='20150'"));
        // The 17-field lorikeet gets accuracy 0.0 while the magpie in the same file keeps 12.5, so
        // the default is decided line by line.
        assertEquals("Feeding|0.0", query1("SELECT notes||'|'||accuracy FROM tlogdata WHERE ref='10710'"));
        // Entry 0 here is the lorikeet, and its detail screen shows the defaulted accuracy with an
        // m suffix.
        assertEquals("0.0m", text(entry(vlf, 0), R.id.vgpsacc));
    }

    @Test
    public void anEmptyColumnKeepsItsPlaceAndAShortOrLongLineTakesNothingFromAnother() throws Exception {
        // The dove line has an empty number field, the lorikeet line stops after three fields, and
        // the parrot line carries 22 fields.
        write("todaylists/a.csv", HEAD + "10310,,Rock Dove,2024-03-05,09:30,Park,-,-,N,Y,N,N,-,-,-,-,-,-\n"
                + "10710,5,Rainbow Lorikeet\n"
                + "10720,1,Night Parrot,2024-03-05,10:00,Park,-,-,N,N,N,N,-,-,-,-,a,b,c,d,e,f\n");
        tap(viewLogs(startMain()), 0);
        // The empty second field stays empty and the fields after it keep their own columns, so an
        // empty field is not skipped over.
        assertEquals("|Rock Dove|Park", query1("SELECT no||'|'||cname||'|'||site FROM tlogdata WHERE ref='10310'"));
        // The missing site of the short line comes back empty, whether null or blank, which is why
        // ifnull is used, and its accuracy still defaults to 0.0.
        assertEquals("Rainbow Lorikeet||0.0", query1("SELECT cname||'|'||ifnull(site,'')||'|'||accuracy FROM tlogdata WHERE ref='10710'"));
        // From the long line only the 17th and 18th fields are kept, as notes a and accuracy b.
        // The extra c to f are dropped and spill into no other row.
        assertEquals("Night Parrot|a|b", query1("SELECT cname||'|'||notes||'|'||accuracy FROM tlogdata WHERE ref='10720'"));
    }

    @Test
    public void steppingStopsAtBothEndsAndOnAnyOtherResult() throws Exception {
        write("todaylists/a.csv", HEAD + MAGPIE + DOVE);
        ViewLogFile vlf = tap(viewLogs(startMain()), 0);

        // Back from the first entry and Forward from the second and last entry both give null, so
        // stepping stops at each end.
        assertNull(step(vlf, entry(vlf, 0), R.id.vbtnGoBack, 1));
        assertNull(step(vlf, entry(vlf, 1), R.id.vbtnGoForward, 2));
        // After the refused forward step, the stored position still points at entry 1, the last
        // one.
        assertEquals(1, vlf.getSharedPreferences("VLFPrefs", 0).getInt("vlfposition", -1));
        VLFDetails det = entry(vlf, 1);
        det.finish();
        // A cancelled result is not a step, so the list starts no further entry.
        shadowOf(vlf).receiveResult(det.getIntent(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(vlf).getNextStartedActivity());
    }

    @Test
    public void noStorageOrNoFolderShowsAnEmptyListAndDeleteDoesNothing() throws Exception {
        File log = write("todaylists/a.csv", HEAD + MAGPIE);
        BelbeNor main = startMain();
        ViewLogs logs = viewLogs(main);
        // Storage is unmounted after the list has been built. The confirmed delete then leaves
        // both the file and the shown name in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        logs.onContextItemSelected(item(R.id.lgsmnuDelete, 0));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(log.exists());
        assertEquals("[a]", names(logs));

        // When the list is opened again while storage is unmounted it is empty, even though the
        // file is still there.
        assertEquals("[]", names(viewLogs(main)));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        log.delete();
        // With storage mounted again but the todaylists folder removed, the list is empty and its
        // empty-list text is shown.
        new File(root, "todaylists").delete();
        logs = viewLogs(main);
        assertEquals("[]", names(logs));
        assertEquals(View.VISIBLE, logs.findViewById(R.id.txtEmptyLogs).getVisibility());
    }

    @Test
    public void anEmptyFileOpensAnEmptyLog() throws Exception {
        // b.csv has no bytes at all, not even the header line.
        write("todaylists/b.csv", "");
        write("todaylists/a.csv", HEAD + MAGPIE);
        ViewLogs logs = viewLogs(startMain());
        tap(logs, 1);
        ViewLogFile vlf = tap(logs, 0);
        // Opening the empty b.csv after a.csv leaves tlogdata with no rows, so the earlier load is
        // cleared even when nothing is read. The title still names the file, and the empty-log
        // text is shown.
        assertEquals("0", query1("SELECT COUNT(*) FROM tlogdata"));
        assertEquals("b", text(vlf, R.id.txtViewLogTitle));
        assertEquals(View.VISIBLE, vlf.findViewById(R.id.txtemptyLogFile).getVisibility());
    }
}
