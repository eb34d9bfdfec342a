/*
 * Exports the current observation log from the local SQLite database to CSV files on external
 * storage, then optionally clears it. The form is filled from the saved region code in the prefs
 * table and from the first logdata row's date and time. The user picks a region and a protocol
 * from dialogs, and the protocol enables the distance or area input. On save, saveLogDataCheck
 * validates the eBird inputs, then SaveTodayList writes a standard list and SaveBirdList writes an
 * eBird-style file; each reads logdata in ref order and sets the shared saveFailed flag when it
 * fails. That flag decides whether the log is deleted, while today ticks in birddata are cleared
 * regardless, and the activity then closes.
 */
package com.BelbeNor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.util.StringTokenizer;

/**
 * The four buttons registered in onCreate share one onClick switch. The chosen region and protocol
 * live only in the two labels, and both exports read the form inputs at write time rather than
 * storing them.
 */
public class SaveLogs extends ActionBarActivity implements  View.OnClickListener { 
	private CheckBox chkStandard;
	private CheckBox chkeBird;
	private CheckBox chkComplete;
	private CheckBox chkResetIcon;
	private CheckBox chkResetLog;
	
	private Button btnLogCancel;
	private Button btnLogSave;
	private Button btnProtocol;
	private Button btnCountry;
	private Button btnState;
	
	private EditText txtObservers;
	private EditText txtDuration;
	private EditText txtDistance;
	private EditText txtArea;
	private EditText txtStartTime;
	private EditText txtDate;
	private EditText txtNotes;
	private TextView lblProtocol;
	private TextView lblCountry;	
	
	/**
	 * Application object that supplies the shared LifeDatabase; it is read once in onCreate.
	 */
	private MyApplication appdb;
	/**
	 * Coordinate style code passed to SDcard.convertGPS by SaveTodayList. It is refreshed from
	 * preferences in each onResume, which runs after onCreate and before any click, so it is set
	 * by the time a save runs.
	 */
	private Integer GPSformat;
	/**
	 * Scratch outputs of lookUpName, overwritten for each logdata row during the eBird export;
	 * latinname holds the full lname from the last lookup.
	 */
	private String genusname;
	private String speciesname;
	private String latinname;
	/**
	 * Default for the eBird checkbox, read only when logdata has a row and the build is not the
	 * demo.
	 */
	private Boolean ebirddefaultflag;
	/** Set when a checked export wrote no file, so the log is not cleared. */
	private boolean saveFailed;
	
    public LifeDatabase checklistdb;
	/**
	 * db serves every query and db1 every update and delete; both come from the same LifeDatabase
	 * helper.
	 */
	private SQLiteDatabase db;
	private SQLiteDatabase db1;

