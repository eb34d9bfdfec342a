/*
 * Shows bird checklist counts for one region on screen and can export them to a CSV file. onCreate
 * binds the layout's text views and reads the region from the launching intent. It turns the
 * region into a status column name and a tick column name, then BuildStats runs one COUNT(*) query
 * per cell on the birddata table and writes each result into its view. The two user tick columns
 * are bound and filled only when showuserflag is set, and the per-state table is filled only when
 * the status column is stataus. doStatsSave later reads the text back out of the same views, so
 * the file holds exactly what is on screen and depends on BuildStats having run first.
 */
package com.BelbeNor;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * All figures are computed once, from onCreate through BuildStats, and nothing in this class
 * recomputes them later, so the views keep the counts as they stood when the activity was created.
 */
public class Stats extends ActionBarActivity {
	
	/**
	 * Each row of the main table has five cells named by suffix: 01 counts rows ticked today
	 * (todaytick), 02 rows ticked in the region's lifelist column (regiontick), 03 all rows
	 * present in the region ("Out of"), and 04 and 05 rows with user1tick and user2tick. The
	 * Species row counts rows whose species column is S.
	 */
	private TextView Species01;
	private TextView Species02;
	private TextView Species03;
	private TextView Species04;
	private TextView Species05;
	/**
	 * The Subspecies row counts rows whose species column is neither S nor I, so every species
	 * value other than those two letters lands here.
	 */
	private TextView Subspecies01;
	private TextView Subspecies02;
	private TextView Subspecies03;
	private TextView Subspecies04;
	private TextView Subspecies05;
	/**
	 * The Domestic row counts rows whose species column is I. This is the species column, not the
	 * region status column that the Introduced row tests for I.
	 */
	private TextView Domestic01;
	private TextView Domestic02;
	private TextView Domestic03;
	private TextView Domestic04;
	private TextView Domestic05;
	/**
	 * The Total row ignores the species column and counts every row whose region status is not N,
	 * with the same five-column split as the rows above.
	 */
	private TextView FTotal01;
	private TextView FTotal02;
	private TextView FTotal03;
	private TextView FTotal04;
	private TextView FTotal05;
	/**
	 * Introduced, Common, Uncommon, Rare, Vagrant and Extinct each count rows whose region status
	 * column equals one letter: I, C, U, R, V and E in that order.
	 */
	private TextView Introduced01;
	private TextView Introduced02;
	private TextView Introduced03;
	private TextView Introduced04;
	private TextView Introduced05;
	private TextView Common01;
	private TextView Common02;
	private TextView Common03;
	private TextView Common04;
	private TextView Common05;
	private TextView Uncommon01;
	private TextView Uncommon02;
	private TextView Uncommon03;
	private TextView Uncommon04;
	private TextView Uncommon05;
	private TextView Rare01;
	private TextView Rare02;
	private TextView Rare03;
	private TextView Rare04;
	private TextView Rare05;
	private TextView Vagrant01;
	private TextView Vagrant02;
	private TextView Vagrant03;
	private TextView Vagrant04;
	private TextView Vagrant05;
	private TextView Extinct01;
	private TextView Extinct02;
	private TextView Extinct03;
	private TextView Extinct04;
	private TextView Extinct05;
	/**
	 * Headings of the two user tick columns, filled from the first row of the prefs table; like
	 * the 04 and 05 cells they stay null unless showuserflag is set.
	 */
	private TextView User01;
	private TextView User02;
	/**
	 * The raw region string from the intent, used only for the window title and the first line of
	 * the saved file.
	 */
	String region;
	/**
	 * Name of the birddata column holding each bird's status in this region. It is pasted straight
	 * into the SQL text, so it must be a real column name; a value of N in that column means the
	 * bird is not counted in the region.
	 */
	String regionid;
	/**
	 * Name of the birddata column that holds Y when the bird is ticked in this region's lifelist;
	 * also pasted into the SQL text as a column name.
	 */
	String regiontick;
	/**
	 * One readable database handle, opened in onCreate and shared by every query in BuildStats and
	 * the prefs lookup.
	 */
	private SQLiteDatabase db;
	public LifeDatabase checklistdb;
	/**
	 * Preference flag that turns on the user tick columns; it defaults to false when the
	 * preference has never been set.
	 */
	private Boolean usertickflag;
	private MyApplication appdb;
	/**
	 * Gate for every use of the 04 and 05 cells and the user headings. When it is false those
	 * fields are never bound and stay null, so any new code touching them must check this flag
	 * first.
	 */
	private Boolean showuserflag;
	private int orient;
	/**
	 * Shared holder for the latest count; each query overwrites it, so its value is meaningful
	 * only right after the getInt that set it.
	 */
	private Integer t1;

