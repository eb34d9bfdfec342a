/*
 * Checks the counts on the Statistics screen for different region picks, orientations and
 * user-tick settings, starting from the birddata rows present after startMain. mainWithTicks
 * writes tick columns straight into birddata, and openStats may pick a region from the main region
 * menu before it starts Stats. row joins cell texts with '|' so that a whole table row is compared
 * as one string. Columns 01, 02 and 03 hold the Today, Lifelist and total counts, and columns 04
 * and 05 hold the two user tick lists shown in landscape.
 */
package com.BelbeNor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatsTest extends AppHost {

    /** Sample ticks: today Rock Dove (domestic) and Channel-billed Cuckoo; life list four birds. */
    private static BelbeNor mainWithTicks() {
        BelbeNor main = startMain();
        // Two birds for today, four for life, two on the NSW list and one on the WA list; ref
        // 20150 is NSW-ticked but not life-ticked.
        db().execSQL("UPDATE birddata SET todaytick='Y' WHERE ref IN ('10310','10610')");
        db().execSQL("UPDATE birddata SET lifetick='Y' WHERE ref IN ('10320','10610','20151','10730')");
        db().execSQL("UPDATE birddata SET nswtick='Y' WHERE ref IN ('10610','20150')");
        db().execSQL("UPDATE birddata SET watick='Y' WHERE ref='10720'");
        return main;
    }

    /** Picks a region in the main region menu (-1: none picked), then opens Statistics. */
    private static Stats openStats(BelbeNor main, int region) {
        // A negative region skips the menu; index 0 is "All", 1 Western Australia, 5 New South
        // Wales and 8 Macquarie Is, as the titles and counts below show.
        if (region >= 0) {
            shadowOf(main).clickMenuItem(R.id.mnuFilter21);
            shadowOf(dialog()).clickOnItem(region);
            idle();
        }
        shadowOf(main).clickMenuItem(R.id.mnuStats);
        return started(main, Stats.class);
    }

    /** The texts of a row's cells, in the order given. */
    private static String row(Activity a, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            // Each cell is followed by '|', so a blank cell shows as two bars in a row.
            s.append(((TextView) a.findViewById(id)).getText()).append('|');
        }
        return s.toString();
    }

    private static String userColumns(Stats s) {
        return row(s, R.id.User01, R.id.User02, R.id.Species04, R.id.Species05, R.id.SubSpecies04,
                R.id.Common04, R.id.Vagrant05, R.id.Extinct04, R.id.Extinct05, R.id.Extinct01,
                R.id.FTotal04, R.id.FTotal05);
    }

    @Test
    public void allAustraliaCountsEveryBirdAndShowsThePerRegionTable() {
        Stats s = openStats(mainWithTicks(), -1);

        // Each total adds species, subspecies and domestic: Today 1+0+1 = 2, Lifelist 3+1+0 = 4,
        // all 10+1+1 = 12; the status rows sum to the same, e.g. 2+5+1+1+1+2 = 12 in the third
        // column.
        assertEquals("1|3|10|", row(s, R.id.Species01, R.id.Species02, R.id.Species03));
        assertEquals("0|1|1|", row(s, R.id.SubSpecies01, R.id.SubSpecies02, R.id.SubSpecies03));
        assertEquals("1|0|1|", row(s, R.id.Domestic01, R.id.Domestic02, R.id.Domestic03));
        assertEquals("1|1|2|", row(s, R.id.Introduced01, R.id.Introduced02, R.id.Introduced03));
        assertEquals("1|2|5|", row(s, R.id.Common01, R.id.Common02, R.id.Common03));
        assertEquals("0|0|1|0|0|1|0|0|1|", row(s, R.id.Uncommon01, R.id.Uncommon02, R.id.Uncommon03,
                R.id.Rare01, R.id.Rare02, R.id.Rare03, R.id.Vagrant01, R.id.Vagrant02, R.id.Vagrant03));
        // zero extinct counts are blanks
        assertEquals("|1|2|", row(s, R.id.Extinct01, R.id.Extinct02, R.id.Extinct03));
        assertEquals("2|4|12|", row(s, R.id.FTotal01, R.id.FTotal02, R.id.FTotal03));

        assertEquals(View.VISIBLE, s.findViewById(R.id.StatsTab02).getVisibility());
        // In each region row the total is species plus subspecies, e.g. NSW 7+2 = 9, and seen is
        // the count of that region's own ticks.
        assertEquals("1|7|6|1|", row(s, R.id.WAseen, R.id.WAtotal, R.id.WAsp, R.id.WAsubsp));
        assertEquals("2|9|7|2|", row(s, R.id.NSWseen, R.id.NSWtotal, R.id.NSWsp, R.id.NSWsubsp));
        assertEquals("0|3|2|1|0|1|1|0|", row(s, R.id.NFLKseen, R.id.NFLKtotal, R.id.NFLKsp, R.id.NFLKsubsp,
                R.id.MCQseen, R.id.MCQtotal, R.id.MCQsp, R.id.MCQsubsp));
        // user columns stay hidden in portrait
        assertEquals(View.GONE, s.findViewById(R.id.Species04).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.User01).getVisibility());
    }

    @Test
    public void oneRegionCountsItsStatusColumnAndTicksAndHidesTheRegionTable() {
        BelbeNor main = mainWithTicks();
        Stats s = openStats(main, 5);

        assertEquals("Statistics (New South Wales)", s.getTitle().toString());
        assertEquals(View.INVISIBLE, s.findViewById(R.id.StatsTab02).getVisibility());
        // Lifelist counts the nswtick column, not lifetick: the ticked Paradise Parrot is not in it
        assertEquals("1|2|7|", row(s, R.id.Species01, R.id.Species02, R.id.Species03));
        assertEquals("0|0|1|", row(s, R.id.SubSpecies01, R.id.SubSpecies02, R.id.SubSpecies03));
        assertEquals("1|0|2|1|2|4|", row(s, R.id.Introduced01, R.id.Introduced02, R.id.Introduced03,
                R.id.Common01, R.id.Common02, R.id.Common03));
        assertEquals("||1|", row(s, R.id.Extinct01, R.id.Extinct02, R.id.Extinct03));
        assertEquals("2|2|9|", row(s, R.id.FTotal01, R.id.FTotal02, R.id.FTotal03));

        // Western Australia: Rainbow Lorikeet counts as Introduced there (Common nationally)
        s = openStats(main, 1);
        // Counted under Western Australia's status column, the same birds give three introduced
        // against two nationally.
        assertEquals("1|0|3|", row(s, R.id.Introduced01, R.id.Introduced02, R.id.Introduced03));
        assertEquals("2|", row(s, R.id.Common03));

        // Macquarie Is: one extinct bird, nothing else present
        s = openStats(main, 8);
        // Macquarie's single bird is extinct, so Species03, Extinct03 and FTotal03 are 1 and every
        // other cell checked is 0.
        assertEquals("0|0|1|0|0|0|1|1|", row(s, R.id.Species01, R.id.Species02, R.id.Species03,
                R.id.SubSpecies03, R.id.Domestic03, R.id.Common03, R.id.Extinct03, R.id.FTotal03));

        // the menu's "All" is no region: title says so, the per-region table stays
        s = openStats(main, 0);
        // Picking "All" gives the same counts as no pick, 10 species and 12 in total, and keeps
        // the region table visible.
        assertEquals("Statistics (All)", s.getTitle().toString());
        assertEquals(View.VISIBLE, s.findViewById(R.id.StatsTab02).getVisibility());
        assertEquals("10|12|", row(s, R.id.Species03, R.id.FTotal03));
    }

    @Test
    public void landscapeWithUserTicksShowsTheUserColumnsAndBlanksZeroExtinctCells() {
        BelbeNor main = startMain();
        // User list 1 gets two birds and user list 2 gets one, and the single today tick goes to a
        // bird that is counted as extinct.
        db().execSQL("UPDATE birddata SET user1tick='Y' WHERE ref IN ('10610','20151')");
        db().execSQL("UPDATE birddata SET user2tick='Y' WHERE ref='10620'");
        db().execSQL("UPDATE birddata SET todaytick='Y' WHERE ref='10730'");
        db().execSQL("UPDATE prefs SET tick1name='Garden', tick2name='Patch'");
        // The usertickflag setting lives in the default shared preferences; on its own, in
        // portrait, it reveals nothing.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("usertickflag", true).commit();

        // portrait: the setting alone shows nothing
        Stats s = openStats(main, -1);
        assertEquals(View.GONE, s.findViewById(R.id.Extinct04).getVisibility());

        // Adds the landscape qualifier, so the next Stats started uses the landscape layout.
        RuntimeEnvironment.setQualifiers("+land");
        s = openStats(main, -1);
        // In the string checked below, Garden and Patch are the tick names from prefs; user 1
        // counts 1 species, 1 subspecies and 2 common for a total of 2, user 2 counts one vagrant
        // for a total of 1, and Extinct01 is 1 from the today-ticked bird.
        assertEquals(View.VISIBLE, s.findViewById(R.id.User01).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.FTotal05).getVisibility());
        // no extinct bird is user-ticked: 04/05 blank, the Today cell keeps its own count
        assertEquals("Garden|Patch|1|1|1|2|1|||1|2|1|", userColumns(s));
    }

    @Test
    public void landscapeWithoutTheSettingKeepsTheUserColumnsHidden() {
        BelbeNor main = startMain();
        RuntimeEnvironment.setQualifiers("+land");
        // Without usertickflag the landscape layout still hides both user columns, and the counts
        // stay as in portrait.
        Stats s = openStats(main, -1);
        assertEquals(View.GONE, s.findViewById(R.id.User02).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.Extinct05).getVisibility());
        assertEquals("10|", row(s, R.id.Species03));
    }

    @Test
    public void helpShowsTheStatisticsHelp() {
        Stats s = openStats(startMain(), -1);
        shadowOf(s).clickMenuItem(R.id.statsmnuHelp);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("Statistics help", ((TextView) d.findViewById(R.id.Title01)).getText().toString());
        // The help body is compared with the statshtext01 string resource rather than with a
        // literal.
        assertEquals(s.getString(R.string.statshtext01), ((TextView) d.findViewById(R.id.htext01)).getText().toString());
    }

    @Test
    public void saveStatisticsEndsInTheDemoMessageWithOrWithoutStorage() {
        Stats s = openStats(mainWithTicks(), -1);
        shadowOf(s).clickMenuItem(R.id.statsmnuSave);
        assertEquals("Saving not enabled in Demo Version!", toast());
        // No MyStats.csv appears in the storage root.
        assertFalse(new File(root, "MyStats.csv").exists());

        // demo is told before the missing card
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With the storage removed, the same demo message comes, so the demo check is made before
        // the storage check.
        shadowOf(s).clickMenuItem(R.id.statsmnuSave);
        assertEquals("Saving not enabled in Demo Version!", toast());
        assertFalse(new File(root, "MyStats.csv").exists());
    }
}
