/*
 * Builds the settings screen from the mypreference XML and adds an alternate-language checkbox
 * when the prefs table names a language. It also wires click handlers for the about, web-links,
 * restore-log and reload-database entries. onCreate reads the language and bird-data version from
 * the first prefs row into fields, and the about dialog shows that version later. The restore and
 * reload entries do no work here: after the user confirms, they finish the activity with result
 * code 6 or 5 for the launching activity to handle.
 */
package com.BelbeNor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.TextView;

public class SetPreference extends PreferenceActivity {

	public SQLiteDatabase db;
	public LifeDatabase checklistdb;
	private MyApplication appdb;
	/**
	 * Language name from the first prefs row; an empty value means no alternate-language checkbox
	 * is added.
	 */
	String language;
	/**
	 * Bird-data version from the prefs row, later shown in the about dialog; it stays null if the
	 * prefs table has no rows.
	 */
	String chkver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    
	    addPreferencesFromResource(R.xml.mypreference);
	    
	    appdb = (MyApplication)getApplication();
		checklistdb = appdb.getChecklistdb();	
		db = checklistdb.getReadableDatabase();
	    
	    // Get alternate language and version number from prefs table
		Cursor vc = db.rawQuery("SELECT * FROM prefs", null);
		// Only the first prefs row is read; an empty table leaves both fields unset and skips the
		// checkbox.
		if(vc.moveToNext()){
			language = vc.getString(vc.getColumnIndex("language"));
			chkver = vc.getString(vc.getColumnIndex("version"));
		
		if(!language.contentEquals("")){
		
		    PreferenceScreen myPrefScreen = getPreferenceScreen();
		    // Created in code so that it appears only when a language name is present; its checked
		    // state is saved under the key alt_lang_enable.
		    CheckBoxPreference langPref = new CheckBoxPreference(this);
		    langPref.setKey("alt_lang_enable");
		    langPref.setTitle("Alternate language");

		    langPref.setSummary("Enable " + language + " language for alternate bird name and URL link.");
		    myPrefScreen.addPreference(langPref);
		   }
		}
		vc.close();
		
		Preference aboutPref = findPreference("aboutPref");
		
		aboutPref.setOnPreferenceClickListener
		(new Preference.OnPreferenceClickListener() {
		
		public boolean onPreferenceClick(Preference preference) {
		
			showAboutDialog();
			// Returning true marks the click as handled.
			return true;
			}
		});
		
		Preference webLinks = findPreference("webLinks");
		
		webLinks.setOnPreferenceClickListener
		(new Preference.OnPreferenceClickListener() {
		
		public boolean onPreferenceClick(Preference preference) {
		
			showWebDialog();
			return true;
			}
		});
		
		Preference restoreLog = findPreference("restoreLog");
		
		restoreLog.setOnPreferenceClickListener
		(new Preference.OnPreferenceClickListener() {
		
		public boolean onPreferenceClick(Preference preference) {
		
	        		AlertDialog.Builder builder = new AlertDialog.Builder(SetPreference.this);
	                // Non-cancelable, so the back key does not dismiss the dialog; the user must
	                // pick Reload or Cancel.
	                builder.setMessage("This will replace current sighting log with last one saved - only attempt this if you lost your data eg because of application upgrade.")
	                		.setTitle("Restore lost log")
	                		.setCancelable(false)
	                		.setPositiveButton("Reload",
	                				new DialogInterface.OnClickListener() {
	                			
	                			public void onClick(DialogInterface dialog, int id){
	                				// Result code 6 reaches the activity that opened this screen
	                				// once finish runs; the restore itself is not done here.
	                				setResult(6);
	                	    		
	                	    		finish();	
	                			}
	                		})
	                		.setNegativeButton("Cancel",
	                				new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int id) {
	                					dialog.cancel();
	                				}
	                		});
	                
	                AlertDialog alert = builder.create();
	                alert.show();
			return true;
			}
		});
		
		Preference reloadDB = findPreference("reloadDB");
		
		reloadDB.setOnPreferenceClickListener
		(new Preference.OnPreferenceClickListener() {
		
		public boolean onPreferenceClick(Preference preference) {
		
	        		AlertDialog.Builder builder = new AlertDialog.Builder(SetPreference.this);
	                builder.setTitle("Reload bird database")
	                		.setMessage("You should only reload the database if the initial install was interrupted. Are you sure you want to reload?")
	                		.setCancelable(false)
	                		.setPositiveButton("Reload",
	                				new DialogInterface.OnClickListener() {
	                			
	                			public void onClick(DialogInterface dialog, int id){
	                				// Same pattern as the restore entry, but with result code 5
	                				// for the reload request.
	                				setResult(5);
	                	    		
	                	    		finish();	
	                			}
	                		})
	                		.setNegativeButton("Cancel",
	                				new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int id) {
	                					dialog.cancel();
	                				}
	                		});
	                
	                AlertDialog alert = builder.create();
	                alert.show();
			return true;
			}
		});
	}
		
		
  private void showAboutDialog() {
	  

	  AboutDialog ad = new AboutDialog(this);
	  TextView text1 = (TextView) ad.findViewById(R.id.TextView02);
      // Version text combines the bird-data version read in onCreate, a fixed database version
      // line and the running Android release.
      text1.setText("Bird data update = "+ chkver +
      				"\nDatabase version = 4" +
      				"\nAndroid " + Build.VERSION.RELEASE + "\n");
            
      TextView text2 = (TextView) ad.findViewById(R.id.TextView01);
      // In the demo build the first text view is replaced by the demo notice; otherwise it keeps
      // its layout text.
      if(Constants.DemoVersion){
		  text2.setText(R.string.demoaboutdialog);
      }
      
      ad.show();
     
    }
    
    private void showWebDialog() {
    	
    	WebDialog webDialog = new WebDialog(this);
        
    	webDialog.show();
        }
  }