	/**
	 * Builds the form from the prefs and logdata tables and locks the export checkboxes when there
	 * is nothing that may be saved.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.savelogs);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.steelblue)));
		getSupportActionBar().show();
        this.appdb =(MyApplication)this.getApplication();
        checklistdb = appdb.getChecklistdb();
        db1 = checklistdb.getWritableDatabase();
        db = checklistdb.getReadableDatabase();
        
        btnLogCancel = (Button)this.findViewById(R.id.btnLogCancel);
        btnLogCancel.setOnClickListener(this);	
        btnLogSave = (Button)this.findViewById(R.id.btnLogSave);
        btnLogSave.setOnClickListener(this);	
        btnProtocol = (Button)this.findViewById(R.id.btnProtocol);
        btnProtocol.setOnClickListener(this);	
        btnCountry = (Button)this.findViewById(R.id.btnCountry);
        btnCountry.setOnClickListener(this);	
   
        chkStandard = (CheckBox)this.findViewById(R.id.chkStandard);
        chkResetIcon = (CheckBox)this.findViewById(R.id.chkResetIcon);
        chkResetLog = (CheckBox)this.findViewById(R.id.chkResetLog);
        chkeBird = (CheckBox)this.findViewById(R.id.chkeBird);
        chkComplete = (CheckBox)this.findViewById(R.id.chkComplete);
        
        txtObservers = (EditText)this.findViewById(R.id.txtObservers);
        txtDistance = (EditText)this.findViewById(R.id.txtDistance);
        txtArea = (EditText)this.findViewById(R.id.txtArea);
        txtDate = (EditText)this.findViewById(R.id.txtDate);
        txtStartTime = (EditText)this.findViewById(R.id.txtStartTime);
        txtDuration = (EditText)this.findViewById(R.id.txtDuration);
        txtNotes = (EditText)this.findViewById(R.id.txtNotes);
        
        lblCountry = (TextView)this.findViewById(R.id.lblCountry);
        lblProtocol = (TextView)this.findViewById(R.id.lblProtocol);
              
        //Set country (uses the prefs preferences to determine state)
        Cursor vc1 = db.rawQuery("SELECT * FROM prefs", null);
        // Only the first prefs row is read. An empty country value or an empty table both fall
        // back to AU-NSW, which has the same shape getState produces; SaveBirdList later splits it
        // on '-' into country AU and state NSW.
        if(vc1.moveToNext()){   		
			String temp = vc1.getString(vc1.getColumnIndex("country"));
			if (!temp.contentEquals("")) {
				lblCountry.setText(temp);
			} else {
				lblCountry.setText("AU-NSW");
			}
        } else {
			lblCountry.setText("AU-NSW");
        }
        vc1.close();
        
        // The initial text 'Casual' has a capital C, so it matches neither 'traveling' nor 'area'
        // in saveLogDataCheck, and no distance or area is demanded until a protocol is picked.
        // Both inputs start disabled to match.
        lblProtocol.setText("Casual");
        txtDistance.setEnabled(false); 
        txtArea.setEnabled(false);
    	if(!Constants.DemoVersion) {
    		// Only the first logdata row seeds the date and start time. SaveBirdList writes this
    		// form start time, not each row's own time, on every eBird line.
    		Cursor vc = db.rawQuery("SELECT * FROM logdata", null);
    		if(vc.moveToNext()){   
    			txtDate.setText(vc.getString(vc.getColumnIndex("date")));
    			// Stored times go through SDcard.insertColon before display; SaveTodayList applies
    			// the same call to each row.
    			txtStartTime.setText(SDcard.insertColon(vc.getString(vc.getColumnIndex("time"))));
    			
       	// get default ebird preference 
    	       ebirddefaultflag = PreferenceManager.getDefaultSharedPreferences(getBaseContext())
    	                .getBoolean("ebirddefault", false);

    			// The checkbox mirrors the preference either way, so a checked default also turns
    			// on the eBird validation at save time.
    			if (ebirddefaultflag) {
    				chkeBird.setChecked(true);
    			} else {
    				chkeBird.setChecked(false);
    			}

    		} else {
    			// With no rows, both export boxes are cleared and locked, so a save can only run
    			// the reset options. Each export would also return early on an empty cursor.
    			Toast.makeText(this, "There are no log entries to save!",  Toast.LENGTH_LONG).show();
    			chkeBird.setChecked(false);
    			chkStandard.setChecked(false);
    			chkeBird.setClickable(false);
    			chkStandard.setClickable(false);
    		}
    		vc.close();
    	} else {  //no saving allowed
   			// Demo builds lock the exports the same way; each export method also checks
   			// Constants.DemoVersion itself.
   			Toast.makeText(this, "Saving not enabled in demo version!",  Toast.LENGTH_LONG).show();
			chkeBird.setChecked(false);
			chkStandard.setChecked(false);
			chkeBird.setClickable(false);
			chkStandard.setClickable(false);
		
    	}
    }
       
    @Override
    public void onPause() {  
       super.onPause();  // Always call the superclass method first      
	}

    /**
     * Integer.valueOf throws NumberFormatException if the stored GPSformat string is not numeric;
     * the default "3" applies only when the key is absent.
     */
    @Override
	protected void onResume() {
		super.onResume();
        // get GPS format preferences
        GPSformat = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getBaseContext())
                .getString("GPSformat", "3"));
    }
       
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.savelogs_menu, menu);
        return true;
    }
    
    /**
     * Only the help item is handled here; other items go to the superclass, whose result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	bdHelpDialog helpDialog;
    	Boolean result;
        switch (item.getItemId()) {
          case R.id.svmnuHelp:
        		// do help dialog
        		helpDialog = new bdHelpDialog(this);
        		((TextView)helpDialog.findViewById(R.id.htext01)).setText(R.string.svhtext01);
        		((TextView)helpDialog.findViewById(R.id.hlinktext)).setText(R.string.eBirdHelp);
        		((TextView)helpDialog.findViewById(R.id.Title01)).setText(R.string.savlogshelp);
        		helpDialog.show();
        		result = true;
	        	break;
	        default:
	        	result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
	public void onClick(View v) {
		ContentValues cv;
		switch (v.getId()) {
	    case R.id.btnCountry:
			// Each entry has the form 'display name: code', and getState keeps only the code. The
			// chosen code is shown and written to every prefs row, because the update has no where
			// clause.
			final CharSequence[] Stateitems = {
					"ACT: AU-ACT", "NSW: AU-NSW", "Northern Territory: AU-NT",
					"Queensland: AU-QLD", "South Australia: AU-SA", "Tasmania: AU-TAS",
					"Victoria: AU-VIC", "Western Australia: AU-WA", 
					"Christmas Is: CX-", "Norfolk Is: NF-"};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select State");
			builder.setItems(Stateitems, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int litem) {
			    	// For example, 'Norfolk Is: NF-' gives 'NF-'. SaveBirdList's '-' tokenizer
			    	// then yields country NF and an empty state, because StringTokenizer returns
			    	// no empty tokens.
			    	lblCountry.setText(getState(Stateitems[litem].toString()));
			        ContentValues cv = new ContentValues();
		    	   	cv.put("country", getState(Stateitems[litem].toString()));
		    	   	db1.update("prefs", cv, null, null);
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;					
	    case R.id.btnProtocol:
			// Protocol names are lowercase, and saveLogDataCheck compares against exactly
			// 'traveling' and 'area'.
			final CharSequence[] items = {"casual", "stationary", "traveling", "area"};
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setTitle("Select Protocol");
			builder2.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int litem) {
			    	lblProtocol.setText(items[litem]);
			    	// Only the input that matches the protocol is enabled. The other keeps any
			    	// text it had, and SaveBirdList still parses both.
			    	if (items[litem].toString().contentEquals("traveling")) {  //enable distance box 
			    	 txtDistance.setEnabled(true); 
			    	 txtArea.setEnabled(false);		    		
			    	} else if (items[litem].toString().contentEquals("area")) { //enable area box
				    	 txtDistance.setEnabled(false); 
				    	 txtArea.setEnabled(true);		   
			    	} else {
				    	 txtDistance.setEnabled(false); 
				    	 txtArea.setEnabled(false);						    		
			    	}
			    }
			});
			AlertDialog alert2 = builder2.create();
			alert2.show();
			break;					
	    case R.id.btnLogSave: 
	    	// A validation failure shows a dialog and leaves the activity open, with nothing
	    	// written or cleared.
	    	if (saveLogDataCheck()) {
		    	// Reset before the exports so that only failures from this press can block
		    	// clearing the log. If neither export is checked, or logdata is empty, the flag
		    	// stays false and the log may be cleared.
		    	saveFailed = false;
		    	// process checkbox options
		    	if (chkStandard.isChecked()) {
		    		SaveTodayList();   // standard today list options
		    	}
		    	if (chkeBird.isChecked()) {
		    		SaveBirdList();   // Bird list required for eBird
		    	}
		    	if(chkResetLog.isChecked() && !saveFailed) {
		    		// Deletes every log row and blanks the today value in all prefs rows.
		    		db1.execSQL("DELETE FROM logdata");
		    		cv = new ContentValues();
		    	    cv.put("today", "");
		    	    db1.update("prefs", cv, null, null);	    	
		    	}
		    	if(chkResetIcon.isChecked()) {
		    		cv = new ContentValues();
		    	    cv.put("todaytick", "N");
		    	    // Only rows whose todaytick is 'Y' are matched and set to 'N'.
		    	    db1.update("birddata", cv, "todaytick=?", new String[] {"Y"});		    	
		    	}
		    	// The screen closes after saving. After a failed export the log is kept; the today
		    	// ticks are still reset when asked.
		    	finish();
	    	}

	    	break;					
	    case R.id.btnLogCancel: 
	    	// Leaves without writing or clearing anything.
	    	finish();
	    	break;					
	    
		}

	}

	/**
	 * Writes one CSV line per logdata row in ref order, with no header row, to a timestamped file
	 * under the ebird folder on external storage. Species names come from birddata through
	 * lookUpName. Checklist-wide values (start time, region, protocol, observers, duration,
	 * completeness, distance, area and notes) come from the form and repeat on every line. Each
	 * failure path sets saveFailed, while an empty log returns without writing or setting the
	 * flag.
	 */
	private void SaveBirdList() {
        String fname;
        File chkfile;
        
        // The first row in ref order supplies the site used in the file name, so a log that spans
        // several sites is named after that row only.
        Cursor vc1 = db.rawQuery("SELECT * FROM logdata ORDER BY ref ASC", null);
		if(vc1.moveToNext()){    		   
		    // Missing storage or a demo build skips writing; the else branch below sets saveFailed
		    // and shows a toast.
		    if (SDcard.hasStorage(true) && !Constants.DemoVersion) {
		            BufferedWriter out = null;
		            try {
		        		// Opening file for output
		               	File root = Environment.getExternalStorageDirectory();
		               	if (root.canWrite()) {  
		               		File tstDir = new File(root + "/AUSBirdingChecklist/ebird/");
		               		if (!tstDir.exists()) {
		               			// mkdir creates one level only, so the AUSBirdingChecklist folder
		               			// must already exist. Otherwise new FileWriter throws and the
		               			// IOException branch reports it.
		               			tstDir.mkdir();
		               		}
		               		String locname = vc1.getString(vc1.getColumnIndex("site"));
		               		if (locname != null && !locname.contentEquals("")) {
		               			// Name shape is '<date> <time> eBird <site>.csv', with the site
		               			// passed through SDcard.chkSpecialChar; a null or empty site drops
		               			// that part.
		               			fname = SDcard.getTodaysDate()+" "+SDcard.getTodaysTime(false)+" eBird "+SDcard.chkSpecialChar(locname)+".csv";
		               		} else {
		               			fname = SDcard.getTodaysDate()+" "+SDcard.getTodaysTime(false)+" eBird.csv";
		               		}
			               	chkfile = new File(root + "/AUSBirdingChecklist/ebird/", fname);
			                FileWriter chkwriter = new FileWriter(chkfile);
			                out = new BufferedWriter(chkwriter);
 		                
		            		// Counts written lines for the success toast.
		            		int n = 0;
		            		while(vc1.isAfterLast() == false) {
		            			String zref = vc1.getString(vc1.getColumnIndex("ref"));
		            			// Cleared before each lookup; lookUpName also blanks them when the
		            			// ref has no birddata row.
		            			genusname = "";
		            			speciesname = "";
		                		lookUpName(zref);
		            			// Iterate over each cursor
		            	        String outline = " ,"+genusname+","+speciesname+",";
		            	        outline = outline+vc1.getString(vc1.getColumnIndex("no"))+",";
		            	        outline = outline+vc1.getString(vc1.getColumnIndex("notes"))+",";
		            	        outline = outline+vc1.getString(vc1.getColumnIndex("site"))+",";
		            	        outline = outline+vc1.getString(vc1.getColumnIndex("latitude"))+",";
		            	        outline = outline+vc1.getString(vc1.getColumnIndex("longitude"))+",";          	        
		            	        String temp = vc1.getString(vc1.getColumnIndex("date")); 
		            	        Date dtemp;
		        	         	try {
		        	         		// Date.valueOf accepts only yyyy-mm-dd text, and the parsed
		        	         		// date is rewritten below as MM/dd/yyyy.
		        	         		dtemp = Date.valueOf(temp);
		        	         	} catch (IllegalArgumentException e) { // unparseable date, fall back to today
		        	         		dtemp = Date.valueOf(SDcard.getTodaysDate());
		        	         	}
		        	         	CharSequence temp1 = DateFormat.format("MM/dd/yyyy", dtemp);
		            	        outline = outline+temp1.toString()+",";
		            	        outline = outline+txtStartTime.getText().toString()+",";	
		            	        temp = lblCountry.getText().toString();
		            	        // The region code splits on '-': 'AU-NSW' gives t1 'AU' and t2
		            	        // 'NSW', which are written state first, then country.
		            	        StringTokenizer tokens = new StringTokenizer(temp,"-");
		            	        String t1;
		            	        String t2;
		            	        
		            	        if (tokens.hasMoreTokens()) {
		            	        	t1 = tokens.nextToken();  //country
		            			} else {
		            				t1 = "";
		            			}
		            	        if (tokens.hasMoreTokens()) {
		            	        	t2 = tokens.nextToken();  //state
		            			} else {
		            				t2 = "";
		            			}
		            	        
		            	        
		            	        outline = outline+t2+",";  //State
		            	        outline = outline+t1+",";	//Country
		            	        
		            	        outline = outline+lblProtocol.getText().toString()+",";
		            	        outline = outline+txtObservers.getText().toString()+",";
		            	        outline = outline+txtDuration.getText().toString()+",";
		            	        if (chkComplete.isChecked()) {
		            	        	outline = outline+"Y,";
		            	        } else {
		            	        	outline = outline+"N,";
		            	        }
	           	        
		            	        Double calc;
		            	        try {
		            	        	// Distance text is taken as kilometres and multiplied by 0.62,
		            	        	// so 5 becomes about 3.1. Empty or unparseable text counts as
		            	        	// 1.0 and becomes 0.62. The value is written even when the
		            	        	// protocol disabled the input.
		            	        	calc = Double.parseDouble(txtDistance.getText().toString());
		            			} catch(NumberFormatException e) {
		            				calc = 1.0;
		            			}
		            	        temp = String.valueOf(calc * 0.62);  // convert Km to miles
		            	        outline = outline+temp+",";
		            	      
		            	        try {
		            	        	// Area text is taken as hectares and multiplied by 2.471, so 2
		            	        	// becomes about 4.94. A blank input again counts as 1.0 and
		            	        	// becomes 2.471.
		            	        	calc = Double.parseDouble(txtArea.getText().toString());
		            			} catch(NumberFormatException e) {
		            				calc = 1.0;
		            			}
		            	        temp = String.valueOf(calc * 2.471);  // convert hectares to acres
		            	        
		            	        outline = outline+temp+",";  
		            	        outline = outline+txtNotes.getText().toString();
		            	        // Lines end with the platform separator written by newLine.
		            	        out.write(outline);
		            	        out.newLine();	            	        
		            			// The loop starts on the row already selected by the first
		            			// moveToNext, so advancing at the end lets isAfterLast stop it
		            			// after the last row.
		            			vc1.moveToNext();
		            			n++;
		            			// End of iterating over cursor
		            		}
		            		// On an IOException the catch below shows a toast and closes the writer;
		            		// the cursor is closed at the end of the method.
		            		out.close();
			               	Toast.makeText(this, "Successfully wrote " + n + " records to " + fname,
			               			Toast.LENGTH_SHORT).show();
		               } else {
			               	// The storage root is not writable, so nothing is written and the log
			               	// is kept.
			               	saveFailed = true;
			               	Toast.makeText(this, "Unable to save file to SD card, please check and try again!",
		               			Toast.LENGTH_SHORT).show();
		               }
		            } catch (IOException e) {
		               	saveFailed = true;
		               	Toast.makeText(this, "Unable to save file to SD card - " + e.toString(),
		               			Toast.LENGTH_SHORT).show();
		               	// Errors on close are ignored so the toast about the first failure still
		               	// stands.
		               	try { if (out != null) out.close(); } catch (IOException e2) { }
		            }
		        } else {
		        	saveFailed = true;
		        	if(Constants.DemoVersion) {
		        		Toast.makeText(this, "Saving not enabled in Demo Version!", Toast.LENGTH_LONG).show();
		        	} else {
		        		Toast.makeText(this, "No SD card to save current records to, please make SD card available and try again!", Toast.LENGTH_LONG).show();
		        	}
		        }
		}
		// The cursor is closed on every path, including an empty log.
		vc1.close();
	}

	/**
	 * Returns true at once when the eBird export is unchecked. Otherwise it gathers every problem
	 * into one message: a missing duration, and, for the traveling or area protocols, a value that
	 * is not a number above zero. A blank duration plus distance 'abc' under traveling reports
	 * both. Any problem shows a modal OK dialog and returns false.
	 */
	private boolean saveLogDataCheck() {
		boolean bad= false;
		String msg1 = "";
		Double n;
		if(chkeBird.isChecked()) {  // only do eBird dialog prompts
			// check duration not empty
			if (txtDuration.getText().toString().contentEquals("")) {
				bad = true;
				msg1 = "Duration is required! ";
			}
			if (lblProtocol.getText().toString().contentEquals("traveling")) {
				try {
					// Unparseable text becomes 0.0, so it fails the same above-zero test as a zero
					// or negative entry.
					n = Double.valueOf(txtDistance.getText().toString());
				} catch (NumberFormatException e) {
					n = 0.0;
				}
				if (n <= 0.0) {
					bad = true;
					msg1 = msg1 + "Distance must be entered! ";
				}
			}
			
			if (lblProtocol.getText().toString().contentEquals("area")) {
				try {
					n = Double.valueOf(txtArea.getText().toString());
				} catch (NumberFormatException e) {
					n = 0.0;
				}
				if (n <= 0.0) {
					bad = true;
					msg1 = msg1 + "Area must be entered! ";
				}
			}
									
    		if (bad) { // tell the user what is missing
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			// The dialog cannot be cancelled, and its OK handler only dismisses it.
    			builder.setMessage("No action taken! " + msg1)
    			       .setCancelable(false)
   			           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    			           public void onClick(DialogInterface dialog, int id) {
    			             }
    			           });
    			AlertDialog alert = builder.create();
    			alert.show();			
    			return false;
    		} else {
    			return true;
    		}
		}
		return true;
	}

	/**
	 * Returns the text after the first ':' minus its first character, which is the space in the
	 * state list entries, so 'Victoria: AU-VIC' gives 'AU-VIC'. Input with no ':' makes the second
	 * nextToken throw NoSuchElementException.
	 */
	private String getState(String string) {
		StringTokenizer tokens = new StringTokenizer(string,":");
		tokens.nextToken();
		String temp = tokens.nextToken();
		return temp.substring(1, temp.length());

	}

	/**
	 * Finds the birddata row whose ref matches and splits its lname on spaces into genus and
	 * species. Words after the second are dropped, a one-word name leaves species empty, and a
	 * missing row blanks both. The results go to the fields SaveBirdList reads right after the
	 * call.
	 */
	private void lookUpName(String zref) {
    	Cursor vc = db.rawQuery("SELECT * FROM birddata WHERE ref=?", new String[] {zref});
		if(vc.moveToNext()){  
			latinname = vc.getString(vc.getColumnIndex("lname"));
    		StringTokenizer tokens = new StringTokenizer(latinname," ");
    		if (tokens.hasMoreTokens()) {
    			genusname = tokens.nextToken();
    		} else {
    			genusname = "";
    		}
    		if (tokens.hasMoreTokens()) {
    			speciesname = tokens.nextToken();
    		} else {
    			speciesname = "";
    		}
		} else {
			genusname = "";
			speciesname = "";
		}
		vc.close();
	}

	/**
	 * Writes the log as a standard CSV with a header row, one line per logdata row in ref order,
	 * to a timestamped file under the todaylists folder. Unlike the eBird file, every value comes
	 * from the row itself, empty text becomes '-', and coordinates are converted using the
	 * GPSformat preference. Failures set saveFailed the same way as in SaveBirdList.
	 */
	private void SaveTodayList() {
        String fname;
        File chkfile;
        String outline="";
        
        Cursor vc1 = db.rawQuery("SELECT * FROM logdata ORDER BY ref ASC", null);
		if(vc1.moveToNext()){    
		         if (SDcard.hasStorage(true) && !Constants.DemoVersion) {
		             BufferedWriter out = null;
		             try {
		         		// Opening file for output
		                	File root = Environment.getExternalStorageDirectory();
		                	if (root.canWrite()) {  
		                		File tstDir = new File(root + "/AUSBirdingChecklist/todaylists/");
		                		if (!tstDir.exists()) {
		                			tstDir.mkdir();
		                		}
	    
		                		String locname = vc1.getString(vc1.getColumnIndex("site"));
		                		if (locname != null && !locname.contentEquals("")) {
		                			// Name shape is '<date> <time> <site>.csv', with no eBird tag,
		                			// or '<date> <time> todaylist.csv' when the first row has no
		                			// site.
		                			fname = SDcard.getTodaysDate()+" "+SDcard.getTodaysTime(false)+" "+SDcard.chkSpecialChar(locname)+".csv";
		                		} else {
		                			fname = SDcard.getTodaysDate()+" "+SDcard.getTodaysTime(false)+" todaylist.csv";
		                		}
			                	chkfile = new File(root + "/AUSBirdingChecklist/todaylists/", fname);
			                    FileWriter chkwriter = new FileWriter(chkfile);
			                    out = new BufferedWriter(chkwriter);
	            
			                    // There are 18 header columns, and the row builder below keeps the
			                    // same order, including longitude before latitude.
			                    outline = "Ref,No,Bird name,Date,Time,Location,Longitude,Latitude,Heard,Photo,Video,Taped,Male,Female,Immature,Dead,Notes,GPS accuracy";
	            	            out.write(outline);
	            	            out.newLine();

		                		int n = 0;
		                		while(vc1.isAfterLast() == false) {
		                			// Iterate over each cursor
		                	        outline = vc1.getString(vc1.getColumnIndex("ref"))+",";
		                	        if (vc1.getString(vc1.getColumnIndex("no")).contentEquals("")) {
		                	        	outline = outline+"-,";
		                	        } else {
		                	        	outline = outline+vc1.getString(vc1.getColumnIndex("no"))+",";
		                	        }		                	        
		                	        // The common name is written as stored, without '-'
		                	        // substitution.
		                	        outline = outline+vc1.getString(vc1.getColumnIndex("cname"))+",";	   
		                	        if (vc1.getString(vc1.getColumnIndex("date")).contentEquals("")) {
		                	        	outline = outline+"-,";
		                	        } else {
		                	        	outline = outline+vc1.getString(vc1.getColumnIndex("date"))+",";
		                	        }
		                	        if (vc1.getString(vc1.getColumnIndex("time")).contentEquals("")) {
		                	        	outline = outline+"-,";
		                	        } else {
		                	        	outline = outline+SDcard.insertColon(vc1.getString(vc1.getColumnIndex("time")))+",";
		                	        }
		                	        if (vc1.getString(vc1.getColumnIndex("site")).contentEquals("")) {
		                	        	outline = outline+"-,";
		                	        } else {
		                	        	outline = outline+vc1.getString(vc1.getColumnIndex("site"))+",";
		                	        }
		                	        // Only longitude is tested. An empty one writes '-' for both
		                	        // coordinates; otherwise both are read as doubles and
		                	        // formatted by SDcard.convertGPS, with the last argument true
		                	        // for latitude.
		                	        if (vc1.getString(vc1.getColumnIndex("longitude")).contentEquals("")) {
		                	        	outline = outline+"-,-,";
		                	        } else {
		                	        	outline = outline+SDcard.convertGPS(vc1.getDouble(vc1.getColumnIndex("longitude")),GPSformat, false)+",";
		                	        	outline = outline+SDcard.convertGPS(vc1.getDouble(vc1.getColumnIndex("latitude")),GPSformat, true)+",";
		                	        }
		                	        // Heard, photo, video and taped are copied as stored, without
		                	        // '-' substitution.
		                	        outline = outline+vc1.getString(vc1.getColumnIndex("heard"))+",";
		                	        outline = outline+vc1.getString(vc1.getColumnIndex("photo"))+",";
		                	        outline = outline+vc1.getString(vc1.getColumnIndex("video"))+",";
		                	        outline = outline+vc1.getString(vc1.getColumnIndex("taped"))+",";	
		                	        if (vc1.getString(vc1.getColumnIndex("male")).contentEquals("")) {
		                	        	outline = outline+"-,";
		                	        } else {
		                	        	outline = outline+vc1.getString(vc1.getColumnIndex("male"))+",";
		                	        }
		                	        if (vc1.getString(vc1.getColumnIndex("female")).contentEquals("")) {
		                	        	outline = outline+"-,";
		                	        } else {
		                	        	outline = outline+vc1.getString(vc1.getColumnIndex("female"))+",";
		                	        }
		                	        if (vc1.getString(vc1.getColumnIndex("imm")).contentEquals("")) {
		                	        	outline = outline+"-,";
		                	        } else {
		                	        	outline = outline+vc1.getString(vc1.getColumnIndex("imm"))+",";
		                	        }
		                	        if (vc1.getString(vc1.getColumnIndex("dead")).contentEquals("")) {
		                	        	outline = outline+"-,";
		                	        } else {
		                	        	outline = outline+vc1.getString(vc1.getColumnIndex("dead"))+",";
		                	        }
		                	        if (vc1.getString(vc1.getColumnIndex("notes")).contentEquals("")) {
		                	        	outline = outline+"-,";
		                	        } else {
		                	        	outline = outline+vc1.getString(vc1.getColumnIndex("notes"))+",";
		                	        }
		                	        if (vc1.getString(vc1.getColumnIndex("accuracy")).contentEquals("")) {
		                	        	// The last column has no trailing comma. A non-empty
		                	        	// accuracy is read again as a float, so a stored '5' is
		                	        	// written as 5.0.
		                	        	outline = outline+"-";
		                	        } else {
		                	        	outline = outline+vc1.getFloat(vc1.getColumnIndex("accuracy"));
		                	        }
		                	        
		                	        out.write(outline);
		                			out.newLine();
		                	        
		                			vc1.moveToNext();
		                			n++;
		                			// End of iterating over cursor
		                		}
		                		// An IOException from this close goes to the catch below, the same
		                		// as a write error.
		                		out.close();

			               	Toast.makeText(this,  "Successfully wrote " + n + " records to " + fname,
			               			Toast.LENGTH_SHORT).show();
		                } else {
			               	saveFailed = true;
			               	Toast.makeText(this, "Unable to save file to SD card, please check and try again!",
		               			Toast.LENGTH_SHORT).show();
		                }
		           } catch (IOException e) {
		               	saveFailed = true;
		               	Toast.makeText(this, "Unable to save file to SD card - " + e.toString(),
		               			Toast.LENGTH_SHORT).show();
		               	try { if (out != null) out.close(); } catch (IOException e2) { }
		            }
		        } else {
		        	saveFailed = true;
		        	if(Constants.DemoVersion) {
		        		Toast.makeText(this, "Saving not enabled in Demo Version!", Toast.LENGTH_LONG).show();
		        	} else {
		        		Toast.makeText(this, "No SD card to save current records to, please make SD card available and try again!", Toast.LENGTH_LONG).show();
		        	}
		        }
			}
		vc1.close();
	}

}
