/*
 * Screen for recording in which regions a single bird has been ticked. On creation it reads the
 * bird's row from birddata by the id passed in the intent, shows its name and sets each region
 * check box from its tick column. When the usertickflag preference is on, it also shows two
 * user-defined ticks whose labels come from the prefs table. Each time the activity pauses, the
 * box states are written back as 'Y' or 'N' to the row whose ref was read on creation, so onCreate
 * must have found a row before onPause saves. The options menu offers a help dialog.
 */
package com.BelbeNor;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class RegionTicks extends ActionBarActivity {

    /**
     * Database _id of the bird, taken from the intent extra; it is 0 when the extra is absent.
     */
    long birdid;
    /**
     * Holds the first character of each tick column while the boxes are being loaded.
     */
    char ch;
    private MyApplication appdb;
    public LifeDatabase checklistdb;
    private SQLiteDatabase db, db1;

    private CheckBox tickwa, ticknt, ticksa;
    private CheckBox tickvic, ticknsw, tickqld;
    private CheckBox ticktas, tickmcq, tickxmas;
    private CheckBox ticknflk, ticklh;
    private CheckBox tickuser1, tickuser2;
    /**
     * Read once from the default shared preferences in onCreate; it decides whether the user tick
     * views are shown and whether onPause saves them and their labels.
     */
    private Boolean usertickflag;
    private TextView tkbirdname;
    private EditText txtUser1, txtUser2;

    /**
     * Set in onPause when any box is checked; only then is lifetick written as 'Y'.
     */
    boolean dirty;
    /**
     * The bird's ref value read in onCreate; onPause updates birddata by this key rather than by
     * birdid. It stays null if no row matched.
     */
    String zref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regionticks);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.steelblue)));
        getSupportActionBar().show();

        tickwa = (CheckBox) findViewById(R.id.tick_wa);
        ticknt = (CheckBox) findViewById(R.id.tick_nt);
        ticksa = (CheckBox) findViewById(R.id.tick_sa);

        tickvic = (CheckBox) findViewById(R.id.tick_vic);
        ticknsw = (CheckBox) findViewById(R.id.tick_nsw);
        tickqld = (CheckBox) findViewById(R.id.tick_qld);

        ticktas = (CheckBox) findViewById(R.id.tick_tas);
        tickmcq = (CheckBox) findViewById(R.id.tick_mcq);
        tickxmas = (CheckBox) findViewById(R.id.tick_xmas);

        ticknflk = (CheckBox) findViewById(R.id.tick_nflk);
        ticklh = (CheckBox) findViewById(R.id.tick_lh);

        tickuser1 = (CheckBox) findViewById(R.id.tick_user1);
        tickuser2 = (CheckBox) findViewById(R.id.tick_user2);

        tkbirdname = (TextView) findViewById(R.id.tkbirdname);
        txtUser1 = (EditText) findViewById(R.id.txtUser1);
        txtUser2 = (EditText) findViewById(R.id.txtUser2);

        // ********************************************************************
        appdb = ((MyApplication) getApplication());
        // Uses the helper that MyApplication created at startup rather than opening a new one.
        checklistdb = appdb.getChecklistdb();

        // Get bird details from previous activity
        Intent intent = getIntent();
        birdid = intent.getLongExtra("birdid", 0);

        // ***** See if user ticks enabled
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The preference defaults to false, so the user ticks stay hidden until it is set.
        // INVISIBLE keeps their space in the layout.
        usertickflag = prefs.getBoolean("usertickflag", false);
        if (usertickflag == true) {
            tickuser1.setVisibility(View.VISIBLE);
            tickuser2.setVisibility(View.VISIBLE);
            txtUser1.setVisibility(View.VISIBLE);
            txtUser2.setVisibility(View.VISIBLE);
        } else {
            tickuser1.setVisibility(View.INVISIBLE);
            tickuser2.setVisibility(View.INVISIBLE);
            txtUser1.setVisibility(View.INVISIBLE);
            txtUser2.setVisibility(View.INVISIBLE);
        }

        // Open the database
        db1 = checklistdb.getWritableDatabase();
        // Both handles come from the same helper: db serves the queries here, and db1 is kept for
        // the updates in onPause.
        db = checklistdb.getReadableDatabase();

        // Display bird details
        Cursor vc = db.rawQuery("SELECT * FROM birddata WHERE _id=" + birdid, null);
        // If no row matches, nothing is loaded and the boxes keep their layout defaults.
        if (vc.moveToNext() != false) {

            zref = vc.getString(vc.getColumnIndex("ref"));

            tkbirdname.setText(vc.getString(vc.getColumnIndex("cname")));

            // Life ticks ****************************************************
            ch = (vc.getString(vc.getColumnIndex("watick"))).charAt(0);
            if (ch == 'Y') {
                tickwa.setChecked(true);
            } else {
                tickwa.setChecked(false);
            }

            ch = (vc.getString(vc.getColumnIndex("nttick"))).charAt(0);
            if (ch == 'Y') {
                ticknt.setChecked(true);
            } else {
                ticknt.setChecked(false);
            }

            ch = (vc.getString(vc.getColumnIndex("satick"))).charAt(0);
            if (ch == 'Y') {
                ticksa.setChecked(true);
            } else {
                ticksa.setChecked(false);
            }

            ch = (vc.getString(vc.getColumnIndex("victick"))).charAt(0);
            if (ch == 'Y') {
                tickvic.setChecked(true);
            } else {
                tickvic.setChecked(false);
            }

            ch = (vc.getString(vc.getColumnIndex("nswtick"))).charAt(0);
            if (ch == 'Y') {
                ticknsw.setChecked(true);
            } else {
                ticknsw.setChecked(false);
            }

            ch = (vc.getString(vc.getColumnIndex("qldtick"))).charAt(0);
            if (ch == 'Y') {
                tickqld.setChecked(true);
            } else {
                tickqld.setChecked(false);
            }

            ch = (vc.getString(vc.getColumnIndex("tastick"))).charAt(0);
            if (ch == 'Y') {
                ticktas.setChecked(true);
            } else {
                ticktas.setChecked(false);
            }

            ch = (vc.getString(vc.getColumnIndex("mcqtick"))).charAt(0);
            if (ch == 'Y') {
                tickmcq.setChecked(true);
            } else {
                tickmcq.setChecked(false);
            }

            ch = (vc.getString(vc.getColumnIndex("xmastick"))).charAt(0);
            if (ch == 'Y') {
                tickxmas.setChecked(true);
            } else {
                tickxmas.setChecked(false);
            }

            ch = (vc.getString(vc.getColumnIndex("nflktick"))).charAt(0);
            if (ch == 'Y') {
                ticknflk.setChecked(true);
            } else {
                ticknflk.setChecked(false);
            }

            ch = (vc.getString(vc.getColumnIndex("lhtick"))).charAt(0);
            if (ch == 'Y') {
                ticklh.setChecked(true);
            } else {
                ticklh.setChecked(false);
            }

            // user ticks
            if (usertickflag == true) {
                tickuser1.setVisibility(View.VISIBLE);
                tickuser2.setVisibility(View.VISIBLE);
                txtUser1.setVisibility(View.VISIBLE);
                txtUser2.setVisibility(View.VISIBLE);

                // User tick columns are read only when the preference is on; otherwise their boxes
                // stay hidden and untouched.
                ch = (vc.getString(vc.getColumnIndex("user1tick"))).charAt(0);
                if (ch == 'Y') {
                    tickuser1.setChecked(true);
                } else {
                    tickuser1.setChecked(false);
                }
                ch = (vc.getString(vc.getColumnIndex("user2tick"))).charAt(0);
                if (ch == 'Y') {
                    tickuser2.setChecked(true);
                } else {
                    tickuser2.setChecked(false);
                }
            }
        }
        vc.close();

        if (usertickflag == true) {
            // Only the first row of prefs supplies the two labels, but onPause writes them back to
            // every row of that table.
            vc = db.rawQuery("SELECT * FROM prefs", null);
            if (vc.moveToNext() != false) {
                // User ticks
                txtUser1.setText(vc.getString(vc.getColumnIndex("tick1name")));
                txtUser2.setText(vc.getString(vc.getColumnIndex("tick2name")));
            }// end if
            vc.close();

        }// end if
    }// end onCreate

    /**
     * Runs on every pause, not only after edits, so the bird's row is rewritten each time the
     * screen is left.
     */
    public void onPause() {
        super.onPause();
        ContentValues cv = new ContentValues();

        // Save changes to bird table
        dirty = false;
        // Every region column gets an explicit 'Y' or 'N', so unchecking a box clears a tick
        // stored earlier.
        String ztick;

        // Life ticks ****************************************************
        if (tickwa.isChecked()) {
            ztick = "Y";
            dirty = true;
        } else {
            ztick = "N";
        }
        cv.put("watick", ztick);

        if (ticknt.isChecked()) {
            ztick = "Y";
            dirty = true;
        } else {
            ztick = "N";
        }
        cv.put("nttick", ztick);

        if (ticksa.isChecked()) {
            ztick = "Y";
            dirty = true;
        } else {
            ztick = "N";
        }
        cv.put("satick", ztick);

        if (tickvic.isChecked()) {
            ztick = "Y";
            dirty = true;
        } else {
            ztick = "N";
        }
        cv.put("victick", ztick);

        if (ticknsw.isChecked()) {
            ztick = "Y";
            dirty = true;
        } else {
            ztick = "N";
        }
        cv.put("nswtick", ztick);

        if (tickqld.isChecked()) {
            ztick = "Y";
            dirty = true;
        } else {
            ztick = "N";
        }
        cv.put("qldtick", ztick);

        if (ticktas.isChecked()) {
            ztick = "Y";
            dirty = true;
        } else {
            ztick = "N";
        }
        cv.put("tastick", ztick);

        if (tickmcq.isChecked()) {
            ztick = "Y";
            dirty = true;
        } else {
            ztick = "N";
        }
        cv.put("mcqtick", ztick);

        if (tickxmas.isChecked()) {
            ztick = "Y";
            dirty = true;
        } else {
            ztick = "N";
        }
        cv.put("xmastick", ztick);

        if (ticknflk.isChecked()) {
            ztick = "Y";
            dirty = true;
        } else {
            ztick = "N";
        }
        cv.put("nflktick", ztick);

        if (ticklh.isChecked()) {
            ztick = "Y";
            dirty = true;
        } else {
            ztick = "N";
        }
        cv.put("lhtick", ztick);

        // User ticks
        if (usertickflag == true) {

            // When user ticks are off, user1tick and user2tick are left out of the values, so
            // their stored values are kept.
            if (tickuser1.isChecked()) {
                ztick = "Y";
                dirty = true;
            } else {
                ztick = "N";
            }
            cv.put("user1tick", ztick);

            if (tickuser2.isChecked()) {
                ztick = "Y";
                dirty = true;
            } else {
                ztick = "N";
            }
            cv.put("user2tick", ztick);
        }// end if
        // lifetick is only ever raised here. With any box checked it becomes 'Y'; with none
        // checked the column is not written and keeps its old value. Example: with only Victoria
        // checked, victick is 'Y', the other ten regions are 'N', and lifetick is 'Y'.
        if (dirty == true) {
            cv.put("lifetick", "Y");
        }
        // zref is bound as a parameter of the where clause, so the row is matched on ref.
        db1.update("birddata", cv, "ref=?", new String[]{zref});

        if (usertickflag == true) {
            ContentValues cv1 = new ContentValues();
            cv1.put("tick1name", txtUser1.getText().toString());
            cv1.put("tick2name", txtUser2.getText().toString());
            // A null where clause updates all rows of prefs.
            db1.update("prefs", cv1, null, null);
        }
    }// end onPause

    public void onResume() {
        super.onResume();
    }

    // ****  create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater mi = getMenuInflater();
        // Inflates the menu whose help item is handled in onOptionsItemSelected.
        mi.inflate(R.menu.regionticks_menu, menu);
        return true;
    }// end onCreateOptionsMenu

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.rgmnuHelp:
                // The dialog's title and text views are filled from string resources before it is
                // shown.
                final bdHelpDialog helpDialog = new bdHelpDialog(this);
                TextView vx = (TextView) helpDialog.findViewById(R.id.htext01);
                vx.setText(R.string.rghtext01);
                TextView vt = (TextView) helpDialog.findViewById(R.id.Title01);
                vt.setText(R.string.rgtickshelp);
                helpDialog.show();
                return true;

            default:
                // Any other item falls through to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }// end onOptionsItemSelected


}// end RegionTicks