	/**
	 * Second table with one row per state or island, filled only when the status column is stataus
	 * and hidden otherwise.
	 */
	private TableLayout statsTab02;
	/**
	 * Each state has four cells: seen (its own tick column is Y), total (its status column is not
	 * N), sp (also species S) and subsp (also species not S).
	 */
	private TextView WAseen;
	private TextView WAtotal;
	private TextView WAsp;
	private TextView WAsubsp;
	private TextView NTseen;
	private TextView NTtotal;
	private TextView NTsp;
	private TextView NTsubsp;
	private TextView SAseen;
	private TextView SAtotal;
	private TextView SAsp;
	private TextView SAsubsp;
	private TextView VICseen;
	private TextView VICtotal;
	private TextView VICsp;
	private TextView VICsubsp;
	private TextView NSWseen;
	private TextView NSWtotal;
	private TextView NSWsp;
	private TextView NSWsubsp;
	private TextView QLDseen;
	private TextView QLDtotal;
	private TextView QLDsp;
	private TextView QLDsubsp;
	private TextView TASseen;
	private TextView TAStotal;
	private TextView TASsp;
	private TextView TASsubsp;
	private TextView MCQseen;
	private TextView MCQtotal;
	private TextView MCQsp;
	private TextView MCQsubsp;
	private TextView XMASseen;
	private TextView XMAStotal;
	private TextView XMASsp;
	private TextView XMASsubsp;
	private TextView NFLKseen;
	private TextView NFLKtotal;
	private TextView NFLKsp;
	private TextView NFLKsubsp;
	private TextView LHseen;
	private TextView LHtotal;
	private TextView LHsp;
	private TextView LHsubsp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, or every lookup returns null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.statistics);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.steelblue)));
		getSupportActionBar().show();
		
        // The application object supplies the shared checklist database; this activity only reads
        // from it.
        appdb=((MyApplication)this.getApplication());
    	checklistdb = appdb.getChecklistdb();
		db = checklistdb.getReadableDatabase();

        usertickflag = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
        .getBoolean("usertickflag", false);	

        // The two user tick columns are only shown in landscape
        orient = this.getResources().getConfiguration().orientation;
        // The single & evaluates both sides, which for booleans gives the same result as &&.
        // showuserflag is true only when the screen is landscape and the preference is on;
        // portrait with the preference on still gives false.
        if (orient == Configuration.ORIENTATION_LANDSCAPE & usertickflag)
           showuserflag=true;
        else
           showuserflag=false;
        
        // Columns 01 to 03 of every row are bound unconditionally because BuildStats always fills
        // them.
        Species01 = (TextView)findViewById(R.id.Species01);
        Species02 = (TextView)findViewById(R.id.Species02);
        Species03 = (TextView)findViewById(R.id.Species03);
        Subspecies01 = (TextView)findViewById(R.id.SubSpecies01);
        Subspecies02 = (TextView)findViewById(R.id.SubSpecies02);
        Subspecies03 = (TextView)findViewById(R.id.SubSpecies03);
        Domestic01 = (TextView)findViewById(R.id.Domestic01);
        Domestic02 = (TextView)findViewById(R.id.Domestic02);
        Domestic03 = (TextView)findViewById(R.id.Domestic03);
        FTotal01 = (TextView)findViewById(R.id.FTotal01);
        FTotal02 = (TextView)findViewById(R.id.FTotal02);
        FTotal03 = (TextView)findViewById(R.id.FTotal03);
        Introduced01 = (TextView)findViewById(R.id.Introduced01);
        Introduced02 = (TextView)findViewById(R.id.Introduced02);
        Introduced03 = (TextView)findViewById(R.id.Introduced03);
        Common01 = (TextView)findViewById(R.id.Common01);
        Common02 = (TextView)findViewById(R.id.Common02);
        Common03 = (TextView)findViewById(R.id.Common03);
        Uncommon01 = (TextView)findViewById(R.id.Uncommon01);
        Uncommon02 = (TextView)findViewById(R.id.Uncommon02);
        Uncommon03 = (TextView)findViewById(R.id.Uncommon03);
        Rare01 = (TextView)findViewById(R.id.Rare01);
        Rare02 = (TextView)findViewById(R.id.Rare02);
        Rare03 = (TextView)findViewById(R.id.Rare03);
        Vagrant01 = (TextView)findViewById(R.id.Vagrant01);
        Vagrant02 = (TextView)findViewById(R.id.Vagrant02);
        Vagrant03 = (TextView)findViewById(R.id.Vagrant03);
        Extinct01 = (TextView)findViewById(R.id.Extinct01);
        Extinct02 = (TextView)findViewById(R.id.Extinct02);
        Extinct03 = (TextView)findViewById(R.id.Extinct03);
        
        // The 04 and 05 cells and both headings are bound and set visible only on this branch,
        // which is the one place that makes them appear.
        if (showuserflag) {
           Species04 = (TextView)findViewById(R.id.Species04);
           Species05 = (TextView)findViewById(R.id.Species05);
           Subspecies04 = (TextView)findViewById(R.id.SubSpecies04);
           Subspecies05 = (TextView)findViewById(R.id.SubSpecies05);
           Domestic04 = (TextView)findViewById(R.id.Domestic04);
           Domestic05 = (TextView)findViewById(R.id.Domestic05);
           FTotal04 = (TextView)findViewById(R.id.FTotal04);
           FTotal05 = (TextView)findViewById(R.id.FTotal05);
           Introduced04 = (TextView)findViewById(R.id.Introduced04);
           Introduced05 = (TextView)findViewById(R.id.Introduced05);
           Common04 = (TextView)findViewById(R.id.Common04);
           Common05 = (TextView)findViewById(R.id.Common05);
           Uncommon04 = (TextView)findViewById(R.id.Uncommon04);
           Uncommon05 = (TextView)findViewById(R.id.Uncommon05);
           Rare04 = (TextView)findViewById(R.id.Rare04);
           Rare05 = (TextView)findViewById(R.id.Rare05);
           Vagrant04 = (TextView)findViewById(R.id.Vagrant04);
           Vagrant05 = (TextView)findViewById(R.id.Vagrant05);
           Extinct04 = (TextView)findViewById(R.id.Extinct04);
           Extinct05 = (TextView)findViewById(R.id.Extinct05);
           User01 = (TextView)findViewById(R.id.User01);
           User02 = (TextView)findViewById(R.id.User02);
           
           Species04.setVisibility(View.VISIBLE);
           Species05.setVisibility(View.VISIBLE);
           Subspecies04.setVisibility(View.VISIBLE);
           Subspecies05.setVisibility(View.VISIBLE);
           Domestic04.setVisibility(View.VISIBLE);
           Domestic05.setVisibility(View.VISIBLE);
           FTotal04.setVisibility(View.VISIBLE);
           FTotal05.setVisibility(View.VISIBLE);
           Introduced04.setVisibility(View.VISIBLE);
           Introduced05.setVisibility(View.VISIBLE);
           Common04.setVisibility(View.VISIBLE);
           Common05.setVisibility(View.VISIBLE);
           Uncommon04.setVisibility(View.VISIBLE);
           Uncommon05.setVisibility(View.VISIBLE);
           Rare04.setVisibility(View.VISIBLE);
           Rare05.setVisibility(View.VISIBLE);
           Vagrant04.setVisibility(View.VISIBLE);
           Vagrant05.setVisibility(View.VISIBLE);
           Extinct04.setVisibility(View.VISIBLE);
           Extinct05.setVisibility(View.VISIBLE);
           User01.setVisibility(View.VISIBLE);
           User02.setVisibility(View.VISIBLE);  
           
           // Only the first prefs row is read, for the tick1name and tick2name headings. If the
           // table is empty the headings keep whatever text the layout gives them.
           Cursor vc1 = db.rawQuery("SELECT * FROM prefs", null);
           if (vc1.moveToNext()) {
        	       User01.setText(vc1.getString(vc1.getColumnIndex("tick1name")));
        	       User02.setText(vc1.getString(vc1.getColumnIndex("tick2name")));
           }
            vc1.close();

        }
        
        // The per-state views are bound for every region because BuildStats touches statsTab02 in
        // all cases and doStatsSave reads the cells when the region is stataus.
        statsTab02 = (TableLayout)findViewById(R.id.StatsTab02);
        WAseen = (TextView)findViewById(R.id.WAseen);
        WAtotal = (TextView)findViewById(R.id.WAtotal);
        WAsp = (TextView)findViewById(R.id.WAsp);
        WAsubsp = (TextView)findViewById(R.id.WAsubsp);
        NTseen = (TextView)findViewById(R.id.NTseen);
        NTtotal = (TextView)findViewById(R.id.NTtotal);
        NTsp = (TextView)findViewById(R.id.NTsp);
        NTsubsp = (TextView)findViewById(R.id.NTsubsp);
        SAseen = (TextView)findViewById(R.id.SAseen);
        SAtotal = (TextView)findViewById(R.id.SAtotal);
        SAsp = (TextView)findViewById(R.id.SAsp);
        SAsubsp = (TextView)findViewById(R.id.SAsubsp);
        VICseen = (TextView)findViewById(R.id.VICseen);
        VICtotal = (TextView)findViewById(R.id.VICtotal);
        VICsp = (TextView)findViewById(R.id.VICsp);
        VICsubsp = (TextView)findViewById(R.id.VICsubsp);
        NSWseen = (TextView)findViewById(R.id.NSWseen);
        NSWtotal = (TextView)findViewById(R.id.NSWtotal);
        NSWsp = (TextView)findViewById(R.id.NSWsp);
        NSWsubsp = (TextView)findViewById(R.id.NSWsubsp);
        QLDseen = (TextView)findViewById(R.id.QLDseen);
        QLDtotal = (TextView)findViewById(R.id.QLDtotal);
        QLDsp = (TextView)findViewById(R.id.QLDsp);
        QLDsubsp = (TextView)findViewById(R.id.QLDsubsp);
        TASseen = (TextView)findViewById(R.id.TASseen);
        TAStotal = (TextView)findViewById(R.id.TAStotal);
        TASsp = (TextView)findViewById(R.id.TASsp);
        TASsubsp = (TextView)findViewById(R.id.TASsubsp);
        MCQseen = (TextView)findViewById(R.id.MCQseen);
        MCQtotal = (TextView)findViewById(R.id.MCQtotal);
        MCQsp = (TextView)findViewById(R.id.MCQsp);
        MCQsubsp = (TextView)findViewById(R.id.MCQsubsp);
        XMASseen = (TextView)findViewById(R.id.XMASseen);
        XMAStotal = (TextView)findViewById(R.id.XMAStotal);
        XMASsp = (TextView)findViewById(R.id.XMASsp);
        XMASsubsp = (TextView)findViewById(R.id.XMASsubsp);
        NFLKseen = (TextView)findViewById(R.id.NFLKseen);
        NFLKtotal = (TextView)findViewById(R.id.NFLKtotal);
        NFLKsp = (TextView)findViewById(R.id.NFLKsp);
        NFLKsubsp = (TextView)findViewById(R.id.NFLKsubsp);
        LHseen = (TextView)findViewById(R.id.LHseen);
        LHtotal = (TextView)findViewById(R.id.LHtotal);
        LHsp = (TextView)findViewById(R.id.LHsp);
        LHsubsp = (TextView)findViewById(R.id.LHsubsp);

	    // regionid and regiontick both come from the same region extra, decoded by SDcard into the
	    // two column names the queries splice in.
	    region = getIntent().getStringExtra("region");
        regionid = SDcard.decodeRegion(getIntent().getStringExtra("region"));
        regiontick = SDcard.decodeRegionTick(region);
        // The title is changed only for a region that is neither ALL nor an empty string; in those
        // two cases the activity keeps its default title.
        if (!region.contentEquals("ALL") & !region.contentEquals(""))
           setTitle("Statistics (" + region + ")");

		// BuildStats must run last, after every view it writes to has been bound above.
		BuildStats();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.stats_menu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		bdHelpDialog helpDialog;
		boolean result;
		
	    // Help and Save are handled here and return true; any other item goes to the superclass so
	    // standard items still work.
	    switch (item.getItemId()) {
	    case R.id.statsmnuHelp:
	        // The dialog's two text views are filled with the statistics help text before show, so
	        // the dialog opens with that text already in place.
	        helpDialog = new bdHelpDialog(this);
	        ((TextView)helpDialog.findViewById(R.id.htext01)).setText(R.string.statshtext01);
	        ((TextView)helpDialog.findViewById(R.id.Title01)).setText(R.string.statshelp);
	        helpDialog.show();
	        result = true;
	       	break;

	    // Saving writes the numbers already on screen; it runs no queries of its own.
	    case R.id.statsmnuSave:
	        doStatsSave();
	        result = true;
	       	break;

	    default:
	    	result = super.onOptionsItemSelected(item);
	    	break;
	    }
		return result;
	}

	/**
	 * Fills every visible cell by running one COUNT(*) per cell. The user columns are queried only
	 * under showuserflag, and the per-state table only for the stataus column, with an early
	 * return otherwise. An aggregate with no GROUP BY returns one row, so moveToNext should
	 * succeed; if it did not, the cell would keep its layout text. Each cursor is closed before
	 * the next query reuses vc. Example: a row with the region status R, todaytick Y and species S
	 * adds one to Rare01, Species01 and FTotal01.
	 */
	private void BuildStats()
    {
        // User column counts for the Species row: species S, the user tick Y, and present in the
        // region (status not N).
        if (showuserflag) {
        	Cursor vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species=? AND user1tick=? AND "
                    + regionid + " !=?",
                    new String[]{"S", "Y", "N"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Species04.setText(t1.toString());
     	 	}
	        vc.close();

            vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species=? AND user2tick=? AND "
                    + regionid + " !=?",
                    new String[]{"S", "Y", "N"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Species05.setText(t1.toString());
     	 	}
	        vc.close();
        }

        // Out-of count: every species-level row present in the region, whether ticked or not.
        Cursor vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species=? AND " + regionid + " !=?",
                new String[]{"S", "N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Species03.setText(t1.toString());
	 	}
        vc.close();               

        // Lifelist count: the same filter plus the region's own tick column set to Y.
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species=? AND " + regiontick + "=? AND " + regionid + " !=?",
                new String[]{"S", "Y", "N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Species02.setText(t1.toString());
	 	}
        vc.close();

        // Today count: same filter with todaytick in place of the region tick column.
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species=? AND todaytick=? AND "
                + regionid + " !=?",
                new String[]{"S", "Y", "N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Species01.setText(t1.toString());
	 	}
        vc.close();
        
        // Two placeholders for species exclude both S and I, which splits the present rows into
        // Species (S), Domestic (I) and Subspecies (everything else).
        if (showuserflag) {
        	vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species!=? AND species !=? AND user1tick=? AND "
                    + regionid + " !=?",
                    new String[]{"S", "I", "Y", "N"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Subspecies04.setText(t1.toString());
     	 	}
	        vc.close();

            vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species!=? AND species !=? AND user2tick=? AND "
                    + regionid + " !=?",
                    new String[]{"S", "I", "Y", "N"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Subspecies05.setText(t1.toString());
     	 	}
	        vc.close();
        }

        // Species03, Subspecies03 and Domestic03 add up to FTotal03 only for rows with a non-null
        // species, because a NULL species fails both = and != in SQL and is counted in none of
        // these three rows.
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species!=? AND species!=? AND " + regionid + " !=?",
                new String[]{"S", "I", "N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Subspecies03.setText(t1.toString());
	 	}
        vc.close();
                
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species!=? AND species !=? AND " + regiontick + "=? AND " + regionid + " !=?",
                new String[]{"S", "I", "Y", "N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Subspecies02.setText(t1.toString());
	 	}
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species!=? AND species !=? AND todaytick=? AND "
                + regionid + " !=?",
                new String[]{"S", "I", "Y", "N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Subspecies01.setText(t1.toString());
     	 }
        vc.close();

        if (showuserflag) {
        	vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species=? AND user1tick=? AND "
                    + regionid + " !=?",
                    new String[]{"I", "Y", "N"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Domestic04.setText(t1.toString());
     	 	}
	        vc.close();

            vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species=? AND user2tick=? AND "
                    + regionid + " !=?",
                    new String[]{"I", "Y", "N"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Domestic05.setText(t1.toString());
     	 	}
	        vc.close();
        }
        
        // Domestic keys on the species column value I; it still requires the region status to be
        // other than N.
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species=? AND " + regionid + " !=?",
                new String[]{"I", "N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Domestic03.setText(t1.toString());
	 	}
        vc.close();        

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species=? AND " + regiontick + "=? AND " + regionid + " !=?",
                new String[]{"I", "Y", "N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Domestic02.setText(t1.toString());
	 	}
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE species=? AND todaytick=? AND "
                + regionid + " !=?",
                new String[]{"I", "Y", "N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Domestic01.setText(t1.toString());
     	 }
        vc.close();

        // From here on the rows filter on the region status column itself equal to a letter, so no
        // separate not-N check is needed; the letter already excludes N.
        if (showuserflag) {
        	vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                    + regionid + "=? AND user1tick=?", new String[]{"I", "Y"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Introduced04.setText(t1.toString());
     	 	}
	        vc.close();

            vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                    + regionid + "=? AND user2tick=?", new String[]{"I", "Y"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Introduced05.setText(t1.toString());
     	 	}
	        vc.close();
        }
        
        // Rows with a status letter outside I, C, U, R, V and E are counted in the Total row but
        // in none of the status rows.
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " + regionid + "=?",
                new String[]{"I"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Introduced03.setText(t1.toString());
	 	}
        vc.close();        

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " + regionid + "=? AND " + regiontick + "=?",
                new String[]{"I", "Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Introduced02.setText(t1.toString());
	 	}
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                + regionid + "=? AND todaytick=?", new String[]{"I", "Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Introduced01.setText(t1.toString());
     	 }
        vc.close();

        // Common repeats the Introduced pattern with status C: two user columns under the flag,
        // then out-of, lifelist and today.
        if (showuserflag) {
        	vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                    + regionid + "=? AND user1tick=?", new String[]{"C", "Y"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Common04.setText(t1.toString());
     	 	}
	        vc.close();

            vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                    + regionid + "=? AND user2tick=?", new String[]{"C", "Y"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Common05.setText(t1.toString());
     	 	}
	        vc.close();
        }

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " + regionid + "=?",
                new String[]{"C"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Common03.setText(t1.toString());
	 	}
        vc.close();        

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " + regionid + "=? AND " + regiontick + "=?",
                new String[]{"C", "Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Common02.setText(t1.toString());
	 	}
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                + regionid + "=? AND todaytick=?", new String[]{"C", "Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Common01.setText(t1.toString());
     	 }
        vc.close();

        // Uncommon uses status U with the same five queries.
        if (showuserflag) {
        	vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                    + regionid + "=? AND user1tick=?", new String[]{"U", "Y"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Uncommon04.setText(t1.toString());
     	 	}
	        vc.close();

            vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                    + regionid + "=? AND user2tick=?", new String[]{"U", "Y"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Uncommon05.setText(t1.toString());
     	 	}
	        vc.close();
        }

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " + regionid + "=?",
                new String[]{"U"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Uncommon03.setText(t1.toString());
	 	}
        vc.close();        

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " + regionid + "=? AND " + regiontick + "=?",
                new String[]{"U", "Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Uncommon02.setText(t1.toString());
	 	}
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " +regionid + "=? AND todaytick=?",
               new String[]{"U", "Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Uncommon01.setText(t1.toString());
     	 }
        vc.close();

        // Rare uses status R with the same five queries.
        if (showuserflag) {
        	vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                    + regionid + "=? AND user1tick=?", new String[]{"R", "Y"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Rare04.setText(t1.toString());
     	 	}
	        vc.close();

            vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                    + regionid + "=? AND user2tick=?", new String[]{"R", "Y"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Rare05.setText(t1.toString());
     	 	}
	        vc.close();
        }

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " + regionid + "=?",
                new String[]{"R"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Rare03.setText(t1.toString());
	 	}
        vc.close();        

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " + regionid + "=? AND " + regiontick + "=?",
                new String[]{"R", "Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Rare02.setText(t1.toString());
	 	}
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                + regionid + "=? AND todaytick=?", new String[]{"R", "Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Rare01.setText(t1.toString());
     	 }
        vc.close();

        // Vagrant uses status V with the same five queries.
        if (showuserflag) {
        	vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                    + regionid + "=? AND user1tick=?", new String[]{"V", "Y"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Vagrant04.setText(t1.toString());
     	 	}
	        vc.close();

            vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                    + regionid + "=? AND user2tick=?", new String[]{"V", "Y"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               Vagrant05.setText(t1.toString());
     	 	}
	        vc.close();
        }

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " + regionid + "=?",
                new String[]{"V"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Vagrant03.setText(t1.toString());
	 	}
        vc.close();        

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " + regionid + "=? AND " + regiontick + "=?",
                new String[]{"V", "Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Vagrant02.setText(t1.toString());
	 	}
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                + regionid + "=? AND todaytick=?", new String[]{"V", "Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Vagrant01.setText(t1.toString());
     	 }
        vc.close();

        // For the extinct row, a zero count leaves the cell blank rather than showing 0.
        if (showuserflag) {
        	// Blanking applies to columns 01, 02, 04 and 05; Extinct03 below always shows its
        	// number, including 0.
        	vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                    + regionid + "=? AND user1tick=?", new String[]{"E", "Y"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               if (t1 == 0)
                  Extinct04.setText("");
               else
                  Extinct04.setText(t1.toString());
     	 	}
	        vc.close();

            vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                    + regionid + "=? AND user2tick=?", new String[]{"E", "Y"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               if (t1 ==0)
                  Extinct05.setText("");
               else
                  Extinct05.setText(t1.toString());
     	 	}
	        vc.close();
        }

        // Out-of count for extinct rows, written even when it is zero.
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " + regionid + "=?",
                new String[]{"E"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           Extinct03.setText(t1.toString());
	 	}
        vc.close();        

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " + regionid + "=? AND " + regiontick + "=?",
                new String[]{"E", "Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           if (t1 ==0)
              Extinct02.setText("");
            else
              Extinct02.setText(t1.toString());
	 	}
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE "
                + regionid + "=? AND todaytick=?", new String[]{"E", "Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           if (t1 ==0)
              Extinct01.setText("");
            else
              Extinct01.setText(t1.toString());
     	 }
        vc.close();

        // User column totals count every ticked row present in the region, with no species filter.
        if (showuserflag) {
        	vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE user1tick=? AND " + regionid + "!=?",
                    new String[]{"Y", "N"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               FTotal04.setText(t1.toString());
     	 	}
	        vc.close();

            vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE user2tick=? AND " + regionid + "!=?",
                    new String[]{"Y", "N"});
            if (vc.moveToNext()) {
               t1 = vc.getInt(0);
               FTotal05.setText(t1.toString());
     	 	}
	        vc.close();
        }

        // The Total row needs only status not N, so it includes status letters that no status row
        // counts. Rows whose status column is NULL fail != and are left out.
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " + regionid + "!=?",
                new String[]{"N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           FTotal03.setText(t1.toString());
	 	}
        vc.close();        

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE " + regiontick + "=? AND " + regionid + "!=?",
                new String[]{"Y", "N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           FTotal02.setText(t1.toString());
	 	}
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE todaytick=? AND " + regionid + "!=?",
                new String[]{"Y", "N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           FTotal01.setText(t1.toString());
     	 }
        vc.close();
        
        // The per-region table is only filled for the whole of Australia
        if (! regionid.contentEquals("stataus")) {
        	// INVISIBLE hides the table but keeps its space in the layout. The return skips every
        	// per-state query, so those cells keep their layout text.
        	statsTab02.setVisibility(View.INVISIBLE);
        	return;
        }
        
        // Seen counts only the state's tick column and does not require the state's status to be
        // other than N, so it can count a row that its total excludes.
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE watick=?", new String[]{"Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           WAseen.setText(t1.toString());
        }
        vc.close();

        // Total for a state: every row whose state status column is not N.
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statwa!=?", new String[]{"N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           WAtotal.setText(t1.toString());
        }
        vc.close();
        
        // Species for a state: present rows with species S.
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statwa!=? AND species=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           WAsp.setText(t1.toString());
        }
        vc.close();
        
        // Subspecies here means species not S, which includes species I; unlike the main table
        // there is no separate domestic count, so sp plus subsp equals total for rows with a
        // non-null species.
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statwa!=? AND species!=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           WAsubsp.setText(t1.toString());
        }
        vc.close();
        
        // The remaining states repeat the WA pattern of four queries, each with its own tick
        // column and status column.
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE nttick=?", new String[]{"Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           NTseen.setText(t1.toString());
        }
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statnt!=?", new String[]{"N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           NTtotal.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statnt!=? AND species=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           NTsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statnt!=? AND species!=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           NTsubsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE satick=?", new String[]{"Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           SAseen.setText(t1.toString());
        }
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statsa!=?", new String[]{"N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           SAtotal.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statsa!=? AND species=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           SAsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statsa!=? AND species!=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           SAsubsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE victick=?", new String[]{"Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           VICseen.setText(t1.toString());
        }
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statvic!=?", new String[]{"N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           VICtotal.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statvic!=? AND species=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           VICsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statvic!=? AND species!=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           VICsubsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE nswtick=?", new String[]{"Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           NSWseen.setText(t1.toString());
        }
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statnsw!=?", new String[]{"N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           NSWtotal.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statnsw!=? AND species=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           NSWsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statnsw!=? AND species!=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           NSWsubsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE qldtick=?", new String[]{"Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           QLDseen.setText(t1.toString());
        }
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statqld!=?", new String[]{"N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           QLDtotal.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statqld!=? AND species=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           QLDsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statqld!=? AND species!=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           QLDsubsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE tastick=?", new String[]{"Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           TASseen.setText(t1.toString());
        }
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE stattas!=?", new String[]{"N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           TAStotal.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE stattas!=? AND species=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           TASsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE stattas!=? AND species!=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           TASsubsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE mcqtick=?", new String[]{"Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           MCQseen.setText(t1.toString());
        }
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statmcq!=?", new String[]{"N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           MCQtotal.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statmcq!=? AND species=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           MCQsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statmcq!=? AND species!=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           MCQsubsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE xmastick=?", new String[]{"Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           XMASseen.setText(t1.toString());
        }
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statxmas!=?", new String[]{"N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           XMAStotal.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statxmas!=? AND species=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           XMASsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statxmas!=? AND species!=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           XMASsubsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE nflktick=?", new String[]{"Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           NFLKseen.setText(t1.toString());
        }
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statnflk!=?", new String[]{"N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           NFLKtotal.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statnflk!=? AND species=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           NFLKsp.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statnflk!=? AND species!=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           NFLKsubsp.setText(t1.toString());
        }
        vc.close();
        
        // Lord Howe is the last group; its four cells close the per-state table.
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE lhtick=?", new String[]{"Y"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           LHseen.setText(t1.toString());
        }
        vc.close();

        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statlh!=?", new String[]{"N"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           LHtotal.setText(t1.toString());
        }
        vc.close();
        
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statlh!=? AND species=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           LHsp.setText(t1.toString());
        }
        vc.close();
        
        // Last query; the cursor is closed before the method ends, as with every cursor above.
        vc = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE statlh!=? AND species!=?", new String[]{"N", "S"});
        if (vc.moveToNext()) {
           t1 = vc.getInt(0);
           LHsubsp.setText(t1.toString());
        }
        vc.close();

    }
	
	/**
	 * Writes the on-screen figures to MyStats.csv in the AUSBirdingChecklist folder on external
	 * storage. Columns follow the header, user ticks first when shown: user 1, user 2, Today,
	 * Lifelist, Out of, which is cell order 04, 05, 01, 02, 03. Example with showuserflag false
	 * and Species cells 12, 340 and 620: "Species,12,340,620"; with it true and user cells 5 and
	 * 7: "Species,5,7,12,340,620".
	 */
	private void doStatsSave() {
		   // && stops at missing storage without checking the demo flag; the else branch then
		   // tests the demo flag again, so the demo message wins whenever the demo flag is set,
		   // with or without storage.
		   if (SDcard.hasStorage(true)  && !Constants.DemoVersion) {
			      String outline;
			      BufferedWriter out = null;
			try {
				File root = Environment.getExternalStorageDirectory();
				// If the root cannot be written no file is created and only a toast is shown; the
				// IOException path is not reached.
				if (root.canWrite()){
					// The AUSBirdingChecklist folder must already exist. Otherwise FileWriter
					// throws and the error is shown. The file is overwritten on each save, not
					// appended.
					File chkfile = new File(root + "/AUSBirdingChecklist/MyStats.csv");
					FileWriter chkwriter = new FileWriter(chkfile);
					out = new BufferedWriter(chkwriter);
					// The heading uses the raw region string for any region except stataus, which
					// gets a fixed Australia heading.
					if (!regionid.contentEquals("stataus"))
						outline="Statistics for "+ region;
					else
					    outline="Statistics for Australia";
						
					out.write(outline); out.newLine();
					// The user heading cells come from User01 and User02, which exist only when
					// showuserflag is set, so this check must match the one in onCreate.
					if (showuserflag)
						outline = "Item," + User01.getText().toString() + "," + User02.getText().toString() + ",Today,Lifelist,Out of";
					else
						outline = "Item,Today,Lifelist,Out of";
						
					out.write(outline); out.newLine();
					// Each line starts with the row label; the user cells follow only under the
					// flag, and each piece ends with a comma so the three shared cells can always
					// be appended the same way.
					if (showuserflag)
						outline = "Species," + Species04.getText().toString() + "," + Species05.getText().toString() + "," ;
					else
						outline = "Species,";
					outline = outline + Species01.getText().toString() + "," + Species02.getText().toString()+ "," + Species03.getText().toString();
						
					out.write(outline); out.newLine();
					if (showuserflag)
						outline = "Sub-species," + Subspecies04.getText().toString() + "," + Subspecies05.getText().toString() + "," ;
					else
						outline = "Sub-species,";
					outline = outline + Subspecies01.getText().toString() + "," + Subspecies02.getText().toString() + "," + Subspecies03.getText().toString();
						
					out.write(outline); out.newLine();
					if (showuserflag)
						outline = "Domestic," + Domestic04.getText().toString() + "," + Domestic05.getText().toString() + "," ;
					else
						outline = "Domestic,";
					outline = outline + Domestic01.getText().toString() + "," + Domestic02.getText().toString() + "," + Domestic03.getText().toString();
						
					// The second newLine leaves a blank line between the species group and the
					// status group in the file.
					out.write(outline); out.newLine(); out.newLine();
					if (showuserflag)
						outline = "Introduced," + Introduced04.getText().toString() + "," + Introduced05.getText().toString() + "," ;
					else
						outline = "Introduced,";
					outline = outline + Introduced01.getText().toString() + "," + Introduced02.getText().toString() + "," + Introduced03.getText().toString();
						
					out.write(outline); out.newLine();
					if (showuserflag)
						outline = "Common," + Common04.getText().toString() + "," + Common05.getText().toString() + "," ;
					else
						outline = "Common,";
					outline = outline + Common01.getText().toString() + "," + Common02.getText().toString() + "," + Common03.getText().toString();
						
					out.write(outline); out.newLine();
					if (showuserflag)
						outline = "Uncommon," + Uncommon04.getText().toString() + "," + Uncommon05.getText().toString() + "," ;
					else
						outline = "Uncommon,";
					outline = outline + Uncommon01.getText().toString() + "," + Uncommon02.getText().toString() + "," + Uncommon03.getText().toString();
						
					out.write(outline); out.newLine();
					if (showuserflag)
						outline = "Rare," + Rare04.getText().toString() + "," + Rare05.getText().toString() + "," ;
					else
						outline = "Rare,";
					outline = outline + Rare01.getText().toString() + "," + Rare02.getText().toString() + "," + Rare03.getText().toString();
						
					out.write(outline); out.newLine();
					if (showuserflag)
						outline = "Vagrant," + Vagrant04.getText().toString() + "," + Vagrant05.getText().toString() + "," ;
					else
						outline = "Vagrant,";
					outline = outline + Vagrant01.getText().toString() + "," + Vagrant02.getText().toString() + "," + Vagrant03.getText().toString();
						
					out.write(outline); out.newLine();
					if (showuserflag)
						outline = "Extinct," + Extinct04.getText().toString() + "," + Extinct05.getText().toString() + "," ;
					else
						outline = "Extinct,";
					// Extinct cells that BuildStats blanked become empty fields, so a row with
					// zero today and lifelist and nine out of reads "Extinct,,,9".
					outline = outline + Extinct01.getText().toString() + "," + Extinct02.getText().toString() + "," + Extinct03.getText().toString();
						
					// Another blank line separates the status group from the Total row.
					out.write(outline); out.newLine(); out.newLine();
					if (showuserflag)
						outline = "Total," + FTotal04.getText().toString() + "," + FTotal05.getText().toString() + "," ;
					else
						outline = "Total,";
					outline = outline + FTotal01.getText().toString() + "," + FTotal02.getText().toString() + "," + FTotal03.getText().toString();
						
					out.write(outline); out.newLine(); out.newLine();
					
					// The per-state section is written only when the status column is stataus, the
					// same case in which BuildStats filled those cells.
					if (regionid.contentEquals("stataus")) {
						  outline = "Region,Seen,Out of,Species,Sub-species";
						  out.write(outline); out.newLine();
			
						  // Each state line is label, seen, total, sp, subsp, matching the header
						  // written just above.
						  outline = "WA," + WAseen.getText().toString() + "," + WAtotal.getText().toString() + "," + WAsp.getText().toString() + "," + WAsubsp.getText().toString();
						  out.write(outline); out.newLine();
						  outline = "NT," + NTseen.getText().toString() + "," + NTtotal.getText().toString() + "," + NTsp.getText().toString() + "," + NTsubsp.getText().toString();
						  out.write(outline); out.newLine();
						  outline = "SA," + SAseen.getText().toString() + "," + SAtotal.getText().toString() + "," + SAsp.getText().toString() + "," + SAsubsp.getText().toString();
						  out.write(outline); out.newLine();
						  outline = "Victoria," + VICseen.getText().toString() + "," + VICtotal.getText().toString() + "," + VICsp.getText().toString() + "," + VICsubsp.getText().toString();
						  out.write(outline); out.newLine();
						  outline = "NSW," + NSWseen.getText().toString() + "," + NSWtotal.getText().toString() + "," + NSWsp.getText().toString() + "," + NSWsubsp.getText().toString();
						  out.write(outline); out.newLine();
						  outline = "Queensland," + QLDseen.getText().toString() + "," + QLDtotal.getText().toString() + "," + QLDsp.getText().toString() + "," + QLDsubsp.getText().toString();
						  out.write(outline); out.newLine();
						  outline = "Tasmania," + TASseen.getText().toString() + "," + TAStotal.getText().toString() + "," + TASsp.getText().toString() + "," + TASsubsp.getText().toString();
						  out.write(outline); out.newLine();
						  outline = "Macquarie Is," + MCQseen.getText().toString() + "," + MCQtotal.getText().toString() + "," + MCQsp.getText().toString() + "," + MCQsubsp.getText().toString();
						  out.write(outline); out.newLine();
						  outline = "Christmas Is," + XMASseen.getText().toString() + "," + XMAStotal.getText().toString() + "," + XMASsp.getText().toString() + "," + XMASsubsp.getText().toString();
						  out.write(outline); out.newLine();
						  outline = "Norfolk Is," + NFLKseen.getText().toString() + "," + NFLKtotal.getText().toString() + "," + NFLKsp.getText().toString() + "," + NFLKsubsp.getText().toString();
						  out.write(outline); out.newLine();
						  outline = "Lord Howe," + LHseen.getText().toString() + "," + LHtotal.getText().toString() + "," + LHsp.getText().toString() + "," + LHsubsp.getText().toString();
						  // The final blank line ends the region section.
						  out.write(outline); out.newLine(); out.newLine();
 					}
					
				    // Closing the writer flushes the buffered text to the file; the success toast
				    // appears only after this close returns.
				    out.close();
				    Toast.makeText(this, "Saved Statistics to /sdcard/AUSBirdingChecklist/MyStats.csv", Toast.LENGTH_LONG).show();
				}
				else
			     Toast.makeText(this, "Unable to write to SD card, please check and try again!", Toast.LENGTH_LONG).show();
			}
			catch (IOException e) {
               // Any write failure lands here: the message is logged and shown, and a writer that
               // was opened is closed with its own error ignored. If FileWriter itself failed, out
               // is still null and no close is tried.
               Log.e("SaveTodayList", "Could not write file " + e.getMessage());
               Toast.makeText(this, "Unable to save Statistics - " + e.getMessage(), Toast.LENGTH_LONG).show();
               try { if (out != null) out.close(); } catch (IOException e2) { }
			}
		}
		else
		{
		   // Reached when storage is missing or the demo flag is set; the two toasts tell those
		   // cases apart.
		   if (Constants.DemoVersion)
		      Toast.makeText(this, "Saving not enabled in Demo Version!", Toast.LENGTH_LONG).show();
		   else
		      Toast.makeText(this, "No SD card to save statistics to, please make SD card available and try again!", Toast.LENGTH_LONG).show();	
		}
		
				
	}

}
