/*
 * Shows the bird checklist stored in a local SQLite database as a filterable list, and offers
 * menus to save, restore and merge tick lists, quick lists and sighting logs as CSV files on
 * external storage. On start, onCreate compares the version on the first line of the raw checklist
 * resource with the one in the prefs table. When the table is empty or older, it loads the data
 * through a chain of background tasks: TaskReadInputFile, then TaskBuildPhotos, TaskBuildSounds
 * and TaskBuildListviewIcons, and finally TaskRestoreTickList. Filter state lives in
 * filterCriteria, statusCriteria and regionCriteria; it is written to the prefs row on pause and
 * read back on resume. Every query replaces the shared cursor c and its adapter, and many handlers
 * call requery on it afterwards. Before a reload, lifelist.csv and todaybak.csv are written so the
 * chain can put the user's ticks back afterwards.
 */
package com.BelbeNor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * The nested AsyncTasks are inner classes, so they read and write this activity's own fields (c,
 * filterList, nfilter, fullLifelistFlag) and post their results onto its views and dialogs.
 */
public class BelbeNor extends ActionBarActivity implements DialogInterface.OnClickListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; only their
     * being distinct matters.
     */
    public static final int SAVE_TODAY_LOGS = 20;
    public static final int ADVANCED_FILTER = 30;
    public static final int BIRD_DETAILS = 40;
    public static final int PREFERENCE_CLASS = 50;
    public static final int QUICK_LISTS = 60;
    /**
     * Also sizes the filterList array that TaskReadInputFile builds, and caps addToFilter, so a
     * family name beyond the 50th slot is not stored.
     */
    private static int maxf = 50; // max number of filter entries expected

    /**
     * All three come from the same helper in onCreate. Reads go through db; every insert, update,
     * delete and transaction goes through db1.
     */
    public LifeDatabase checklistdb;
    public SQLiteDatabase db;
    public SQLiteDatabase db1;

    private MyApplication appdb;

    /**
     * While TaskReadInputFile fills filterList, addToFilter treats this as the next free index and
     * the count of names collected; the ftable rebuild loops up to it.
     */
    private int nfilter;
    /**
     * dbver is the version stored in the prefs row and chkver the one in the raw resource. A
     * larger chkver triggers a reload, and chkver is written into every rebuilt prefs row.
     */
    private int dbver;
    private int chkver;

    /**
     * filterCriteria holds a family name, one of Today, Lifelist or Quicklist, or empty for no
     * filter. It is shared by the family menu and the flag filters, so choosing one replaces the
     * other.
     */
    private String filterCriteria;
    /**
     * An encoded status code matched against the chosen region's status column, or empty to show
     * everything not marked N.
     */
    private String statusCriteria;
    /**
     * A region display name (or All or empty). BirdListQuery turns it into a column name through
     * SDcard.decodeRegion, and it is also mirrored to default preferences.
     */
    private String regionCriteria;

    /**
     * Name of the last saved or loaded quick list, kept in the default preference quickListName;
     * an empty value is shown as (No Quicklist).
     */
    private String quickListName;
    
    /**
     * When true, list queries sort by alphasort instead of taxon; it is reread from preferences on
     * every resume.
     */
    private boolean alphafilterflag;

    /**
     * Set when the settings screen returns, so the next onResume reruns the list query once and
     * then clears it.
     */
    private boolean requeryFlag;
    /**
     * Makes savingTickList write every bird, with *** placeholders for unticked ones, instead of
     * only lifelist ticks. TaskRestoreTickList sets it true whenever it restores a tick, so later
     * saves write the full list too.
     */
    private boolean fullLifelistFlag;
    /**
     * Set by settings result 5; onResume then saves user data, resets the tables and reloads the
     * bird data.
     */
    private boolean reloadDBflag;
    
    /**
     * Set by settings result 6; onResume then starts TaskRestoreTodayLogs and clears it.
     */
    private boolean restoreSightingLog;

    /**
     * Family names shown by birdFamilyMenu. BuildFilterList reads them from ftable; during a load
     * TaskReadInputFile collects them through addToFilter.
     */
    private String[] filterList;

    private TextView txtStatus;
    private TextView txtQuickList;

    /**
     * Filled from and written back to the lat and long columns of the prefs row; nothing else in
     * this activity changes them.
     */
    private Double GPSLat;
    private Double GPSLong;

    private ListView lstMain;
    /**
     * The cursor behind the list. BirdListQuery and SearchFind replace it and build a new adapter,
     * and many handlers call requery on it, so a query must have run before those handlers do.
     */
    private Cursor c;
    private BirdCursorAdapter bca;

    // for search
    private Button btnAll;
    private TextView txtSearch;
    private ImageButton btnSearch;

    /**
     * Filled lazily by getListView.
     */
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        lstMain = (ListView) findViewById(R.id.lstMain);
        // txtEmpty is shown in place of the list whenever the current cursor has no rows.
        lstMain.setEmptyView(findViewById(R.id.txtEmpty));

        // With the openlogging preference on, a tap goes straight to LogSighting. Otherwise the
        // tapped position is saved in ChecklistPrefs and BirdDetails opens for a result, so
        // onActivityResult can write the tick list when it closes. The bid extra is the adapter's
        // row id for the tapped item.
        lstMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view,int position, long id) {
                final boolean openlogging = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("openlogging", false);
                if (openlogging) {
                    Intent i = new Intent(BelbeNor.this, LogSighting.class);
                    i.putExtra("bid", id);
                    i.putExtra("region", regionCriteria);
                    startActivity(i);
                } else {
                    SharedPreferences preferences = getSharedPreferences("ChecklistPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt("saveposition", position);
                    editor.commit();

                    Intent i = new Intent(BelbeNor.this, BirdDetails.class);
                    i.putExtra("bid", id);
                    i.putExtra("region", regionCriteria);

                    startActivityForResult(i, BIRD_DETAILS);
                }
            }
        });

        // The adapter is first created around c as it stands here, before any query, so the list
        // has an adapter at once; each later query swaps in both a new cursor and a new adapter.
        bca = new BirdCursorAdapter(this, c);
        lstMain.setAdapter(bca);

        // actionbar colour
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.steelblue)));
        getSupportActionBar().show();

        txtQuickList = (TextView) findViewById(R.id.txtQuicklist);
        txtSearch = (TextView) findViewById(R.id.txtSearch);
        txtStatus = (TextView) findViewById(R.id.txtStatus);
        btnAll = (Button) findViewById(R.id.btnAll);
        // btnAll also works as a restore button. SearchFind relabels it Life, Today or Quick to
        // remember which list filter was active before a search, and pressing it restores that
        // filter and resets the label to All. Any other label clears both the family and status
        // filters. Example: with filter Lifelist, searching sets the label to Life; pressing it
        // reruns BirdListQuery("Lifelist").
        btnAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnAll.getText().toString().contentEquals("Life")) {
                    btnAll.setText(" All ");
                    filterCriteria = "Lifelist";
                } else if (btnAll.getText().toString().contentEquals("Today")) {
                    btnAll.setText(" All ");
                    filterCriteria = "Today";
                } else if (btnAll.getText().toString().contentEquals("Quick")) {
                    btnAll.setText(" All ");
                    filterCriteria = "Quicklist";
                } else {
                    filterCriteria = "";
                    statusCriteria = "";
                }
                // BirdListQuery already builds a fresh cursor; the requery after it runs that same
                // query again.
                BirdListQuery(filterCriteria);
                c.requery();
            }
        });

        btnSearch = (ImageButton) findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button and the Enter key (below) run the same text search.
                SearchFind(txtSearch.getText().toString());
            }
        });

        txtSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-down of Enter is consumed; every other key returns false and keeps
                // its normal handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    SearchFind(txtSearch.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        // open database
        appdb = ((MyApplication) getApplication());
        // The helper comes from the application object, and both handles are opened here and kept
        // for the activity's whole life.
        checklistdb = appdb.getChecklistdb();
        db = checklistdb.getReadableDatabase();
        db1 = checklistdb.getWritableDatabase();

        // Both start false; onActivityResult and the lifelist menu set them later.
        requeryFlag = false;
        fullLifelistFlag = false;

        // check required SD card directories are available
        CheckFolders(true);

        // handle any settings that need setting up --------------------------
        final SharedPreferences def_prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The quick list label is set from preferences before any query, so it is already correct
        // while a first load is still running.
        this.alphafilterflag = def_prefs.getBoolean("alphafilterflag", false);
        this.quickListName = def_prefs.getString("quickListName", "");

        if (!this.quickListName.contentEquals("")) {
            txtQuickList.setText("Loaded Quicklist: " + this.quickListName);
        } else {
            txtQuickList.setText("(No Quicklist)");
        }

        // add in context sensitive long menu for listview
        registerForContextMenu(lstMain);

        // Probes for com.google.android.maps.MapActivity by reflection and stores the result as
        // mapsClass; the map menu item reads it before opening the GPS dialog.
        Boolean mapsClass = true;
        try {
            Class.forName("com.google.android.maps.MapActivity");
        } catch (Exception e1) {
            mapsClass = false;
        }
        SharedPreferences.Editor editor1 = def_prefs.edit();
        editor1.putBoolean("mapsClass", mapsClass);
        editor1.commit();

        // get spreadsheet version
        chkver = getSpreadsheetVer();

        // database version check
        dbver = getDatabaseVer();

        // is there an old version of the database
        if (dbver == 0) {
            setPrefsDB(chkver);
            new TaskReadInputFile(1).execute();
        } else { // DB exists, check if need to upgrade
            // The resource is newer than the stored data. Example: chkver 12 with dbver 11 takes
            // this branch. The lifelist and today log are written to the card first, because
            // initPrefsDB deletes all birddata and the reload chain ends by restoring
            // lifelist.csv.
            if (chkver > dbver) {
                boolean hasStorage = SDcard.hasStorage(true);
                if (hasStorage) {
                    // save todaylist and lifelist
                    SaveTickListW(2);
                    SaveTodayList();

                    initPrefsDB(chkver);
                    new TaskReadInputFile(2).execute();
                } else {
                    Toast.makeText(BelbeNor.this,
                            "Insert SDcard to allow saving of user data and update of bird data!",
                            Toast.LENGTH_LONG).show();
                    GetThePrefs();
                    BuildFilterList();
                    BirdListQuery(filterCriteria);
                }
            } else {
                // Same version: a dbloaded value other than 1 means an earlier load never reached
                // its end, so the user is offered a reload.
                if (!checkDBLoaded()) {
                    // offer to reload
                    checkReloadDB();
                } else {
                    GetThePrefs();
                    BuildFilterList();
                    BirdListQuery(filterCriteria);
                }
            }
        }
        // ---------------------------------------------------------
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware search key moves focus to the search box; repeats of a held key are passed
        // on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            txtSearch.requestFocus();
            // The keyboard is requested 200 ms after the focus request rather than at once.
            txtSearch.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(txtSearch, 0);

                }
            }, 200);

            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; only Yes calls the superclass, so the activity finishes only
        // then.
        new AlertDialog.Builder(this)
        .setTitle("Exit?")
        .setMessage("Are you sure you want to exit?")
        .setNegativeButton(android.R.string.no, null)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        BelbeNor.super.onBackPressed();
                    }
            }).create().show();
    }

    /**
     * Reads the first prefs row. Returns true only when dbloaded is exactly 1, which
     * TaskReadInputFile commits at the end of a full load; an empty table, an empty value or 0 all
     * give false.
     */
    private boolean checkDBLoaded() {
        boolean loaded = false;
        Cursor vc = db.rawQuery("SELECT * FROM prefs", null);
        if (vc.moveToNext()) {
            String temp = vc.getString(vc.getColumnIndex("dbloaded"));
            if (temp.contentEquals("1")) {
                loaded = true;
            }
        }
        vc.close();

        return loaded;
    }

    /**
     * Reload resets prefs and birddata through initPrefsDB and then runs the load with flag 2, the
     * same path as a version upgrade but without saving the lifelist first.
     */
    private void checkReloadDB() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                "The bird database does not appear to have been fully loaded. Would you like to reload? (Please do not interrupt)")
                .setTitle("Reload bird data")
                .setCancelable(false)
                .setPositiveButton("Reload",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                initPrefsDB(chkver);
                                new TaskReadInputFile(2).execute();
                            }
                        })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // The list shows what was loaded.
                                GetThePrefs();
                                BuildFilterList();
                                BirdListQuery(filterCriteria);
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // check needed SD card directories exist - if not create
    private void CheckFolders(boolean verbose) {
        // Runs until the dircreated flag in ChecklistPrefs is true. After one pass on a writable
        // card the folders are not checked again, even on later calls.
        final SharedPreferences settingsPrefs = getSharedPreferences(
                "ChecklistPrefs", MODE_PRIVATE);
        final boolean dirc = settingsPrefs.getBoolean("dircreated",
                false);

        if (!dirc) {
            boolean hasStorage = SDcard.hasStorage(true);
            if (hasStorage == true) {
                try {
                    File root = Environment.getExternalStorageDirectory();
                    if (root.canWrite()) {
                        File tstDir;
                        // Each folder is created only if it is missing; the mkdir and
                        // createNewFile results are not checked.
                        tstDir = new File(root + "/AUSBirdingChecklist/");
                        if (!tstDir.exists()) {
                            tstDir.mkdir();
                        }
                        // photos and sounds each get an empty .nomedia file when first created,
                        // which marks the folder for the Android media scanner to skip.
                        tstDir = new File(root + "/AUSBirdingChecklist/photos");
                        if (!tstDir.exists()) {
                            tstDir.mkdir();
                            tstDir = new File(root + "/AUSBirdingChecklist/photos/.nomedia");
                            tstDir.createNewFile();
                        }
                        tstDir = new File(root + "/AUSBirdingChecklist/sounds");
                        if (!tstDir.exists()) {
                            tstDir.mkdir();
                            tstDir = new File(root + "/AUSBirdingChecklist/sounds/.nomedia");
                            tstDir.createNewFile();
                        }
                        tstDir = new File(root + "/AUSBirdingChecklist/todaylists/");
                        if (!tstDir.exists()) {
                            tstDir.mkdir();
                        }
                        tstDir = new File(root + "/AUSBirdingChecklist/ebird/");
                        if (!tstDir.exists()) {
                            tstDir.mkdir();
                        }
                        tstDir = new File(root + "/AUSBirdingChecklist/rangemaps/");
                        if (!tstDir.exists()) {
                            tstDir.mkdir();
                        }
                        tstDir = new File(root + "/AUSBirdingChecklist/languages/");
                        if (!tstDir.exists()) {
                            tstDir.mkdir();
                        }
                        tstDir = new File(root + "/AUSBirdingChecklist/descriptions/");
                        if (!tstDir.exists()) {
                            tstDir.mkdir();
                        }
                        tstDir = new File(root + "/AUSBirdingChecklist/quicklists/");
                        if (!tstDir.exists()) {
                            tstDir.mkdir();
                        }
                        // set no create directories
                        SharedPreferences.Editor editor = getSharedPreferences(
                                "ChecklistPrefs", MODE_PRIVATE).edit();
                        editor.putBoolean("dircreated", true);
                        editor.commit();
                    }
                } catch (Exception e) {
                    // Any file error is only logged, and the flag stays unset.
                    Log.d("CheckFolders", e.toString());
                }
            } else {
                // Quiet calls from onResume do not repeat the warning on every resume.
                if (verbose) {
                    Toast.makeText(BelbeNor.this,
                            "Warning - no sdcard!", Toast.LENGTH_SHORT).show();
                }
            }
        } // dirc
    }

    // LONG CLICK ListView --------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // The long-press menu comes from R.menu.list_context_menu; onContextItemSelected below
        // handles its items.
        inflater.inflate(R.menu.list_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retValue = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int menu_item_id = item.getItemId();
        // Same steps as the tap path: save the position, then open BirdDetails for a result.
        if (menu_item_id == R.id.lstmnuView) {
            SharedPreferences preferences = getSharedPreferences("ChecklistPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("saveposition", info.position);
            editor.commit();

            // same as the tap listener
            Intent i = new Intent(BelbeNor.this, BirdDetails.class);
            i.putExtra("bid", info.id);
            i.putExtra("region", regionCriteria);
            startActivityForResult(i, BIRD_DETAILS);
        } else if (menu_item_id == R.id.lstmnuLog) {
            Intent i = new Intent(BelbeNor.this, LogSighting.class);
            i.putExtra("bid", info.id);
            i.putExtra("region", regionCriteria);
            startActivity(i);
        } else if (menu_item_id == R.id.lstmnuStatus) {
            birdStatusMenu();
        } else if (menu_item_id == R.id.lstmnuRegion) {
            birdRegionMenu();
        } else if (menu_item_id == R.id.lstmnuFilter) {
            birdFamilyMenu();
        } else if (menu_item_id == R.id.lstmnuViewLog) {
            viewTodayLogs();
        } else {
            // Any other item is left to the superclass, which sets the returned flag.
            retValue = super.onContextItemSelected(item);
        }
        return retValue;
    }

    // END OF LONG CLICK MENU -------------------------------

    // BUILD MENU -------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;

        int menu_item_id = item.getItemId();
        if (menu_item_id == R.id.mnuHelp) {
            HelpDialog helpDialog = new HelpDialog(this);
            helpDialog.show();
        } else if (menu_item_id == R.id.mnuScan) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(
                    "This will scan the photos and sounds folders for media files and may take a while.  Do you want to proceed?")
                    .setTitle("Scan files")
                    .setCancelable(false)
                    .setPositiveButton("Scan",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // Flag 3 marks a manual scan, so the media chain stops after
                                    // building the icons and does not restore the lifelist.
                                    new TaskBuildPhotos(3).execute();
                                }
                            })
                    .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (menu_item_id == R.id.mnuFilter01) {
            // Clears all three filters. Only regionCriteria is mirrored to default preferences
            // here; the others reach the prefs row in onPause.
            filterCriteria = "";
            statusCriteria = "";
            regionCriteria = "";

            SharedPreferences def_prefs = PreferenceManager
                    .getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor editor = def_prefs.edit();
            // store in prefs
            editor.putString("regionCriteria", regionCriteria);
            editor.commit();

            btnAll.setText(" All ");
            BirdListQuery(filterCriteria);
            c.requery();
        } else if (menu_item_id == R.id.mnuFilter17) {
            // Today and Lifelist replace any family filter because both share filterCriteria.
            filterCriteria = "Today";
            BirdListQuery(filterCriteria);
            c.requery();
        } else if (menu_item_id == R.id.mnuFilter18) {
            filterCriteria = "Lifelist";
            BirdListQuery(filterCriteria);
            c.requery();
        } else if (menu_item_id == R.id.mnuFilter19) {
            birdStatusMenu();
        } else if (menu_item_id == R.id.mnuFilter21) {
            birdRegionMenu();
        } else if (menu_item_id == R.id.mnuFilter22) {
            birdFamilyMenu();
        } else if (menu_item_id == R.id.mnuFilter23) {
            // Constants.DemoVersion blocks the quick list filter with a toast.
            if (!Constants.DemoVersion) {
                filterCriteria = "Quicklist";
                BirdListQuery(filterCriteria);
                c.requery();
            } else {
                Toast.makeText(BelbeNor.this, "Quicklist not available in demo version!",
                                Toast.LENGTH_SHORT).show();
            }
        } else if (menu_item_id == R.id.mnuFilter20) {
            // Advanced filter returns through onActivityResult, which reruns the query.
            Intent i = new Intent(BelbeNor.this, AdvFilter.class);
            startActivityForResult(i, ADVANCED_FILTER);
        } else if (menu_item_id == R.id.mnuSettings) {
            Intent i = new Intent(BelbeNor.this, SetPreference.class);
            // Settings return through onActivityResult, which can request a requery, a data reload
            // or a sighting-log restore.
            startActivityForResult(i, PREFERENCE_CLASS);
        } else if (menu_item_id == R.id.mnuStats) {
            Intent i = new Intent(BelbeNor.this, Stats.class);
            i.putExtra("region", regionCriteria);
            startActivity(i);
        } else if (menu_item_id == R.id.mnuLifeTicks) {
            tickLists();
        } else if (menu_item_id == R.id.mnuQuickList) {
            if (!Constants.DemoVersion) {
                quickList();
            } else {
                Toast.makeText(BelbeNor.this, "Quicklist not available in demo version!",
                                Toast.LENGTH_SHORT).show();
            }
        } else if (menu_item_id == R.id.mnuTodayTicks) {
            todayLists();
        } else if (menu_item_id == R.id.mnuMapLocation) {
            if (!Constants.DemoVersion) {
                // Defaults to true if the preference has not been written yet.
                boolean mapsClass = PreferenceManager
                        .getDefaultSharedPreferences(getBaseContext())
                        .getBoolean("mapsClass", true);
                if (mapsClass) {
                    showGPSDialog();
                } else {
                    Toast.makeText(BelbeNor.this, "Google Maps not available!", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(BelbeNor.this, "Not available in demo version!", Toast.LENGTH_SHORT).show();
            }
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;

    }

    /**
     * Fills the six coordinate fields from ChecklistPrefs, with -33 and 151 as the degree
     * defaults. On OK the entries are converted by whichever format box is checked, and they are
     * saved and the map opened only if every conversion succeeded.
     */
    protected void showGPSDialog() {
        final MapGPSDialog mapdialog = new MapGPSDialog(this);

        final EditText txtlatdd = (EditText) mapdialog.findViewById(R.id.mapgplatdd);
        final EditText txtlatmm = (EditText) mapdialog.findViewById(R.id.mapgplatmm);
        final EditText txtlatss = (EditText) mapdialog.findViewById(R.id.mapgplatss);

        final EditText txtlongdd = (EditText) mapdialog.findViewById(R.id.mapgplongdd);
        final EditText txtlongmm = (EditText) mapdialog.findViewById(R.id.mapgplongmm);
        final EditText txtlongss = (EditText) mapdialog.findViewById(R.id.mapgplongss);

        // get the previous values
        final SharedPreferences settingsPrefs = this.getSharedPreferences("ChecklistPrefs", MODE_PRIVATE); 
        final String latdd = settingsPrefs.getString("savelatdd", "-33");
        final String latmm = settingsPrefs.getString("savelatmm", "");
        final String latss = settingsPrefs.getString("savelatss", "");
        final String longdd = settingsPrefs.getString("savelongdd", "151");
        final String longmm = settingsPrefs.getString("savelongmm", "");
        final String longss = settingsPrefs.getString("savelongss", "");

        txtlatdd.setText(latdd);
        txtlatmm.setText(latmm);
        txtlatss.setText(latss);
        txtlongdd.setText(longdd);
        txtlongmm.setText(longmm);
        txtlongss.setText(longss);

        final Button btnMapgp = (Button) mapdialog.findViewById(R.id.btnMapgp);
        btnMapgp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The boxes are read in order DD, MM, SS, so if several are checked the first one
                // wins.
                CheckBox chkDD = (CheckBox) mapdialog.findViewById(R.id.maptickdd);
                CheckBox chkMM = (CheckBox) mapdialog.findViewById(R.id.maptickmm);
                CheckBox chkSS = (CheckBox) mapdialog.findViewById(R.id.maptickss);

                // If no box is checked both stay 0.0 with no error, and the map opens at 0,0.
                Double slong = 0.0;
                Double slat = 0.0;
                String s;
                boolean badEntry = false;

                // Decimal degrees: each degree field is parsed on its own, e.g. "-33.87".
                if (chkDD.isChecked()) {
                    s = txtlongdd.getText().toString();
                    try {
                        slong = Double.valueOf(s);
                    } catch (Exception e) {
                        badEntry = true;
                    }
                    s = txtlatdd.getText().toString();
                    try {
                        slat = Double.valueOf(s);
                    } catch (Exception e) {
                        badEntry = true;
                    }
                } else if (chkMM.isChecked()) {
                    // Degrees and decimal minutes are joined as D:M for Location.convert. Example:
                    // 151 and 12.5 give "151:12.5", which converts to about 151.2083.
                    s = txtlongdd.getText().toString() + ":"
                            + txtlongmm.getText().toString();
                    try {
                        slong = Location.convert(s);
                    } catch (Exception e) {
                        badEntry = true;
                    }
                    s = txtlatdd.getText().toString() + ":"
                            + txtlatmm.getText().toString();
                    try {
                        slat = Location.convert(s);
                    } catch (Exception e) {
                        badEntry = true;
                    }
                } else if (chkSS.isChecked()) {
                    // Degrees, minutes and seconds are joined as D:M:S. Example: -33, 52 and 0
                    // give "-33:52:0", which converts to about -33.8667.
                    s = txtlongdd.getText().toString() + ":"
                            + txtlongmm.getText().toString() + ":"
                            + txtlongss.getText().toString();
                    try {
                        slong = Location.convert(s);
                    } catch (Exception e) {
                        badEntry = true;
                    }
                    s = txtlatdd.getText().toString() + ":"
                            + txtlatmm.getText().toString() + ":"
                            + txtlatss.getText().toString();
                    try {
                        slat = Location.convert(s);
                    } catch (Exception e) {
                        badEntry = true;
                    }
                }

                // A failed conversion of either axis keeps the dialog open so the entry can be
                // corrected.
                if (badEntry) {
                    Toast.makeText(BelbeNor.this,
                            "GPS co-ordinates invalid format!",Toast.LENGTH_LONG).show();
                } else {
                    // copy to prefs
                    SharedPreferences preferences = getSharedPreferences("ChecklistPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("savelatdd", txtlatdd.getText().toString());
                    editor.putString("savelatmm", txtlatmm.getText().toString());
                    editor.putString("savelatss", txtlatss.getText().toString());
                    editor.putString("savelongdd", txtlongdd.getText().toString());
                    editor.putString("savelongmm", txtlongmm.getText().toString());
                    editor.putString("savelongss", txtlongss.getText().toString());
                    editor.commit();

                    // The converted decimal values go to myMapView as gpslong and gpslat extras.
                    Intent i = new Intent(BelbeNor.this, myMapView.class);
                    i.putExtra("gpslong", slong);
                    i.putExtra("gpslat", slat);
                    startActivity(i);

                    mapdialog.dismiss();
                }
            }
        });

        final Button btnMapcancel = (Button) mapdialog.findViewById(R.id.btnMapcancel);
        btnMapcancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapdialog.dismiss();
            }
        });

        mapdialog.show();
    }

    /**
     * Items come straight from filterList. Picking ALL maps to an empty filter, meaning every
     * family; any other pick replaces a Today, Lifelist or Quicklist filter.
     */
    protected void birdFamilyMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select bird family");
        builder.setItems(filterList,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int litem) {
                        filterCriteria = filterList[litem];
                        if (filterCriteria.contentEquals("ALL")) filterCriteria = "";
                        BirdListQuery(filterCriteria);
                        c.requery();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The chosen label is turned into a status code by SDcard.encodeStatus and stored as
     * statusCriteria; the family filter is kept.
     */
    protected void birdStatusMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Set status");
        final String[] statusitems = { "All", "Extinct", "Vagrant", "Rare",
                "Uncommon", "Common", "Introduced" };
        builder.setItems(statusitems,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int litem) {
                        statusCriteria = SDcard.encodeStatus(statusitems[litem]);
                        BirdListQuery(filterCriteria);
                        c.requery();
                    }
                }).show();
    }

    /**
     * regionCriteria keeps the display name picked here and is mirrored to default preferences
     * before the list is queried again.
     */
    protected void birdRegionMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select region");
        final String[] regionitems = { "All", "Western Australia",
                "Northern Territory", "South Australia", "Victoria",
                "New South Wales", "Queensland", "Tasmania",
                "Macquarie Is", "Christmas Is", "Norfolk Is", "Lord Howe" };
        builder.setItems(regionitems,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int litem) {
                        regionCriteria = regionitems[litem];

                        SharedPreferences def_prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        SharedPreferences.Editor editor = def_prefs.edit();
                        // store in prefs
                        editor.putString("regionCriteria", regionCriteria);
                        editor.commit();

                        BirdListQuery(filterCriteria);
                        c.requery();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both save items write lifelist.csv and then todaybak.csv. The full variant sets
     * fullLifelistFlag first so every bird is written, while the plain one clears it.
     */
    protected void tickLists() {
        final CharSequence[] items = { "Save Lifelist",
                "Save Lifelist (all birds)", "Restore Lifelist",
                "Merge Lifelist", "Clear Lifelist" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Lifelist options");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int litem) {
                switch (litem) {
                case 0:
                    fullLifelistFlag = false;
                    SaveTickListW(1);
                    SaveTodayList();
                    break;
                case 1:
                    fullLifelistFlag = true;
                    SaveTickListW(1);
                    SaveTodayList();
                    break;
                case 2:
                    RestoreTickList();
                    break;
                case 3:
                    MergeTickList();
                    break;
                case 4:
                    ClearTickList();
                    break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both save items ask for a file name first; flag 0 saves the quick-ticked birds and flag 1
     * the today-ticked birds.
     */
    protected void quickList() {
        final CharSequence[] items = { "Save Quick list",
                "Create from Todaylist", "Restore Quick list",
                "Clear Quick list" };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Quick list options");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int litem) {
                switch (litem) {
                case 0:
                    SaveQuickDialog(0); // save quicklist
                    break;
                case 1:
                    SaveQuickDialog(1); // save from todaylist
                    break;
                case 2:
                    ViewQuickLists();
                    break;
                case 3:
                    ClearQuickList();
                    break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void ViewQuickLists() {
        Intent i = new Intent(BelbeNor.this,
                ViewQuicklists.class);
        // ViewQuicklists returns through onActivityResult; result 1 means a list was loaded and
        // its name should be shown.
        startActivityForResult(i, QUICK_LISTS);
    }

    protected void todayLists() {
        final CharSequence[] items = { "Save current log", "View saved logs" };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sighting log options");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int litem) {
                switch (litem) {
                case 0:
                    saveTodayLogs(); // save currenttodaylist
                    break;
                case 1:
                    viewTodayLogs(); // view saved todaylists
                    break;
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void viewTodayLogs() {
        Intent i = new Intent(BelbeNor.this, ViewLogs.class);
        startActivity(i);
    }

    /**
     * SaveLogs returns through onActivityResult, which requeries to refresh the today log flags.
     */
    protected void saveTodayLogs() {
        Intent i = new Intent(BelbeNor.this, SaveLogs.class);
        startActivityForResult(i, SAVE_TODAY_LOGS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

        // Always requeries on the next resume. Result 5 requests a full data reload and 6 a
        // sighting-log restore; both run in onResume, which follows this call.
        case PREFERENCE_CLASS:
            requeryFlag = true;
            if (resultCode == 5) {
                reloadDBflag = true;
            } else {
            	if (resultCode == 6) restoreSightingLog = true;
            }
            break;

        case ADVANCED_FILTER:
            // throw re-query on main listview
            BirdListQuery(filterCriteria);
            break;

        case BIRD_DETAILS: 
            // save tick list to SD card
            new SaveTickList(2).execute();
            break;

        case SAVE_TODAY_LOGS: // requery to update today log
            c.requery();
            break;

        case QUICK_LISTS:
            if (resultCode == RESULT_FIRST_USER) {
                // get quicklistname and display it
                final SharedPreferences def_prefs = PreferenceManager
                        .getDefaultSharedPreferences(getBaseContext());
                // The name is reread from preferences because the quick list screen stores it
                // there.
                this.quickListName = def_prefs.getString("quickListName", "");
                txtQuickList.setText("Loaded Quicklist: " + quickListName);
            }
            break;
        default:
            break;
        }
    }

    // END OF BUILD MENU -----------------------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        // GetThePrefs runs before any requery, so the filter values saved in onPause or changed by
        // other screens are used.
        super.onResume();

        CheckFolders(false);
        final SharedPreferences def_prefs = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        this.alphafilterflag = def_prefs.getBoolean("alphafilterflag", false);

        GetThePrefs();

        // The flag is cleared after one use, so later resumes do not query again unless settings
        // are reopened.
        if (requeryFlag) {
            BirdListQuery(filterCriteria);
            requeryFlag = false;
        }

        if (txtSearch.isSelected()) {
            txtSearch.setSelected(false);
        }

        // Hides the soft keyboard that the search box may have left open.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(), 0);
        // ----------------------------------

        if (reloadDBflag) {
            SaveTickListW(2);
            SaveTodayList();

            initPrefsDB(chkver);
            new TaskReadInputFile(2).execute();
            reloadDBflag = false;
        }
        
        if (restoreSightingLog) {
        	// Replaces the current log with todaybak.csv in the background; the flag is cleared at
        	// once so it runs only once.
        	new TaskRestoreTodayLogs().execute();
        	restoreSightingLog = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Filter state is written to prefs on every pause, so GetThePrefs can restore it in
        // onResume or the next onCreate.
        SaveThePrefs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // save tick list to SD card
        SaveTickListW(2);
        SaveTodayList();
    }

    /**
     * Looks up the version of the prefs row and updates the row with that version. With no row it
     * targets version 1, and the update then matches no row.
     */
    private void SaveThePrefs() {
        int csvVer;
        final String sql = "SELECT * FROM prefs";
        Cursor vc1 = db.rawQuery(sql, null);
        if (vc1.moveToNext()) {
            csvVer = vc1.getInt(vc1.getColumnIndex("version"));
        } else {
            csvVer = 1;
        }
        vc1.close();

        ContentValues values = new ContentValues();
        values.put("filter", this.filterCriteria);
        values.put("region", this.regionCriteria);
        values.put("statusinc", this.statusCriteria);
        values.put("long", this.GPSLong);
        values.put("lat", this.GPSLat);
        // The version in the where clause ties the update to the single prefs row.
        db1.update("prefs", values, "version=" + csvVer, null);
    }

    /**
     * Copies the first prefs row into the filter fields and the GPS pair; with no row they keep
     * their current values. regionCriteria is then mirrored to the default preference
     * regionCriteria.
     */
    private void GetThePrefs() {
        final String sql = "SELECT * FROM prefs";
        Cursor vercursor = db.rawQuery(sql, null);
        if (vercursor.moveToNext()) {
            this.filterCriteria = vercursor.getString(vercursor.getColumnIndex("filter"));
            this.regionCriteria = vercursor.getString(vercursor.getColumnIndex("region"));
            this.statusCriteria = vercursor.getString(vercursor.getColumnIndex("statusinc"));
            this.GPSLong = vercursor.getDouble(vercursor.getColumnIndex("long"));
            this.GPSLat = vercursor.getDouble(vercursor.getColumnIndex("lat"));
        }
        vercursor.close();

        // sync regionCriteria to preferences
        final SharedPreferences def_prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = def_prefs.edit();
        editor.putString("regionCriteria", this.regionCriteria);
        editor.commit();
    }

    /**
     * Rebuilds filterList from ftable, sorted by fitem and sized exactly to the row count. The ALL
     * entry that TaskReadInputFile adds is one of those rows.
     */
    private void BuildFilterList() {
        // build the filter list from database
        String sql = "SELECT * FROM ftable ORDER BY fitem ASC";
        Cursor vercursor = db.rawQuery(sql, null);
        int k = 0;
        filterList = new String[vercursor.getCount()];
        while (vercursor.moveToNext()) {
            filterList[k] = vercursor.getString(vercursor.getColumnIndex("fitem"));
            k++;
        }
        nfilter = k - 1;
        vercursor.close();
    }

    /**
     * Builds the main list query. P1 to P5 are LIKE patterns for filter, todaytick, lifetick,
     * species and quicktick; % or _ leave a column open (_ matches any one-character flag). A
     * chosen filter puts a literal in one slot. Example: filter Today sets P2 to Y, so only rows
     * whose todaytick is Y pass; a family name goes into P1 and must match the filter column.
     */
    private void BirdListQuery(String filter) {
        String P1 = "%";
        String P2 = "_";
        String P3 = "_";
        String P4 = "%";
        String P5 = "_";
        String exclude = "";

        final String sql = "SELECT * FROM prefs";
        Cursor vc = db.rawQuery(sql, null);
        // The region name is turned into a column name that is placed straight into the SQL text,
        // as are the status letters below; only P1 to P5 are bound as arguments.
        String temprc = SDcard.decodeRegion(regionCriteria);
        
        if (vc.moveToNext()) {
            // A non-empty species column in prefs limits the list to rows whose species is S.
            final String temp3 = vc.getString(vc.getColumnIndex("species"));
            if (!temp3.contentEquals("")) {
                P4 = "S";
            }
            // Each letter in the prefs status column adds an exclusion on the region's status
            // column. Example: status "EV" adds two clauses, != "E" and != "V".
            final String temp = vc.getString(vc.getColumnIndex("status"));
            // build filter for what to exclude
            if (temp.contains("E"))
                exclude += " AND " + temprc + " !=\"E\"";
            if (temp.contains("V"))
                exclude += " AND " + temprc + " !=\"V\"";
            if (temp.contains("R"))
                exclude += " AND " + temprc + " !=\"R\"";
            if (temp.contains("C"))
                exclude += " AND " + temprc + " !=\"C\"";
            if (temp.contains("U"))
                exclude += " AND " + temprc + " !=\"U\"";
            if (temp.contains("I"))
                exclude += " AND " + temprc + " !=\"I\"";
        }
        vc.close();

        // no status chosen: everything not marked "N"
        String selector;
        // Example: statusCriteria C gives the selector =\"C\", so the include clause reads AND
        // <region column> =\"C\".
        if (statusCriteria.contentEquals("")) {
            selector = " !=\"N\"";
        } else {
            selector = " =\"" + statusCriteria + "\"";
        }
        
        // build the include selector 
        String include = " AND " + temprc + selector;

        String sortDetails;
        // alphasort and taxon are columns loaded from the raw checklist.
        if (alphafilterflag) {
            sortDetails = " alphasort ASC";
        } else {
            sortDetails = " taxon ASC";
        }

        // build the query
        if (filter.contentEquals("Today") ) {
            P2 = "Y";
        } else if (filter.contentEquals("Lifelist") ) {
            P3 = "Y";
        } else if (filter.contentEquals("Quicklist") ) {
            P5 = "Y";
        } else if (!filter.contentEquals("") ) {
            P1 = filter;
        }

        // The cursor it replaces is released.
        if (c != null) { stopManagingCursor(c); c.close(); }
        c = db.rawQuery("SELECT * FROM birddata WHERE filter LIKE ? AND todaytick LIKE ? AND lifetick LIKE ? AND species LIKE ? AND quicktick LIKE ? "
                        + include + exclude + " ORDER BY " + sortDetails,
                new String[] { P1, P2, P3, P4, P5 });

        // The activity manages each new cursor, so it is deactivated and requeried along with the
        // activity.
        startManagingCursor(c);
        bca = new BirdCursorAdapter(this, c);
        lstMain.setAdapter(bca);
        // The search box is cleared because the list now reflects the filter rather than a search.
        txtSearch.setText("");

        // Status label. Example: region Victoria and a decoded status text S gives " (Victoria -
        // S)"; with no region (or All) only " (S)"; with neither the label is empty.
        String temp = "";
        String temp2 = SDcard.decodeStatus(statusCriteria);
        if ((!regionCriteria.contentEquals("")) & (!regionCriteria.contentEquals("All"))) {
            temp = " (" + regionCriteria;
            if (!temp2.contentEquals("")) {
                temp += " - " + temp2 + ")";
            } else {
                temp += ")";
            }
        } else if (!temp2.contentEquals("")) {
            temp = " (" + temp2 + ")";
        }

        txtStatus.setText(temp);

        // The quick list label reads "active" only while the Quicklist filter is applied.
        if (filter.contentEquals("Quicklist") ) {
            if (!quickListName.contentEquals("")) {
                txtQuickList.setText("Quicklist active: " + quickListName);
            } else {
                txtQuickList.setText("(No Quicklist)");
            }
        } else {
            if (!quickListName.contentEquals("")) {
                txtQuickList.setText("Loaded Quicklist: " + quickListName);
            } else {
                txtQuickList.setText("(No Quicklist)");
            }
        }
    }

    /**
     * Matches the text anywhere in the cname, lname or altname columns, keeping the region, status
     * and species restrictions but ignoring filterCriteria. Instead, the active list filter is
     * remembered on btnAll so it can be restored.
     */
    private void SearchFind(String filter) {
        String P4 = "%";
        String include;
        String exclude = "";

        // build the filter
        final String argcrit = "%" + filter + "%";

        String sortDetails;
        if (alphafilterflag) {
            sortDetails = " alphasort ASC";
        } else {
            sortDetails = " taxon ASC";
        }

        // A family filter leaves the button label unchanged, so after a search the button just
        // clears filters.
        if (filterCriteria.contentEquals("Lifelist")) {
            btnAll.setText("Life");
        } else if (filterCriteria.contentEquals("Today")) {
            btnAll.setText("Today");
        } else if (filterCriteria.contentEquals("Quicklist")) {
            btnAll.setText("Quick");
        }

        // The "active" wording is dropped because the quick list filter no longer applies to
        // search results.
        if (!quickListName.contentEquals("")) {
            txtQuickList.setText("Loaded Quicklist: " + quickListName);
        } else {
            txtQuickList.setText("(No Quicklist)");
        }

        String sql = "SELECT * FROM prefs";
        Cursor vc = db.rawQuery(sql, null);
        String temprc = SDcard.decodeRegion(regionCriteria);
        
        // Same prefs-based species and status exclusions as BirdListQuery, so search results obey
        // the same restrictions.
        if (vc.moveToNext()) {
            final String temp3 = vc.getString(vc.getColumnIndex("species"));
            if (!temp3.contentEquals("")) {
                P4 = "S";
            }

            String temp = vc.getString(vc.getColumnIndex("status"));
            // build filter for what to exclude
            if (temp.contains("E"))
                exclude += " AND " + temprc + " !=\"E\"";
            if (temp.contains("V"))
                exclude += " AND " + temprc + " !=\"V\"";
            if (temp.contains("R"))
                exclude += " AND " + temprc + " !=\"R\"";
            if (temp.contains("C"))
                exclude += " AND " + temprc + " !=\"C\"";
            if (temp.contains("U"))
                exclude += " AND " + temprc + " !=\"U\"";
            if (temp.contains("I"))
                exclude += " AND " + temprc + " !=\"I\"";

        }
        vc.close();

        // no status chosen: everything not marked "N"
        String selector;
        if (statusCriteria.contentEquals("")) {
            selector = " !=\"N\"";
        } else {
            selector = " =\"" + statusCriteria + "\"";
        }
        
        // build the include selector 
        include = " AND " + temprc + selector;
        
        // build the query
        if (c != null) { stopManagingCursor(c); c.close(); }
        c = db.rawQuery("SELECT * FROM birddata WHERE (cname LIKE ? OR lname LIKE ? OR altname LIKE ?) AND species LIKE ? "
                        + include + exclude + " ORDER BY " + sortDetails,
                new String[] { argcrit, argcrit, argcrit, P4 });

        startManagingCursor(c);
        bca = new BirdCursorAdapter(this, c);
        lstMain.setAdapter(bca);

        String temp;
        // Unlike BirdListQuery, the label here starts with the app's short name, chosen by
        // Constants.DemoVersion.
        if (!Constants.DemoVersion) {
            temp = getResources().getString(R.string.app_short_name);
        } else {
            temp = getResources().getString(R.string.app_short_name_demo);
        }

        String temp2 = SDcard.decodeStatus(statusCriteria);
        if ((!regionCriteria.contentEquals("")) & (!regionCriteria.contentEquals("All"))) {
            temp += " (" + regionCriteria;
            if (!temp2.contentEquals("")) {
                temp += " - " + temp2 + ")";
            } else {
                temp += ")";
            }
        } else if (!temp2.contentEquals("")) {
            temp += " (" + temp2 + ")";
        }

        txtStatus.setText(temp);
    }

    /**
     * Sets todaytick to Y for every bird whose ref appears in logdata. It runs after a reload,
     * because the fresh birddata rows all start with todaytick N while initPrefsDB leaves logdata
     * alone.
     */
    private void RestoreTodayTicks() {
        ContentValues cv;
        Cursor vc = db.rawQuery("SELECT * FROM logdata", null);
        while (vc.moveToNext()) {
            final String zref = vc.getString(vc.getColumnIndex("ref"));
            cv = new ContentValues();
            cv.put("todaytick", "Y");
            db1.update("birddata", cv, "ref=?", new String[] { zref });
        }
        vc.close();

    }

    /**
     * The first comma-separated token of the resource's first line is the version. Any read or
     * parse failure, including an empty resource, is logged and leaves 0, and the stream is closed
     * in every case.
     */
    private int getSpreadsheetVer() {
        int chkVer = 0;

        InputStream is = getResources().openRawResource(R.raw.auschecklist);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        try {
            String line = reader.readLine();
            StringTokenizer st = new StringTokenizer(line, ",");
            String temp = st.nextToken();
            chkVer = Integer.valueOf(temp);
        } catch (Exception e) {
            Log.d("Exception in getSpreadsheetVer", e.toString());
        } finally {
            try {
                is.close();
            } catch (IOException e1) {
                Log.d("Exception closing getSpreadsheetVer", e1.toString());
            }
        }
        return chkVer;
    }

    /**
     * Reads the version column of the first prefs row; with no row the result stays 0, which
     * onCreate treats as a fresh database.
     */
    private int getDatabaseVer() {
        Integer dbVer = 0;
        final String sql = "SELECT VERSION FROM prefs";
        Cursor vc = db.rawQuery(sql, null);

        if (vc.moveToNext()) {
            final String temp = vc.getString(vc.getColumnIndex("version"));
            dbVer = Integer.valueOf(temp);
            if (dbVer == null)
                dbVer = 0;
        }
        vc.close();
        return dbVer;
    }

    // init version in preferences DB
    private void setPrefsDB(int chkVer) {
        ContentValues values;
        values = new ContentValues();
        values.put("version", chkVer);
        values.put("dbloaded", "");
        values.put("filter", "");
        values.put("region", "");
        values.put("statusinc", "");
        values.put("species", "");
        values.put("status", "");
        values.put("language", "");
        values.put("province", "");
        values.put("country", "");
        values.put("long", "(GPS not set)");
        values.put("lat", 0);
        values.put("loc", "");
        values.put("accuracy", 0);
        values.put("tick1name", "user 1");
        values.put("tick2name", "user 2");
        values.put("today", "");

        try {
            db1.insertOrThrow("prefs", null, values);
        } catch (Exception e) {
            Log.d("setPrefsDB", e.toString());
        }

    }

    // clear and re-init version in preferences DB
    private void initPrefsDB(int chkVer) {
        // delete all records since we re-load them
        db1.execSQL("DELETE FROM prefs");
        db1.execSQL("DELETE FROM birddata");

        ContentValues values;
        values = new ContentValues();

        // The values match setPrefsDB, so a reload starts from the same defaults as a fresh
        // install, including cleared filters.
        values.put("version", chkVer);
        values.put("dbloaded", "");
        values.put("filter", "");
        values.put("region", "");
        values.put("statusinc", "");
        values.put("species", "");
        values.put("status", "");
        values.put("language", "");
        values.put("province", "");
        values.put("country", "");
        values.put("long", "(GPS not set)");
        values.put("lat", 0);
        values.put("loc", "");
        values.put("accuracy", 0);
        values.put("tick1name", "user 1");
        values.put("tick2name", "user 2");
        values.put("today", "");

        try {
            db1.insertOrThrow("prefs", null, values);
        } catch (Exception e) {
            Log.d("Version database update ", e.toString());
        }
    }

    /**
     * Appends a family name if it is not already among the first nfilter entries; once nfilter
     * reaches maxf, new names are not stored. Example: with A and B stored and nfilter 2, adding B
     * changes nothing, while adding C puts it at index 2 and makes nfilter 3.
     */
    private void addToFilter(String temp) {
        boolean found = false;
        Integer k = 0;
        while ((k < nfilter) && (k < maxf) && !found) {
            if (temp.contentEquals(filterList[k])) {
                found = true;
            }
            k++;
        }

        if (!found) {
            if (nfilter < maxf) {
                filterList[nfilter] = temp;
                nfilter++;
            }
        }

    }

    /**
     * Synchronous wrapper around savingTickList: flag 1 shows the result as a toast, flag 2 stays
     * silent.
     */
    private void SaveTickListW(final int CallFlag) {
        String resp = savingTickList();
        if (CallFlag == 1) {
            Toast.makeText(this, resp, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes lifelist.csv and returns a message for the caller to show. The header's first field
     * is the lifelist tick count, which TaskRestoreTickList reads to size its progress bar. Rows
     * follow in taxon order, and three summary lines starting with - close the file. When the
     * query finds no rows, nothing is written and an empty string is returned.
     */
    private String savingTickList() {
        int n = 0;
        String resp = "";
        boolean hasStorage = SDcard.hasStorage(true);
        if (hasStorage) {
            Cursor vcs = null;
            if (fullLifelistFlag) {
                vcs = db.rawQuery("SELECT * FROM birddata ORDER BY taxon ASC", null);
            } else {
                vcs = db.rawQuery("SELECT * FROM birddata WHERE lifetick=? ORDER BY taxon ASC", new String[] { "Y" });
            }
            // moveToNext both tests for rows and positions the cursor on the first one, which the
            // write loop below relies on.
            if (vcs.moveToNext()) {
                try {
                    File root = Environment.getExternalStorageDirectory();
                    if (root.canWrite()) {
                        File chkfile = new File(root + "/AUSBirdingChecklist/","lifelist.csv");
                        // The previous save is kept as lifelist.bak before the new file is
                        // written.
                        if (chkfile.exists()) {
                            File bakfile = new File(root + "/AUSBirdingChecklist/","lifelist.bak");
                            chkfile.renameTo(bakfile);
                        }

                        FileWriter chkwriter = new FileWriter(chkfile);
                        BufferedWriter out = new BufferedWriter(chkwriter);
                        char ch;
                        String outline;

                        // determine the number of ticks
                        int nticks = 0;
                        // The count is always of lifelist ticks, even when the full bird list is
                        // written.
                        nticks = getLifetickCount();

                        String User1 = "user1";
                        String User2 = "user2";
                        final SharedPreferences def_prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()); 
                        final boolean usertickflag = def_prefs.getBoolean("usertickflag", false);
                        // User tick columns are added only when the usertickflag preference is on.
                        // Their headers come from tick1name and tick2name in prefs, and an empty
                        // name falls back to user1 or user2.
                        if (usertickflag) {
                            // get user tick header names
                            Cursor vc1 = db.rawQuery("SELECT * FROM prefs", null);
                            if (vc1.moveToNext()) {
                                User1 = vc1.getString(vc1.getColumnIndex("tick1name"));
                                if (User1.contentEquals(""))
                                    User1 = "user1";
                                User2 = vc1.getString(vc1.getColumnIndex("tick2name"));
                                if (User2.contentEquals(""))
                                    User2 = "user2";
                            }
                            vc1.close();
                        }

                        // The header has 17 fields, or 19 with user ticks. Index 15 is NFLK, which
                        // TaskRestoreTickList uses to tell this layout from the older one.
                        if (usertickflag) {
                            // for user ticks
                            outline = Integer.toString(nticks)
                                    + ",Bird name,Tickable,"
                                    + "Last seen,"
                                    + "Location,"
                                    + "AUS,"
                                    + "WA,"
                                    + "NT,"
                                    + "SA,"
                                    + "VIC,"
                                    + "NSW,"
                                    + "QLD,"
                                    + "TAS,"
                                    + "MCQ,"
                                    + "XMAS,"
                                    + "NFLK,"
                                    + "LH,"
                                    + User1 + "," + User2;
                        } else {
                            // standard ticks
                            outline = Integer.toString(nticks)
                                    + ",Bird name,Tickable,"
                                    + "Last seen,"
                                    + "Location,"
                                    + "AUS,"
                                    + "WA,"
                                    + "NT,"
                                    + "SA,"
                                    + "VIC,"
                                    + "NSW,"
                                    + "QLD,"
                                    + "TAS,"
                                    + "MCQ,"
                                    + "XMAS,"
                                    + "NFLK,"
                                    + "LH";
                        }
                        out.write(outline);
                        out.newLine();

                        // Each row holds the ref, cname and Y or N for species S, then the
                        // last-seen date and place (- if empty), an AUS column that is always Y,
                        // and eleven region tick columns, plus two user columns when enabled.
                        // Example: a ticked species reads ref,name,Y,date,place,Y,...
                        while (!vcs.isAfterLast()) {
                            outline = vcs.getString(vcs.getColumnIndex("ref"))+ "," + vcs.getString(vcs.getColumnIndex("cname"));
                            ch = vcs.getString(vcs.getColumnIndex("species")).charAt(0);
                            if (ch == 'S') {
                                outline += "," + "Y";
                            } else {
                                outline += "," + "N";
                            }

                            // In a full-list save, a bird whose lifetick starts with N gets ***
                            // for date and place and no further columns, and is not counted in n.
                            if (fullLifelistFlag
                                    && (vcs.getString(vcs.getColumnIndex("lifetick"))
                                            .charAt(0) == 'N')) {
                                // not a tick
                                outline += ",***" + ",***";
                            } else {
                                if (vcs.getString(
                                        vcs.getColumnIndex("lastseen"))
                                        .contentEquals("")) {
                                    outline += ",-";
                                } else {
                                    outline += ","
                                            + vcs
                                                    .getString(vcs
                                                            .getColumnIndex("lastseen"));
                                }

                                if (vcs.getString(
                                        vcs.getColumnIndex("lastplace"))
                                        .contentEquals("")) {
                                    outline += ",-";
                                } else {
                                    outline += ","
                                            + vcs
                                                    .getString(vcs
                                                            .getColumnIndex("lastplace"));
                                }

                                // any one of AUS, WA, SA etc. they are
                                // Y for ticked
                                // AUS
                                outline += "," + "Y";

                                // WA
                                outline += ","
                                        + vcs.getString(vcs.getColumnIndex("watick"))
                                                .toString();
                                // NT
                                outline += ","
                                        + vcs.getString(vcs.getColumnIndex("nttick"))
                                                .toString();
                                // SA
                                outline += ","
                                        + vcs.getString(vcs.getColumnIndex("satick"))
                                                .toString();
                                // VIC
                                outline += ","
                                        + vcs.getString(vcs.getColumnIndex("victick"))
                                                .toString();
                                // NSW
                                outline += ","
                                        + vcs.getString(vcs.getColumnIndex("nswtick"))
                                                .toString();
                                // QLD
                                outline += ","
                                        + vcs.getString(vcs.getColumnIndex("qldtick"))
                                                .toString();
                                // TAS
                                outline += ","
                                        + vcs.getString(vcs.getColumnIndex("tastick"))
                                                .toString();
                                // MCQ
                                outline += ","
                                        + vcs.getString(vcs.getColumnIndex("mcqtick"))
                                                .toString();
                                // XMAS
                                outline += ","
                                        + vcs.getString(vcs.getColumnIndex("xmastick"))
                                                .toString();
                                // NFLK
                                outline += ","
                                        + vcs.getString(vcs.getColumnIndex("nflktick"))
                                                .toString();
                                // LH
                                outline += ","
                                        + vcs.getString(vcs.getColumnIndex("lhtick"))
                                                .toString();
                                if (usertickflag) {
                                    // User1
                                    outline += ","
                                            + vcs.getString(vcs.getColumnIndex("user1tick"))
                                                    .toString();
                                    // User2
                                    outline += ","
                                            + vcs.getString(vcs.getColumnIndex("user2tick"))
                                                    .toString();
                                }
                                // n counts only ticked rows written, and feeds the result message.
                                n++;
                            }

                            out.write(outline);
                            out.newLine();
                            vcs.moveToNext();

                        }
                        vcs.close();

                        // end stats lines
                        String tempx;

                        Integer t1;
                        // species line
                        outline = "-,Total tickable species = ";
                        vcs = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE lifetick=? AND species=?", new String[] { "Y","S" });
                        if (vcs.moveToNext()) {
                            t1 = vcs.getInt(0);
                            tempx = t1.toString();
                            outline += tempx + ",-,-,-,";
                        }
                        vcs.close();
                        out.write(outline);
                        out.newLine();

                        // sub-species line
                        outline = "-,Sub-species total = ";
                        vcs = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE lifetick=? AND species!=? AND species !=?",new String[] { "Y", "S","I" });
                        if (vcs.moveToNext()) {
                            t1 = vcs.getInt(0);
                            tempx = t1.toString();
                            outline += tempx + " plus ";
                        }
                        vcs.close();

                        vcs = db
                                .rawQuery(
                                        "SELECT COUNT(*) FROM birddata WHERE lifetick=? AND species=?",
                                        new String[] { "Y", "I" });
                        if (vcs.moveToNext()) {
                            t1 = vcs.getInt(0);
                            tempx = t1.toString();
                            outline += tempx + " introduced or domestic.";
                        }
                        vcs.close();
                        out.write(outline);
                        out.newLine();

                        // total line
                        outline = "-,Grand total = ";
                        vcs = db.rawQuery("SELECT COUNT(*) FROM birddata WHERE lifetick=?", new String[] { "Y" });
                        if (vcs.moveToNext()) {
                            t1 = vcs.getInt(0);
                            tempx = t1.toString();
                            outline += tempx;
                        }
                        vcs.close();

                        // for total line
                        out.write(outline);
                        out.newLine();

                        // Closing the writer flushes the buffered lines to the file.
                        out.close();
                        if (fullLifelistFlag) {
                            resp = "Lifelist with full bird list and " + n
                                    + " ticks successfully written to SD card!";
                        } else {
                            resp = "Lifelist (" + n
                                    + " ticks) successfully written to SD card!";
                        }
                    }
                } catch (IOException e) {
                    // An IO failure returns the error text in place of the success message.
                    resp = "Could not write file " + e.getMessage();
                }
            } else vcs.close();   // no rows: nothing is written
        } else {
            resp = "No SD card storage, cannot save Lifelist!";
        }
        return resp;
    }

    // returns number of ticks
    private int getLifetickCount() {
        int tc = 0;
        Cursor vcx = db.rawQuery("SELECT * FROM birddata WHERE lifetick=?", new String[] { "Y" });
        if (vcx.moveToNext()) {
            tc = vcx.getCount();
        }
        vcx.close();

        return tc;
    }

    /**
     * Runs savingTickList off the UI thread. Flag 1 shows the result message on completion; any
     * other flag discards it.
     */
    private class SaveTickList extends AsyncTask<String, Void, String> {
        int CallFlag;

        public SaveTickList(int CallingFlag) {
            this.CallFlag = CallingFlag;
        }

        @Override
        protected String doInBackground(String... arg0) {
            String resp = savingTickList();
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {
            if (CallFlag == 1) {
                Toast.makeText(BelbeNor.this, result,
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    // dialog to merge tick list
    private void MergeTickList() {
        String tmpcsvs[] = null;
        int tmpNoOfCSVs = 0;

        // get a list of all available spreadsheets
        File checklistDir;

        checklistDir = new File(Environment.getExternalStorageDirectory()
                .toString() + "/AUSBirdingChecklist/");
        if (checklistDir.isDirectory()) {
            File[] files = checklistDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return !pathname.isDirectory()
                            && pathname.getName().toLowerCase().endsWith("csv");
                }
            });

            int n = 0;
            tmpcsvs = new String[files.length];
            for (File f : files) {
                tmpcsvs[n] = f.getName();
                n++;
            }
            tmpNoOfCSVs = n;
        } else {
            Log.d("BuildCSVsArray", " directory error");
        }

        String mergefile = "lifelist.csv";
        // Even when the only csv has another name, lifelist.csv is still suggested.
        if ((tmpNoOfCSVs == 1) | (tmpNoOfCSVs == 0)) {
            mergefile = "lifelist.csv";
        } else if (tmpNoOfCSVs > 1) {
            // pick a csv other than lifelist.csv and mystats.csv
            for (int k = 0; k < tmpNoOfCSVs; k++) {
                final String temp = tmpcsvs[k].toLowerCase();

                if (!temp.contentEquals("lifelist.csv") & !temp.contentEquals("mystats.csv")) {
                    // found what we want
                    mergefile = temp;
                }
            }
        }

        // show dialogue for which file to merge
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setText(mergefile);

        builder.setMessage(
                "Do you want to merge the contents of the Lifelist file below with your current list? (Change Lifelist filename if required)")
                .setTitle("Merge Lifelist")
                .setView(input)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The text is read when Yes is pressed, so edits to the suggested
                                // name take effect.
                                final String mfile = input.getText().toString();
                                Log.d("mfile builder", mfile);
                                new TaskRestoreTickList(mfile).execute();
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * After clearing, the last lifelist.csv on the card is left in place, so Restore can bring the
     * ticks back.
     */
    private void ClearTickList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                "Are you sure you want to erase your Lifelist? (All ticks will be cleared, but you can immediately restore from your last saved Lifelist)")
                .setTitle("Clear Lifelist")
                .setCancelable(false)
                .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                doClearTicklist();
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Resets lifelist, region and user ticks for every bird in one update; todaytick, quicktick
     * and the last-seen fields are untouched.
     */
    protected void doClearTicklist() {
        ContentValues cv = new ContentValues();
        cv.put("lifetick", "N");
        cv.put("watick", "N");
        cv.put("nttick", "N");
        cv.put("satick", "N");
        cv.put("victick", "N");
        cv.put("nswtick", "N");
        cv.put("qldtick", "N");
        cv.put("tastick", "N");
        cv.put("mcqtick", "N");
        cv.put("xmastick", "N");
        cv.put("nflktick", "N");
        cv.put("lhtick", "N");
        cv.put("user1tick", "N");
        cv.put("user2tick", "N");
        db1.update("birddata", cv, null, null);
        c.requery();
    }

    /**
     * An empty file name makes TaskRestoreTickList do a straight restore from lifelist.csv, which
     * clears all ticks first.
     */
    private void RestoreTickList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(
                "Are you sure you want to restore your Lifelist? (Existing Lifelist ticks will be over-written)")
                .setTitle("Restore Lifelist")
                .setCancelable(false)
                .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new TaskRestoreTickList("").execute();
                            }
                        })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads a lifelist csv into birddata. onPreExecute peeks at the header to size the progress
     * bar, and doInBackground applies every change inside one db1 transaction, so a failure part
     * way rolls back the whole restore, including the initial clearing. n holds the number of rows
     * applied.
     */
    private class TaskRestoreTickList extends AsyncTask<String, Integer,String> {
        Integer n;
        private boolean progressBar;
        String mergeFile;

        private final ProgressDialog dialog = new ProgressDialog(BelbeNor.this);

        public TaskRestoreTickList(String mfile) {
            progressBar = false;
            this.mergeFile = mfile;
        }

        /**
         * The first header token is the saved tick count. A positive number switches the dialog to
         * a bar with that maximum; Ref, a non-number, zero or any read error keeps the plain
         * spinner.
         */
        @Override
        protected void onPreExecute() {
            // set up the progress dialogue
            n = 0;
            boolean hasStorage = SDcard.hasStorage(false);
            if (hasStorage) {
                try {
                    final File root = Environment.getExternalStorageDirectory();
                    String inpFile = "lifelist.csv";
                    if (!mergeFile.contentEquals("")) {
                        inpFile = mergeFile;
                    }

                    File chkfile = new File(root + "/AUSBirdingChecklist/", inpFile);

                    FileInputStream fileIS = new FileInputStream(chkfile);
                    BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS));
                    String line = buf.readLine();
                    StringTokenizer st = new StringTokenizer(line, ",");
                    final String temp = st.nextToken();
                    fileIS.close();

                    if (!temp.contentEquals("Ref")) {
                        // just the number of ticks
                        try {
                            Integer tmp = Integer.parseInt(temp);
                            if (tmp.intValue() > 0) {
                                progressBar = true;
                                n = tmp;
                            }
                        } catch (NumberFormatException e) {
                            progressBar = false;
                        }
                    }
                } catch (Exception e) {
                    Log.d("onPreExecute restore ticks ", e.toString());
                }
            } // hasStorage
            dialog.setMessage("Restoring Lifeticks, please wait a moment ...");
            if (progressBar) {
                dialog.setMax(n);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            }
            dialog.show();

        } // PreExecute

        @Override
        protected String doInBackground(String... arg0) {
            String resp = "";

            boolean hasStorage = SDcard.hasStorage(false);
            if (hasStorage == true) {
                File root = Environment.getExternalStorageDirectory();
                String inpFile = "lifelist.csv";
                boolean mergeFlag = false;
                if (!mergeFile.contentEquals("")) {
                    inpFile = mergeFile;
                    mergeFlag = true;
                }

                File chkfile = new File(root + "/AUSBirdingChecklist/",
                        inpFile);
                if (chkfile.exists()) {
                    try (FileInputStream fileIS = new FileInputStream(chkfile)) {
                        BufferedReader buf = new BufferedReader(
                                new InputStreamReader(fileIS));
                        db1.beginTransaction();

                        int j;
                        String temp;
                        // check wether the WA and other attribs are on
                        // [header on line 1 only]
                        boolean legacyFlag = true; // true=pre 3.1 format
                        boolean regionTickFlag = false; // set per line below
                        boolean usertickflag = false; // set per line below

                        // StringTokenizer skips empty fields, so an empty field shifts every later
                        // column; the saver writes - in place of empty dates and places.
                        final String[] csvLine = new String[22];
                        // check wether the lifelist has user defined data
                        String line = buf.readLine();
                        StringTokenizer st = new StringTokenizer(line, ",");
                        j = 0;
                        while (st.hasMoreTokens()) {
                            temp = st.nextToken();
                            csvLine[j] = temp;
                            j++;
                        }
                        // The layout is decided once from the header: NFLK at index 15 marks the
                        // current 17- or 19-field layout, and anything else the older one without
                        // NFLK and LH.
                        if (j > 15) {
                            // check if new lifelist 3.1 ff
                            if (csvLine[15].contentEquals("NFLK")) {
                                legacyFlag = false;
                            }
                        }

                        // if merging files, only want new adds added
                        // not all ticks reset
                        ContentValues cv;
                        // A merge keeps existing ticks and only adds those found in the file; a
                        // straight restore clears every tick first, inside the same transaction.
                        if (!mergeFlag) {
                            // only on straight restore (=lifelist.csv)
                            cv = new ContentValues();
                            cv.put("lifetick", "N");
                            cv.put("watick", "N");
                            cv.put("nttick", "N");
                            cv.put("satick", "N");
                            cv.put("victick", "N");
                            cv.put("nswtick", "N");
                            cv.put("qldtick", "N");
                            cv.put("tastick", "N");
                            cv.put("mcqtick", "N");
                            cv.put("xmastick", "N");
                            cv.put("nflktick", "N");
                            cv.put("lhtick", "N");
                            cv.put("user1tick", "N");
                            cv.put("user2tick", "N");
                            db1.update("birddata", cv, null, null);
                        }

                        n = 0;
                        while (true) {
                            line = buf.readLine();
                            if (line == null) {
                                // eof
                                break;
                            } else if (line.charAt(0) == '-') {
                                // summary line, do nothing
                            } else {
                                st = new StringTokenizer(line, ",");
                                j = 0;
                                while (st.hasMoreTokens()) {
                                    temp = st.nextToken();
                                    csvLine[j] = temp;
                                    j++;
                                }
                                regionTickFlag = false;
                                // More than five tokens means region columns follow the AUS column
                                // at index 5.
                                if (j > 5) {
                                    // region ticks present
                                    regionTickFlag = true;
                                }

                                // check for user defined ticks
                                usertickflag = false;
                                // User ticks are present when a row is longer than its region
                                // block: over 15 tokens in the older layout, over 17 in the
                                // current one. Example: a current row of 19 tokens takes user1tick
                                // and user2tick from indexes 17 and 18.
                                if (legacyFlag) {
                                    if (j > 15) {
                                        usertickflag = true;
                                    }
                                } else {
                                    // the other way (3.1 ff
                                    if (j > 17) {
                                        usertickflag = true;
                                    }
                                }

                                // *** in the date field marks an unticked row from a full-list
                                // save; such rows change nothing, which leaves a merge's existing
                                // ticks as they are.
                                if (csvLine[3].contentEquals("***")) {
                                    // not a tick
                                } else {
                                    // got a tick - determine any further
                                    // entries if there are any
                                    fullLifelistFlag = true;
                                    cv = new ContentValues();
                                    cv.put("lifetick", "Y");
                                    // ref line
                                    final String zref = csvLine[0];
                                    cv.put("ref", csvLine[0]);
                                    // tick date / time
                                    cv.put("lastseen", csvLine[3]);
                                    cv.put("lastplace", csvLine[4]);

                                    // copy set of ticks (if available)
                                    if (regionTickFlag) {
                                        // WA NT SA VIC NSW QLD TAS MCQ XMAS
                                        cv.put("watick", csvLine[6]);
                                        cv.put("nttick", csvLine[7]);
                                        cv.put("satick", csvLine[8]);
                                        cv.put("victick", csvLine[9]);
                                        cv.put("nswtick", csvLine[10]);
                                        cv.put("qldtick", csvLine[11]);
                                        cv.put("tastick", csvLine[12]);
                                        cv.put("mcqtick", csvLine[13]);
                                        cv.put("xmastick", csvLine[14]);

                                        if (legacyFlag) {
                                            // put in the user defined ticks
                                            // if exists
                                            if (usertickflag) {
                                                cv.put("user1tick",csvLine[15]);
                                                cv.put("user2tick",csvLine[16]);
                                            }
                                        } else {
                                            // non legacy
                                            cv.put("nflktick", csvLine[15]);
                                            cv.put("lhtick", csvLine[16]);
                                            // put in the user defined ticks
                                            // if exists
                                            if (usertickflag) {
                                                cv.put("user1tick",csvLine[17]);
                                                cv.put("user2tick",csvLine[18]);
                                            }
                                        }
                                    }
                                    // Only the row with this ref is updated. A ref that is not in
                                    // birddata changes nothing but is still counted in n.
                                    db1.update("birddata", cv, "ref=?",new String[] { zref });
                                    n++;
                                    if (progressBar) {
                                        publishProgress(n);
                                    }
                                }
                            }
                        }
                        // Reached only after every line has been applied; otherwise endTransaction
                        // rolls everything back.
                        db1.setTransactionSuccessful();
                    } catch (Exception e) {
                        resp = "Error restoring tick list " + e.toString();
                    } finally {
                        db1.endTransaction();
                    }
                }
            }
            return resp;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Called on the UI thread for each publishProgress from the background loop.
            dialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // An empty result means success, and n is shown as the count.
            if (result.contentEquals("")) {
                Toast.makeText(
                        BelbeNor.this,
                        "Successfully restored " + n + " Lifelist ticks!",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(BelbeNor.this, result,
                        Toast.LENGTH_SHORT).show();
            }

            // Requeries so the list shows the restored ticks.
            c.requery();
        }

    }

    // ~~~~~~~~~~~~~~ savelist
    private void SaveQuickDialog(final int qflag) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Quicklist filename");
        builder.setMessage("Enter filename:");
        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        builder.setView(input);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final String fnameSuffix = input.getText().toString();
                SaveQuickList(qflag, fnameSuffix);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Writes birds flagged quicktick (flag 0) or todaytick (flag 1) as ref,cname lines to
     * quicklists/<name>.csv. If the name is taken, " (1)", " (2)" and so on are appended until a
     * free name is found. Example: "Spring" with Spring.csv present writes "Spring (1).csv".
     */
    private void SaveQuickList(int qflag, String fnameSuffix) {
        Cursor vcs;
        String fns;
        String fname;
        String outline;

        boolean hasStorage = SDcard.hasStorage(true);
        if (hasStorage && (!Constants.DemoVersion)) {
            // get the ticks
            if (qflag == 0) {
                vcs = db
                        .rawQuery(
                                "SELECT * FROM birddata WHERE quicktick=? ORDER BY taxon ASC",
                                new String[] { "Y" });
            } else {
                vcs = db
                        .rawQuery(
                                "SELECT * FROM birddata WHERE todaytick=? ORDER BY taxon ASC",
                                new String[] { "Y" });
            }
            if (vcs.moveToNext()) {
                BufferedWriter out = null;
                try {
                    File root = Environment.getExternalStorageDirectory();
                    if (root.canWrite()) {
                        // get a filename
                        fns = fnameSuffix;
                        fname = fns + ".csv";
                        File chkfile = new File(root + "/AUSBirdingChecklist/quicklists/", fname);
                        // search quicklists folder for next available filename
                        Integer n = 1;
                        while (chkfile.exists()) {
                            fns = fnameSuffix + " (" + n.toString() + ")";
                            fname = fns + ".csv";
                            chkfile = new File(root + "/AUSBirdingChecklist/quicklists/", fname);
                            n++;
                        }
                        // quickListName takes the final name even for flag 1, but only flag 0
                        // stores it in preferences and shows it.
                        quickListName = fns;
                        // now write the file
                        FileWriter chkwriter = new FileWriter(chkfile);
                        out = new BufferedWriter(chkwriter);
                        // write each bird to the quick list
                        n = 0;
                        while (!vcs.isAfterLast()) {
                            // write the ref to output file
                            outline = vcs.getString(vcs.getColumnIndex("ref"))+ "," + vcs.getString(vcs.getColumnIndex("cname"));
                            out.write(outline);
                            out.newLine();
                            n++;
                            vcs.moveToNext();
                        }
                        vcs.close();
                        out.close();
                        Toast.makeText(this, "Quick list (" + n+ " birds) successfully written to SD card!",
                                Toast.LENGTH_LONG).show();

                        // save as quicklist to prefs
                        if (qflag == 0) {
                            SharedPreferences def_prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            SharedPreferences.Editor editor = def_prefs.edit();
                            editor.putString("quickListName", quickListName);
                            editor.commit();
                            // draw the name
                            txtQuickList.setText("Loaded Quicklist: " + quickListName);
                        }
                    }
                } catch (IOException e) {
                    Toast.makeText(this, "Unable to save file to SD card - " + e.toString(),
                            Toast.LENGTH_LONG).show();
                    vcs.close();
                    try { if (out != null) out.close(); } catch (IOException e2) { }
                }
            } else {
                // The empty case reports which flag had no entries.
                if (qflag == 0) {
                    Toast.makeText(this, "No Quick list entries, nothing to save!",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Todaylist is empty, nothing to save!",
                            Toast.LENGTH_LONG).show();
                }
                vcs.close();
            }
        } else {
            if (Constants.DemoVersion) {
                Toast.makeText(this, "Saving not enabled in Demo Version!",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "No SD card storage, cannot save Quick list!",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Clears every quicktick, resets the family and status filters, requeries, and forgets the
     * quick list name both in the field and in preferences; files on the card are not deleted.
     */
    private void ClearQuickList() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Clear Quick list");
        builder.setMessage("Do you want to clear the Quick list?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do the clear
                ContentValues cv = new ContentValues();
                cv.put("quicktick", "N");
                db1.update("birddata", cv, null, null);
                filterCriteria = "";
                statusCriteria = "";
                btnAll.setText(" All ");
                BirdListQuery(filterCriteria);
                c.requery();
                txtQuickList.setText("(No Quicklist)");
                // clear the quickListName
                SharedPreferences def_prefs = PreferenceManager
                        .getDefaultSharedPreferences(getBaseContext());
                SharedPreferences.Editor editor = def_prefs.edit();
                editor.putString("quickListName", "");
                quickListName = "";
                editor.commit();
                Toast.makeText(BelbeNor.this,"Quick list cleared!", 
                        Toast.LENGTH_SHORT).show();
             }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    // save todaylist
    private void SaveTodayList() {
        boolean hasStorage = SDcard.hasStorage(true);
        if (hasStorage && (!Constants.DemoVersion)) {
            // look for todaylist items
            Cursor vcs = null;
            vcs = db.rawQuery("SELECT * FROM logdata ORDER BY ref ASC", null);
            if (vcs.moveToNext()) {
                try {
                    File root = Environment.getExternalStorageDirectory();
                    if (root.canWrite()) {
                        File chkfile = new File(root + "/AUSBirdingChecklist/", "todaybak.csv");
                        FileWriter chkwriter = new FileWriter(chkfile);
                        BufferedWriter out = new BufferedWriter(chkwriter);
                        int n = 0;
                        String temp;
                        String outline;
                        while (!vcs.isAfterLast()) {
                            // write out the full line
                            outline = vcs.getString(vcs.getColumnIndex("ref"))+ ",";
                            
                            // ref,no,cname,date,time,site,longitude,latitude,accuracy,heard,
                            // photo,video,taped,male,female,imm,dead,notes

                            temp = vcs.getString(vcs.getColumnIndex("no"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp.replaceAll(",", ";") + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("cname"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp.replaceAll(",", ";") + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("date"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp.replaceAll(",", ";") + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("time"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp.replaceAll(",", ";") + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("site"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp.replaceAll(",", ";") + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("longitude"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp.replaceAll(",", ";") + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("latitude"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp.replaceAll(",", ";") + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("accuracy"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp.replaceAll(",", ";") + ",";
                            }

                            // heard, photo, video and taped are written without replacing commas,
                            // unlike the text fields.
                            temp = vcs.getString(vcs.getColumnIndex("heard"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("photo"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("video"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("taped"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("male"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp.replaceAll(",", ";") + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("female"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp.replaceAll(",", ";") + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("imm"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp.replaceAll(",", ";") + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("dead"));
                            if (temp.contentEquals("")) {
                                outline += "-,";
                            } else {
                                outline += temp.replaceAll(",", ";") + ",";
                            }

                            temp = vcs.getString(vcs.getColumnIndex("notes"));
                            if (temp.contentEquals("")) {
                                // The last field takes no trailing comma, so a line has 17
                                // separators.
                                outline += "-";
                            } else {
                                outline += temp.replaceAll(",", ";");
                            }

                            out.write(outline);
                            out.newLine();
                            vcs.moveToNext();
                            n++;
                        }
                        vcs.close();

                        out.close();
                        Log.d("TAG", n + " todaylist items saved");
                    }
                } catch (IOException e) {
                    Log.d("SaveTodayList", "Could not write today save "
                                    + e.getMessage());
                }
            } else {
                vcs.close();
                // we have empty list, make sure the file is deleted
                File root = Environment.getExternalStorageDirectory();
                if (root.canWrite()) {
                    File chkfile = new File(root + "/AUSBirdingChecklist/","todaybak.csv");
                    if (chkfile.exists()) {
                        chkfile.delete();
                        Log.d("SaveTodayList", "Deleted TodaySaveFile");
                    }
                }
            }
        }
    }

    /**
     * Asks before starting TaskRestoreTodayLogs, which replaces the current log with todaybak.csv.
     */
    protected void restoreTodayLogs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("This will replace current sighting log with last one saved - only attempt this if you lost your data eg because of application upgrade.")
                .setTitle("Restore lost log")
                .setCancelable(false)
                .setPositiveButton("Reload",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new TaskRestoreTodayLogs().execute();
                            }
                        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Rebuilds logdata and the todaytick flags from todaybak.csv inside one transaction: the log
     * is emptied and all today ticks cleared, then each line is inserted and its bird marked. An
     * exception inside rolls back to the previous log and ticks. n stays null unless the restore is
     * committed.
     */
    private class TaskRestoreTodayLogs extends AsyncTask<String, Integer,String> {
    	Integer n;
 
        private final ProgressDialog dialog = new ProgressDialog(BelbeNor.this);

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Attempting to restore sighting logs ...");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {

            boolean hasStorage = SDcard.hasStorage(false);
            if (hasStorage == true) {
                // look for the todaylist filename
                File root = Environment.getExternalStorageDirectory();

                File chkfile = new File(root + "/AUSBirdingChecklist/","todaybak.csv");
                if (chkfile.exists()) {
                    try (FileInputStream fileIS = new FileInputStream(chkfile)) {
                        BufferedReader buf = new BufferedReader(new InputStreamReader(fileIS));
                        db1.beginTransaction();
                        try {
                            // blank current todaylog
                            db1.execSQL("DELETE FROM logdata");
                            // clear todaylist ticks
                            ContentValues cv = new ContentValues();
                            cv.put("todaytick", "N");
                            db1.update("birddata", cv, null, null);
                            n = 0;
                            String line;
                            StringTokenizer st;
                            String temp;
                            int j;
                            String[] csvLine = new String[20];
                            while (true) {
                                line = buf.readLine();
                                if (line == null) {
                                    break;
                                }
                                st = new StringTokenizer(line, ",");
                                j = 0;
                                while (st.hasMoreTokens()) {
                                    temp = st.nextToken();
                                    // Turning ; back into , reverses the escaping done in
                                    // SaveTodayList.
                                    csvLine[j] = temp.replaceAll(";", ",");
                                    j++;
                                }
                                // ref,no,cname,date,time,site,longitude,latitude,accuracy,heard,
                                // photo,video,taped,male,female,imm,dead,notes

                                // restore todaylog entry
                                cv = new ContentValues();
                                cv.put("ref", csvLine[0]);
                                // A - placeholder becomes empty text for text fields and 0 for the
                                // coordinates, accuracy and counts.
                                if (csvLine[1].contentEquals("-")) {
                                    csvLine[1] = "";
                                }
                                cv.put("no", csvLine[1]);
                                cv.put("cname", csvLine[2]);
                                if (csvLine[3].contentEquals("-")) {
                                    csvLine[3] = "";
                                }
                                cv.put("date", csvLine[3]);
                                if (csvLine[4].contentEquals("-")) {
                                    csvLine[4] = "";
                                }
                                cv.put("time", csvLine[4]);
                                if (csvLine[5].contentEquals("-")) {
                                    csvLine[5] = "";
                                }
                                cv.put("site", csvLine[5]);
                                if (csvLine[6].contentEquals("-")) {
                                    csvLine[6] = "0";
                                }
                                cv.put("longitude", csvLine[6]);
                                if (csvLine[7].contentEquals("-")) {
                                    csvLine[7] = "0";
                                }
                                cv.put("latitude", csvLine[7]);
                                if (csvLine[8].contentEquals("-")) {
                                    csvLine[8] = "0";
                                }
                                cv.put("accuracy", csvLine[8]);
                                // heard, photo, video and taped are stored as read, including a -
                                // placeholder.
                                cv.put("heard", csvLine[9]);
                                cv.put("photo", csvLine[10]);
                                cv.put("video", csvLine[11]);
                                cv.put("taped", csvLine[12]);
                                if (csvLine[13].contentEquals("-")) {
                                    csvLine[13] = "0";
                                }
                                cv.put("male", csvLine[13]);
                                if (csvLine[14].contentEquals("-")) {
                                    csvLine[14] = "0";
                                }
                                cv.put("female", csvLine[14]);
                                if (csvLine[15].contentEquals("-")) {
                                    csvLine[15] = "0";
                                }
                                cv.put("imm", csvLine[15]);
                                if (csvLine[16].contentEquals("-")) {
                                    csvLine[16] = "0";
                                }
                                cv.put("dead", csvLine[16]);
                                if (csvLine[17].contentEquals("-")) {
                                    csvLine[17] = "";
                                }
                                cv.put("notes", csvLine[17]);

                                // A failed insert is only logged; the bird is still marked with a
                                // today tick and counted.
                                try {
                                    db1.insertOrThrow("logdata", null, cv);
                                } catch (Exception e) {
                                    Log.d("Log table restore insert ", e.toString());
                                }

                                // give effect to todaytick
                                final String zref = csvLine[0];
                                cv = new ContentValues();
                                cv.put("todaytick", "Y");
                                db1.update("birddata", cv, "ref=?",
                                        new String[] { zref });
                                n++;
                            }
                            db1.setTransactionSuccessful();
                        } catch (Exception e) {
                            n = null;   // rolled back
                            Log.d("restore of today list ", e.toString());
                        } finally {
                            db1.endTransaction();
                        }
                    } catch (Exception e) {
                        Log.d("restore of today list ", e.toString());
                    }
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (n == null) {
                Toast.makeText(BelbeNor.this,"Unable to restore today log sightings!",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(BelbeNor.this,"Successfully restored " + n + " today log sightings!",
                        Toast.LENGTH_LONG).show();
            }
            
            // Requeries so the list shows the restored today ticks.
            c.requery();
        }
    }
    
    
    // called to build photos and sounds tables
    private class TaskBuildPhotos extends AsyncTask<String, Integer, String> {
        Integer n;
        private final ProgressDialog dialog = new ProgressDialog(BelbeNor.this);
        int CallFlag;

        public TaskBuildPhotos(int Flag) {
            this.CallFlag = Flag;
        }

        @Override
        protected void onPreExecute() {
            n = 0;

            // The folder is listed once here only to set the progress maximum.
            File imagesDir = new File(Environment.getExternalStorageDirectory() + "/AUSBirdingChecklist/photos");
            if ((imagesDir.exists()) && (imagesDir.isDirectory())) {
                File[] imageList = imagesDir.listFiles();
                n = imageList.length;
            }
            // Emptied before the scan so that no rows from an earlier scan remain.
            db1.execSQL("DELETE FROM phototable"); //start with clean table

            dialog.setMessage("Scanning photos folder ...");
            dialog.setMax(n);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            dialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            int count = 0;
            boolean hasStorage = SDcard.hasStorage(false);
            if (hasStorage == true) {
                File imagesDir = new File(Environment.getExternalStorageDirectory() + "/AUSBirdingChecklist/photos");

                if ((imagesDir.exists()) && (imagesDir.isDirectory())) {
                    File[] imageList = imagesDir.listFiles();
                    try {
                        db1.beginTransaction();
                        for (final File image : imageList) {
                            try {
                                final String fname = image.getName();
                                // A name shorter than six characters throws here; the outer catch
                                // skips that file, so it is neither inserted nor counted.
                                final String tref = fname.substring(1, 6);
                                ContentValues cv;
                                cv = new ContentValues();
                                cv.put("ref", tref);
                                cv.put("filename", fname);
                                try {
                                    db1.insertOrThrow("phototable", null, cv); 
                                } catch (Exception e) {
                                    Log.d("Photofiles table database insert ", e.toString());
                                }
                                count++;
                                publishProgress(count);
                            } catch (Exception e) {
                                Log.d("sd.card photos ", e.toString());

                            }
                        }
                        // All inserts commit together at the end of the loop.
                        db1.setTransactionSuccessful();
                    } finally {
                        db1.endTransaction();
                    }
                } else {
                    Log.d("read images", "no directory");
                }
            } else {
                Log.d("read photos", "no directory");
            }
            System.gc();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            dialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Chains to the sound scan, passing the flag along so the last step knows whether to
            // restore the lifelist.
            new TaskBuildSounds(CallFlag).execute();
        }

    }

    /**
     * The same scan as TaskBuildPhotos, over the sounds folder into soundtable; it then starts
     * TaskBuildListviewIcons with the same flag.
     */
    private class TaskBuildSounds extends AsyncTask<String, Integer, String> {
        Integer n;
        private final ProgressDialog dialog = new ProgressDialog(BelbeNor.this);
        int CallFlag;

        public TaskBuildSounds(int Flag) {
            this.CallFlag = Flag;
        }

        @Override
        protected void onPreExecute() {
            n = 0;

            File soundsDir = new File(Environment.getExternalStorageDirectory() + "/AUSBirdingChecklist/sounds");
            if ((soundsDir.exists()) && (soundsDir.isDirectory())) {
                File[] soundList = soundsDir.listFiles();
                n = soundList.length;
            }
            db1.execSQL("DELETE FROM soundtable"); //start with clean table

            dialog.setMessage("Scanning sounds folder ...");
            dialog.setMax(n);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            dialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            int count = 0;
            boolean hasStorage = SDcard.hasStorage(false);
            if (hasStorage == true) {
                File soundsDir = new File(Environment.getExternalStorageDirectory() + "/AUSBirdingChecklist/sounds");

                try {
                    db1.beginTransaction();
                    // Here the folder check sits inside the transaction, which then commits with
                    // no rows when the folder is missing.
                    if ((soundsDir.exists()) && (soundsDir.isDirectory())) {
                        File[] soundList = soundsDir.listFiles();
                        for (final File sound : soundList) {
                            try {
                                final String fname = sound.getName();
                                final String tref = fname.substring(1, 6);
                                ContentValues cv;
                                cv = new ContentValues();
                                cv.put("ref", tref);
                                cv.put("filename", fname);
                                try {
                                    db1.insertOrThrow("soundtable", null, cv);
                                } catch (Exception e) {
                                    Log.d("Soundfiles table database insert ", e.toString());
                                }
                                count++;
                                publishProgress(count);
                            } catch (Exception e) {
                                Log.d("sd.card photos ", e.toString());

                            }
                        }
                    } else {
                        Log.d("read images", "no directory");
                    }
                    db1.setTransactionSuccessful();
                } finally {
                    db1.endTransaction();
                }
            } else {
                Log.d("read sounds", "no directory");
            }
            System.gc();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            dialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            new TaskBuildListviewIcons(CallFlag).execute();
            
        }

    }

    /**
     * Resets the photos and sounds flags of every bird to 0, then sets them to 1 for each ref
     * present in phototable and soundtable. The progress maximum is the row count of both tables,
     * and the count carries on from the photo loop into the sound loop.
     */
    private class TaskBuildListviewIcons extends AsyncTask<String, Integer, String> {
        private final ProgressDialog dialog = new ProgressDialog(BelbeNor.this);
        private boolean running = true;
        int CallFlag;

        public TaskBuildListviewIcons(int Flag) {
            this.CallFlag = Flag;
        }
        @Override
        protected void onPreExecute() {
            Integer n = 0;
            // Find out how many icons to build
            Cursor vc = db.rawQuery("SELECT * FROM phototable", null);
            if (vc.moveToNext()) {
                n = vc.getCount();
            }
            vc.close();

            vc = db.rawQuery("SELECT * FROM soundtable", null);
            if (vc.moveToNext()) {
                n = n + vc.getCount();
            }
            vc.close();
            dialog.setMessage("Building icons for main list ...");
            dialog.setMax(n);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the
            // follow-on lifelist restore does not start.
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    TaskBuildListviewIcons.this.cancel(true);
                }
            });

            dialog.show();

            // The reset runs on the UI thread before the background pass, so a bird whose files
            // are gone ends up with 0.
            ContentValues cv;
            cv = new ContentValues();
            cv.put("photos", "0");
            db1.update("birddata", cv, null, null);
            ContentValues cv1;
            cv1 = new ContentValues();
            cv1.put("sounds", "0");
            db1.update("birddata", cv1, null, null);
            
            // Requeries so the list reflects the reset flags.
            c.requery();
        }

        @Override
        protected String doInBackground(String... arg0) {
            int count = 0;
            String lastref = "00000";
            Cursor vc = db.rawQuery("SELECT * FROM phototable ORDER BY ref ASC",null);
            if (vc.moveToNext()) {
                try {
                    db1.beginTransaction();
                    while (!vc.isAfterLast()) {
                        String temp = vc.getString(vc.getColumnIndex("ref"));
                        // Rows are sorted by ref, so comparing with the previous ref updates each
                        // bird only once even when it has several files; every row still advances
                        // the progress count.
                        if (!temp.contentEquals(lastref)) {
                            // set the photo flag
                            ContentValues cv;
                            cv = new ContentValues();
                            cv.put("photos", 1);
                            db1.update("birddata", cv, "ref=?",new String[] { temp });
                        }
                        lastref = temp;
                        count++;
                        publishProgress(count);
                        vc.moveToNext();
                    }
                    db1.setTransactionSuccessful();
                } finally {
                    db1.endTransaction();
                }
            } 
            vc.close();
            lastref = "00000";
            vc = db.rawQuery("SELECT * FROM soundtable ORDER BY ref ASC",null);
            if (vc.moveToNext()) {
                try {
                    db1.beginTransaction();
                    while (!vc.isAfterLast()) {
                        String temp = vc.getString(vc.getColumnIndex("ref"));
                        if (!temp.contentEquals(lastref)) {
                            // set the sound flag
                            ContentValues cv;
                            cv = new ContentValues();
                            cv.put("sounds", 1);
                            db1.update("birddata", cv, "ref=?",new String[] { temp });
                        }
                        lastref = temp;
                        count++;
                        publishProgress(count);
                        vc.moveToNext();
                    }
                    db1.setTransactionSuccessful();
                } finally {
                    db1.endTransaction();
                }
            } 
            vc.close();
            System.gc();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            dialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            this.running = false;
       }

        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            c.requery();
            // Flags 1 and 2 come from a first load or a reload, where the fresh birddata has no
            // ticks, so the chain ends by restoring lifelist.csv. Flag 3, a manual scan, stops
            // here.
            if ((CallFlag == 2) || (CallFlag == 1)) {
                new TaskRestoreTickList("").execute();
            }
        }

    }

    // reads the comma delimited bird checklist from res/raw and
    // loads it into the local bird DB
    private class TaskReadInputFile extends AsyncTask<String, Integer, String> {
        private final ProgressDialog dialog = new ProgressDialog(BelbeNor.this);
        private int CallFlag;

        public TaskReadInputFile(int i) {

            this.CallFlag = i;

        }

        @Override
        protected void onPreExecute() {
            // The flag only changes the message here; after the load it also decides whether today
            // ticks and the lifelist are restored.
            if (CallFlag == 1) {
                dialog.setMessage("First load of bird database, please do not interrupt ...");
            } else if (CallFlag == 2) {
                dialog.setMessage("Updating bird database, please do not interrupt ...");
            }
            dialog.setMax(1327);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancellable, so the user cannot leave the database half loaded.
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            nfilter = 0;
            // A fresh array of maxf slots is created, so family names are collected from scratch.
            filterList = new String[maxf];

            InputStream is = getResources().openRawResource(R.raw.auschecklist);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            Integer i = 0;

            try {
                ContentValues values;
                values = new ContentValues();
                values.put("dbloaded", "0");
                // Written before the transaction begins, so the 0 stays even if the load is rolled
                // back.
                db1.update("prefs", values, null, null);

                db1.beginTransaction();
                String line;
                Boolean FirstLine = true;
                StringTokenizer st;
                // Token positions: 0 ref, 1 cname, 2 lname, 3 species code, 4 altname, 5 family
                // filter, 6 to 10 location, desc, url, alphasort and taxon, and 11 to 22 status
                // for AUS and each region in the order given below.
                String[] csvLine = new String[26];
                int j;
                String temp;
                while (true) {
                    line = reader.readLine();

                    if (line == null) {
                        break;
                    }
                    // The first line holds the version read by getSpreadsheetVer and is skipped,
                    // though it still advances the progress count.
                    if (!FirstLine) {
                        st = new StringTokenizer(line, ",");
                        j = 0;
                        while (st.hasMoreTokens()) {
                            temp = st.nextToken();
                            csvLine[j] = temp;
                            j++;
                        }

                        ContentValues values1;
                        values1 = new ContentValues();
                        values1.put("lastseen", "-");
                        values1.put("lastplace", "-");
                        // tick date / day
                        values1.put("lastseen1", "-");
                        // tick text
                        values1.put("lastplace1", "-");

                        values1.put("ref", csvLine[0]);
                        values1.put("cname", csvLine[1]);
                        values1.put("lname", csvLine[2]);
                        values1.put("species", csvLine[3]);
                        values1.put("photos", "0");
                        values1.put("sounds", "0");
                        values1.put("lifetick", "N");
                        values1.put("todaytick", "N");
                        values1.put("quicktick", "N");
                        values1.put("altname", csvLine[4]);

                        values1.put("filter", csvLine[5]);
                        addToFilter(csvLine[5]);
                        values1.put("location", csvLine[6]);
                        values1.put("desc", csvLine[7]);
                        values1.put("url", csvLine[8]);
                        values1.put("alphasort", csvLine[9]);
                        values1.put("taxon", csvLine[10]);

                        // status AUS, then WA,NT,SA,VIC,NSW,QLD,TAS,MCQ,XMAS,Norfolk,Lord Howe
                        values1.put("stataus", csvLine[11]);
                        values1.put("statwa", csvLine[12]);
                        values1.put("statnt", csvLine[13]);
                        values1.put("statsa", csvLine[14]);
                        values1.put("statvic", csvLine[15]);
                        values1.put("statnsw", csvLine[16]);
                        values1.put("statqld", csvLine[17]);
                        values1.put("stattas", csvLine[18]);
                        values1.put("statmcq", csvLine[19]);
                        values1.put("statxmas", csvLine[20]);
                        values1.put("statnflk", csvLine[21]);
                        values1.put("statlh", csvLine[22]);

                        // region ticks - 'Y' or 'N'
                        values1.put("watick", "N");
                        values1.put("nttick", "N");
                        values1.put("satick", "N");
                        values1.put("victick", "N");
                        values1.put("nswtick", "N");
                        values1.put("qldtick", "N");
                        values1.put("tastick", "N");
                        values1.put("mcqtick", "N");
                        values1.put("xmastick", "N");
                        values1.put("nflktick", "N");
                        values1.put("lhtick", "N");

                        // User1 & User2 - 'N'
                        values1.put("user1tick", "N");
                        values1.put("user2tick", "N");

                        values1.put("langname", "No");
                        values1.put("langurl", "-");

                        try {
                            // A failed row insert is only logged and the load carries on.
                            db1.insertOrThrow("birddata", null, values1);
                        } catch (Exception e) {
                            Log.d("Bird table database insert ", e.toString());
                        }
                    } else {
                        // skip header line
                        FirstLine = false;
                    }
                    i++;
                    publishProgress(i);
                } // main reading loop

                values = new ContentValues();
                values.put("dbloaded", "1"); // loaded ok
                db1.update("prefs", values, null, null);

                // re-initialise DB filter table
                db1.execSQL("DELETE FROM ftable");
                for (int k = 0; k < nfilter; k++) {
                    // add to Family list table
                    ContentValues values2;
                    values2 = new ContentValues();
                    values2.put("fitem", filterList[k]);
                    try {
                        db1.insertOrThrow("ftable", null, values2);
                    } catch (Exception e) {
                        Log.d("Filter table insert ", e.toString());
                    }
                }

                ContentValues values2;
                values2 = new ContentValues();
                // ALL is added after the families; birdFamilyMenu maps it to an empty filter.
                values2.put("fitem", "ALL");
                try {
                    db1.insertOrThrow("ftable", null, values2);
                } catch (Exception e) {
                    Log.d("Filter table insert ", e.toString());
                }

                db1.setTransactionSuccessful();
            } catch (Exception ex) {
                // An exception rolls back everything in the transaction, including dbloaded 1, so
                // dbloaded stays 0 and the next start offers a reload.
                Log.d("Exception 1 " + i.toString() + " ", ex.toString());
            } finally {
                db1.endTransaction();
                try {
                    is.close();
                } catch (IOException e1) {
                    Log.d("Exception 2", e1.toString());
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            dialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            GetThePrefs();
            BuildFilterList();

            // restore today list (if was previously restored)
            if (CallFlag == 2)
                RestoreTodayTicks();

            BirdListQuery(filterCriteria);

            new TaskBuildPhotos(CallFlag).execute();
        }

    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
    }

    /**
     * Looks up android.R.id.list once and caches it in mListView.
     */
    protected ListView getListView() {
        if (mListView == null) {
            mListView = (ListView) findViewById(android.R.id.list);
        }
        return mListView;
    }

    protected void setListAdapter(ListAdapter adapter) {
        getListView().setAdapter(adapter);
    }

    /**
     * Unwraps a HeaderViewListAdapter, so callers get the adapter that was set rather than the
     * header wrapper.
     */
    protected ListAdapter getListAdapter() {
        ListAdapter adapter = getListView().getAdapter();
        return (adapter instanceof HeaderViewListAdapter) ?
                        ((HeaderViewListAdapter)adapter).getWrappedAdapter() : adapter;
    }

}
