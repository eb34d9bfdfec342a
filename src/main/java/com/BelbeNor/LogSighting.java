/*
 * Records, revises, browses and deletes sightings of one bird, chosen by the "bid" extra, in the
 * logdata table, and keeps that bird's birddata row and the prefs table in step. onCreate reads
 * the bird row and the day-start marker. onResume opens logCursor over the bird's log rows and
 * either shows the first row or sets up a blank form. Button clicks then save through saveLogEntry
 * into the shared cv1, step through the cursor, or delete through ClearLogEntry. GPS state comes
 * from onLocationChanged, which stores the latest fix and its time, and from MyGPSListener, which
 * decides isGpsFix. onPause stops location updates, sets tick columns when log rows exist, and
 * closes logCursor, which onResume reopens.
 */
package com.BelbeNor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The activity itself is both the click listener for every button and the LocationListener passed
 * to requestLocationUpdates and removeUpdates, so all callbacks run against the same fields.
 */
public class LogSighting extends ActionBarActivity implements View.OnClickListener,LocationListener 
{
    private Button btnLog;
    private Button btnLogClear;
    private Button btnLogUpdate;
    private Button btnLogNew;
    private Button btnBirdDetails;
    private Button btnGPS;
    private Button btnClearGPS;
    private Button btnMap;
    private Button btnCycle;
	/**
	 * Coordinates attached to the next saved entry; a longitude of 0 is read elsewhere as "no GPS
	 * set".
	 */
	private Double slong;
	private Double slat;
	private Float gpsacc;
	/**
	 * Shared scratch values: saveLogEntry fills it, and the Log and Update branches write it at
	 * once, then replace it for the birddata and prefs updates. Writing it must come straight
	 * after saveLogEntry.
	 */
	private ContentValues cv1;
	private EditText txtnumber;
	private EditText txtlocation;
	private EditText txtnotes;
	private EditText txtMale;
	private EditText txtFemale;
	private EditText txtImm;
	private EditText txtDead;
	private CheckBox chkHeard;
	private CheckBox chkPhoto;
	private CheckBox chkVideo;
	private CheckBox chkTaped;
	private Boolean logclose;
    private Boolean mapsClass;
    /**
     * Opened in onResume and closed in onPause, so click handlers that use it rely on the activity
     * being resumed.
     */
    private Cursor logCursor;
    /**
     * Selects the coordinate text style; 1, 2 and 3 each set a label in onResume and the value is
     * passed to SDcard.convertGPS.
     */
    private Integer GPSformat;
    /**
     * The _id of the log row on screen, or -1 when the form is a new, unsaved entry.
     */
    private Integer curLogID;
    private TextView txtgpslong;
    private TextView txtgpslat;
    /**
     * The bird's ref value, the key for its logdata rows and for birddata updates.
     */
    private String birdRef;
    long birdid;
    /**
     * Empty when the species value starts with 'S' or 'I'; otherwise the species value itself,
     * used in onPause as a second birddata ref whose lifetick is set.
     */
    private String zSpeciesLink;
    /**
     * Holds "No" when the second language is off; any other value is appended in brackets to the
     * saved name.
     */
    private String altName;
    private Boolean altLangFlag;
    private TextView lblgpsformat;
    private TextView txtbdname;
    private TextView txttoday;
    /**
     * True once prefs.today holds a start time; checkTodaySet writes the time only while this is
     * false.
     */
    private Boolean todayflag;
    private char ch;
    /**
     * A birddata column name from SDcard.decodeRegionTick; the value "lifetick" means no column
     * beyond lifetick is set.
     */
    private String regionTick;
    private TextView txtdatelogged;
    private TextView txttimelogged;
	private MyApplication appdb;
	public LifeDatabase checklistdb;
	/**
	 * db serves reads and db1 serves writes, both taken from the same LifeDatabase.
	 */
	private SQLiteDatabase db;
	private SQLiteDatabase db1;
	
	private LocationManager lmgr;
	private Location lastKnownLocation;
	String best;
	private Boolean locationChangedFlag;
	/**
	 * Taken from SystemClock.elapsedRealtime, so it is compared with the same clock in
	 * MyGPSListener and not with wall time.
	 */
	private long lastKnownLocationTimeMillis=0;
	private boolean isGpsFix=false;
	private GpsStatus.Listener myGPSListener;
	/**
	 * Minimum gap between location updates; with updateDistance 0, no update is skipped for lack
	 * of movement.
	 */
	final int updateTime=2000; //milliseconds
    final int updateDistance=0; //metres
    
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // Fields are all bound before any database work, because later steps write into the text
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loggingview);
        
    	//set action bar background color
    	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.steelblue)));
    	getSupportActionBar().show();
    	
        btnLog = (Button)findViewById(R.id.btnLog);
        btnLog.setOnClickListener(this);

        btnLogClear = (Button)findViewById(R.id.btnLogClear);
        btnLogClear.setOnClickListener(this);

        btnLogUpdate = (Button)findViewById(R.id.btnLogUpdate);
        btnLogUpdate.setOnClickListener(this);

        btnLogNew = (Button)findViewById(R.id.btnLogNew);
        btnLogNew.setOnClickListener(this);

        btnGPS = (Button)findViewById(R.id.btnGPS);
        btnGPS.setOnClickListener(this); 

        btnClearGPS = (Button)findViewById(R.id.btnClearGPS);
        btnClearGPS.setOnClickListener(this); 

        btnMap = (Button)findViewById(R.id.btnMap);
        btnMap.setOnClickListener(this);
        
        btnCycle = (Button)findViewById(R.id.btnCycle);
        btnCycle.setOnClickListener(this);

		btnBirdDetails = (Button)findViewById(R.id.btnBirdDetails);
		btnBirdDetails.setOnClickListener(this);

		txtbdname = (TextView)findViewById(R.id.bdname);
		txttoday = (TextView)findViewById(R.id.txttoday);
		
		txtdatelogged = (TextView)findViewById(R.id.txtdatelogged);
		txttimelogged = (TextView)findViewById(R.id.txttimelogged);
		txtgpslong = (TextView)findViewById(R.id.gpslong);
		txtgpslat = (TextView)findViewById(R.id.gpslat);
		txtnumber = (EditText)findViewById(R.id.number);
		txtlocation = (EditText)findViewById(R.id.location);
		txtnotes = (EditText)findViewById(R.id.notes);
		txtMale = (EditText)findViewById(R.id.txtlogmale);
		txtFemale = (EditText)findViewById(R.id.txtlogfemale);
		txtImm = (EditText)findViewById(R.id.txtlogimm);
		txtDead = (EditText)findViewById(R.id.txtlogdead);
		lblgpsformat = (TextView)findViewById(R.id.lblgpsformat);
		chkHeard = (CheckBox)findViewById(R.id.heardtick);
		chkPhoto = (CheckBox)findViewById(R.id.phototick);
		chkVideo = (CheckBox)findViewById(R.id.videotick);
		chkTaped = (CheckBox)findViewById(R.id.tapedtick);
	
        // The shared database helper comes from the application object and not from this activity.
        appdb=((MyApplication)getApplication());
		checklistdb=appdb.getChecklistdb();
		
 	    locationChangedFlag=false;
 	    // get registered location manager
 	    lmgr= (LocationManager) getSystemService(LOCATION_SERVICE);
 	    // set default location provider
 	    best="gps";
 	    // No fix is assumed until MyGPSListener reports GPS_EVENT_FIRST_FIX.
 	    isGpsFix= false;
 	    // create and add gps status listener
 	       myGPSListener = new MyGPSListener();
 	       // Status events drive isGpsFix; the listener is removed in onDestroy. Location updates
 	       // are requested separately in onResume and stopped in onPause.
 	       lmgr.addGpsStatusListener(myGPSListener);
 	       
		Intent intent = getIntent();
		// Decodes the raw "region" extra into the column name used in onPause; the raw extra is
		// passed on again in the Bird Details branch.
		regionTick=SDcard.decodeRegionTick(intent.getStringExtra("region"));
		slong=(double) 0;
		slat=(double) 0;
		gpsacc=(float) 0;
		// Without a "bid" extra this is 0, and the birddata query below then usually matches
		// nothing and only logs a message.
		birdid=intent.getLongExtra("bid", 0);
		db1=checklistdb.getWritableDatabase();
		db=checklistdb.getReadableDatabase();
		Cursor vc=db.rawQuery("SELECT * FROM birddata WHERE _id="+birdid, null);

		// Must follow the assignment of db, because checkSecondLang queries through it.
		altLangFlag=checkSecondLang();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		mapsClass = prefs.getBoolean("mapsClass",true); 
		 
      if (vc.moveToNext())
	     {
	        	SharedPreferences def_prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	        	logclose = def_prefs.getBoolean("logclose",true); 
	        	// The preference is stored as a string, so it is parsed; the default "3" selects
	        	// degrees, minutes and seconds.
	        	GPSformat = Integer.valueOf(def_prefs.getString("GPSformat", "3"));
	            birdRef=vc.getString(vc.getColumnIndex("ref"));
	          
	            if (altLangFlag)
	            	altName=vc.getString(vc.getColumnIndex("langname"));
	            else altName="No";
	            // Only the first character of species is tested; 'S' or 'I' means no linked ref.
	            ch=vc.getString(vc.getColumnIndex("species")).charAt(0);
	            if (ch=='S' ||  ch=='I')
	            	zSpeciesLink="";
				else
					zSpeciesLink=vc.getString(vc.getColumnIndex("species"));
				txtbdname.setText(vc.getString(vc.getColumnIndex("cname"))); 
		        
		        // Reads today from the first prefs row; an empty value means no session has
		        // started, shown as "(not started!)".
		        Cursor vc1=db.rawQuery("SELECT today FROM prefs", null);
		        if (vc1.moveToNext())
		           {
		            String tc1=vc1.getString(vc1.getColumnIndex("today"));
		           if (tc1.contentEquals(""))
		            { 
		        	txttoday.setText("(not started!)");
		        	todayflag=false;
		           } 
		          else
		           { txttoday.setText(tc1); 
		             todayflag=true; } 
		        } else 
		 		   Log.d("BirdDetails ", " problem getting save_today from prefs");
		            
		          vc1.close(); 

	      } else  Log.d("BirdDetails ", " major error did not match bid");
	        
	    vc.close();
    }
    
    /**
     * Returns true only when the first prefs row has a non-empty language and the alt_lang_enable
     * preference is on; with no prefs row it returns false.
     */
    private Boolean checkSecondLang() 
    {
        Boolean altFlag;
        Boolean tFlag=false;
    	Cursor vc=db.rawQuery("SELECT * FROM prefs", null);
    	if (vc.moveToNext())
    	{
    		if (!vc.getString(vc.getColumnIndex("language")).contentEquals(""))
    		{
    		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    			altFlag = prefs.getBoolean("alt_lang_enable",false); 
    			if (altFlag)
    				tFlag=true;
    		}
    	}
    	vc.close();
    	return tFlag;
    }
    

    /**
     * Stamps the session start once: it writes the current date and time to the screen and to
     * today in every prefs row, then sets todayflag so later calls do nothing.
     */
    private void checkTodaySet() 
    {
    	String todayFull;
    	if (!todayflag)
    	{
    		String todayDate=SDcard.getTodaysDate();
    		String todayTime=SDcard.getTodaysTime(true);
    		todayFull=todayDate+" "+todayTime;
    		todayflag=true;
    		txttoday.setText(todayFull);
    		ContentValues cv1=new ContentValues();
    		cv1.put("today",todayFull);
    		db1.update("prefs", cv1, null, null);
    	} 
   }
    
    
    public void onClick(View v)
    {
   	         switch(v.getId())
	            {
	                 case R.id.btnLog:
	                 {
                    // Runs before the save so that logging the first sighting of a day also starts
                    // the day.
                    checkTodaySet();
                    saveLogEntry();
	                // An insert failure is only logged; the steps below still run against whatever
	                // rows exist.
	                try { db1.insertOrThrow("logdata", null, cv1); }
	        	        catch (Exception e) { Log.d("Log table insert ", e.toString()); }
                    // Requery picks up the new row, and the last row of the result is taken as the
                    // one just inserted to get its _id.
                    logCursor.requery();
	                logCursor.moveToLast();
                    curLogID=logCursor.getInt(logCursor.getColumnIndex("_id"));
	                // Reads the current lastseen and lastplace so they can be shifted into
	                // lastseen1 and lastplace1, which ClearLogEntry restores from.
	                Cursor vc=db.rawQuery("SELECT * FROM birddata WHERE _id="+birdid, null);
					String previousSeen;
					String previousLocation;

	                if (vc.moveToNext())
	                { previousSeen=vc.getString(vc.getColumnIndex("lastseen"));
	                  if (previousSeen.contentEquals(""))
	                  	previousSeen="-";
	                  previousLocation=vc.getString(vc.getColumnIndex("lastplace"));
	                  if (previousLocation.contentEquals(""))
	                  	previousLocation="-";
	            
	                } else
	                {
	                   previousSeen="-";
	                   previousLocation="-";
	                }
	                
                vc.close();
	                
   		        cv1=new ContentValues();

	              cv1.put("todaytick", "Y");
	              cv1.put("lastseen", txtdatelogged.getText().toString());
	              cv1.put("lastplace", txtlocation.getText().toString());
				  cv1.put("lastseen1", previousSeen);
				  cv1.put("lastplace1", previousLocation);

                  db1.update("birddata",cv1 , "ref=?", new String[] {birdRef});
				  db1=checklistdb.getWritableDatabase();
                  cv1=new ContentValues();
                  // Remembers the site in prefs.loc, which prefills the location for Log New and
                  // for a blank form in onResume.
                  cv1.put("loc", txtlocation.getText().toString());
                  db1.update("prefs",cv1, null, null);
	                // With the logclose preference on, the activity closes after logging;
	                // otherwise the form turns into edit mode for the saved row.
	                if (logclose)
		                {
	                	finish();
		                }
	                else 
	 	             {
	 	                //hide/show relevant buttons 
	 	                btnLog.setVisibility(btnLog.INVISIBLE);
	 	                btnLogClear.setVisibility(btnLogClear.VISIBLE);
	 	                btnLogUpdate.setVisibility(btnLogUpdate.VISIBLE);
	 	                btnLogNew.setVisibility(btnLogNew.VISIBLE);
	 		            // Cycling only makes sense with two or more rows.
	 		            if (logCursor.getCount()>1)
		                  btnCycle.setVisibility(btnCycle.VISIBLE);
	 		            else btnCycle.setVisibility(btnCycle.INVISIBLE);
	 	             }
	 				break;
	                 }
			
      		 case R.id.btnCycle:
				// Wraps around: with three rows and row three shown, moveToNext fails and the
				// first row is shown.
				if (!logCursor.moveToNext())
				{
					logCursor.moveToFirst();				 
				} 
				displayLogEntry();
				 
   	        break;
	
      		 case R.id.btnGPS:
 	                if (!lmgr.isProviderEnabled(LocationManager.GPS_PROVIDER) )
	              	   {
	     		                 Toast.makeText(this, "GPS has not been enabled!", Toast.LENGTH_SHORT).show();
	 	               } else {
						 // isGpsFix only becomes true through the status listener, while
						 // lastKnownLocation is only set in onLocationChanged, so both are needed.
						 if (isGpsFix && lastKnownLocation != null)
						 {
							     slong=lastKnownLocation.getLongitude();
								 slat=lastKnownLocation.getLatitude();
								 gpsacc=lastKnownLocation.getAccuracy();

						         db1=checklistdb.getWritableDatabase();
			      	             cv1=new ContentValues();

						         cv1.put("long", slong);
						         cv1.put("lat", slat);
						         cv1.put("accuracy", gpsacc);
						         db1.update("prefs",cv1, null, null);
			
								 // The third argument is true for latitude and false for
								 // longitude.
								 String dslat=SDcard.convertGPS(slat, GPSformat,true);
								 String dslong=SDcard.convertGPS(slong, GPSformat,false);
					              Toast.makeText(this, "GPS accuracy "+gpsacc+"m", Toast.LENGTH_SHORT).show();
							     txtgpslong.setText(dslong);
						         txtgpslat.setText(dslat);
						         // The map button needs both a non-demo build and the mapsClass
						         // preference.
						         if (!Constants.DemoVersion & mapsClass)
						           btnMap.setEnabled(true);
					 } else {
						 Toast.makeText(this, "Still acquiring GPS fix - please try again!", Toast.LENGTH_SHORT).show();
						 // Zeroes the fields but leaves the text views and prefs as they were.
						 slong=(double) 0;
						 slat=(double) 0;
						 gpsacc=(float) 0;

	 	          
	      	           }       

	               } 
	        break;
	        		 
       	      case R.id.btnClearGPS:
  	             // Zero is written to both the fields and prefs because onResume and
  	             // displayLogEntry read longitude 0 as unset.
  	             txtgpslong.setText(R.string.gpsnotset);
	             btnMap.setEnabled(false);
	             txtgpslat.setText("");
			     slong=(double) 0;
		         slat=(double) 0;
		         gpsacc=(float) 0;

  		         cv1=new ContentValues();
                 cv1.put("long", (double)0);
                 cv1.put("lat", (double)0);
                 cv1.put("accuracy", (double)0);
                 db1.update("prefs",cv1, null, null);


        	 break; 
	        		 
          	      case R.id.btnMap:
 	              // Passes the coordinates held in the fields, which match the shown row or the
 	              // last GPS capture.
 	              Intent i=new Intent(this,myMapView.class);
 	              i.putExtra("gpslong",slong);	
 	              i.putExtra("gpslat",slat);	
 	              startActivity(i);
        	 break; 
	        		 
       	     case R.id.btnLogClear:
                 
				// Nothing is deleted unless "Yes" is chosen; the dialog cannot be dismissed by
				// back or outside touch.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Do you want to remove this log entry?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() 
				{
				public void onClick(DialogInterface dialog, int id) 
					{
						ClearLogEntry();
                    
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
                    
				AlertDialog alert = builder.create();
				alert.show();
				 
	        	    
		  break;

        	case R.id.btnLogUpdate:
        	{
                saveLogEntry();
                // This rewrites the current log row in place. lastseen1/lastplace1 keep the step
                // saved when an entry was logged, so a delete still rolls back to it.
                db1.update("logdata",cv1 , "_id=?", new String[] {Integer.toString(curLogID)});
                // Requery so the cursor reflects the edited row before any further cycling.
                logCursor.requery();
	             //update bird table "last seen" and "last place"
	        cv1=new ContentValues();
		        
		        // Only lastseen and lastplace change here; lastseen1 and lastplace1 are left
		        // alone.
		        cv1.put("lastseen", txtdatelogged.getText().toString() );
                cv1.put("lastplace", txtlocation.getText().toString() );

   		         db1.update("birddata",cv1 , "ref=?", new String[] {birdRef});
	           
			if (logclose)
					finish();

        	    break; 
        	}
	                // Starts a fresh entry: clearFields resets the form and buttons, and -1 marks
	                // that no stored row is shown.
	                case R.id.btnLogNew:
                clearFields();
                curLogID=-1;
                Cursor vc2=db.rawQuery("SELECT * FROM prefs", null);
                // The site is prefilled from the last location saved in prefs.loc, if a prefs row
                // exists.
                if (vc2.moveToNext())
                  txtlocation.setText(vc2.getString(vc2.getColumnIndex("loc")));
                vc2.close(); 

	        	break;
	        		 
  		case R.id.btnBirdDetails:
  			Intent i1=new Intent(this,BirdDetails.class);
  			i1.putExtra("bid", birdid);
            // The raw region extra is forwarded, not the decoded column name.
            String regionCriteria = getIntent().getStringExtra("region");
            i1.putExtra("region",regionCriteria);
            i1.putExtra("bfflag",false);
  	    	startActivity(i1);
  	    	// This activity closes after opening Bird Details, so onPause runs and sets the ticks.
  	    	finish();
    		break;
        	 	        		 
    	 }
	   
    }

    /**
     * Deletes the row on screen by curLogID, then shows the first remaining row or, if none
     * remain, a blank form with todaytick reset to "N".
     */
    private void ClearLogEntry()
    {
    	db1.delete("logdata", "_id=?", new String[] {Integer.toString(curLogID)});
        logCursor.requery();
    	if (logCursor.moveToFirst())
        {
        	displayLogEntry();
        } else
        {
	    	clearFields();
	        //reset bird table todaytick - N
	        db1=checklistdb.getWritableDatabase();
	        ContentValues cv1=new ContentValues();
			cv1.put("todaytick", "N");
	        db1.update("birddata",cv1 , "ref=?", new String[] {birdRef});
       	}
         
    	// Restores lastseen and lastplace from the saved previous step and sets that step to "-".
    	// For example, after logging once and deleting, lastseen returns to its earlier value; a
    	// second delete then restores "-".
    	Cursor vc=db.rawQuery("SELECT * FROM birddata WHERE _id="+birdid, null);
		String previousSeen;
		String previousLocation;

		if (vc.moveToNext())
        { previousSeen=vc.getString(vc.getColumnIndex("lastseen1"));
          if (previousSeen.contentEquals(""))
          	previousSeen="-";
          previousLocation=vc.getString(vc.getColumnIndex("lastplace1"));
          if (previousLocation.contentEquals(""))
          	previousLocation="-";
    
        } else
        {
           previousSeen="-";
           previousLocation="-";
        }
        vc.close();
    	//restore previous last seen and place information in bird table
        cv1=new ContentValues();
        cv1.put("lastseen",previousSeen);
        cv1.put("lastplace", previousLocation);
		cv1.put("lastseen1","-");
		cv1.put("lastplace1","-");
        db1.update("birddata",cv1 , "ref=?", new String[] {birdRef});
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    { 
      // Inflates the help menu on top of whatever the superclass adds.
      super.onCreateOptionsMenu(menu); 
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.logsightings_menu, menu);
      return true;
    }

    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean rValue=true;
    	switch (item.getItemId()) 	
        {
        // Fills the help dialog's two text views before showing it.
        case R.id.logmnuHelp:
      	  bdHelpDialog helpDialog = new bdHelpDialog(this);
	      ((TextView) helpDialog.findViewById(R.id.htext01)).setText(R.string.loghtext01);
	      ((TextView) helpDialog.findViewById(R.id.Title01)).setText(R.string.logsightingshelp);
				
    	  helpDialog.show(); 
    	
			  break;	
         		  
        default:
        	// Every other item goes to the superclass, whose result is returned.
        	rValue=super.onOptionsItemSelected(item);
			break;
      }
    	
      return rValue; } 
        

    public void onPause()
    {
      super.onPause();
     
      // Don't forget to stop the location update!
      lmgr.removeUpdates(this);

      // Ticks are set only while at least one log row exists for this bird; after every row is
      // deleted they are left as they were.
      if (logCursor.getCount()>0) { 
	        //set bird table lifetick and region tick fields - "Y"
 	        ContentValues cv=new ContentValues();
	        cv.put("lifetick", "Y");
	        // lifetick is already set above, so the region column is only added when it names a
	        // different column.
	        if (!regionTick.contentEquals("lifetick")) cv.put(regionTick, "Y");
	        db1.update("birddata",cv , "ref=?", new String[] {birdRef});
	        // The linked species ref also gets lifetick, but not the region tick.
	        if (!zSpeciesLink.contentEquals("")) {
		        ContentValues cv1=new ContentValues();
		        cv1.put("lifetick", "Y");
	 	        db1.update("birddata",cv1 , "ref=?", new String[] {zSpeciesLink});
	        }
       } 
       // onResume opens a new cursor, so closing here pairs one to one with it.
       logCursor.close();
    }

    @Override
    protected void onDestroy()
    {
      super.onDestroy();
      // Removes the status listener added in onCreate.
      lmgr.removeGpsStatusListener(myGPSListener);
    }

	protected void onResume()
	{
		super.onResume();

		// enable gps provider
		if(lmgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			lmgr.requestLocationUpdates(best, updateTime, updateDistance, this);
		}

		// Re-read here so a format changed in settings takes effect on return.
		GPSformat = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("GPSformat", "3"));
		// A value other than 1, 2 or 3 leaves the label unchanged.
		if (GPSformat==1)
			lblgpsformat.setText("GPS format DDD.DDD\u00B0");
		else if (GPSformat==2)
				lblgpsformat.setText("GPS format DDD\u00B0 MM.MMMM'");
		else if (GPSformat==3)
				lblgpsformat.setText("GPS format DDD\u00B0 MM' SS.SSSS\"");

		// Opened on db1 so the same connection that inserts and deletes also feeds requery.
		logCursor = db1.rawQuery("SELECT * FROM logdata WHERE ref=?", new String[] {birdRef});

		// With any log rows, the first is shown in edit mode; otherwise a blank new-entry form is
		// set up.
		if (logCursor.moveToNext())
		  displayLogEntry();
		else
        {
           btnLog.setVisibility(btnLog.VISIBLE);
	       btnLogClear.setVisibility(btnLogClear.INVISIBLE);
	       btnLogUpdate.setVisibility(btnLogUpdate.INVISIBLE);
	       btnLogNew.setVisibility(btnLogNew.INVISIBLE);
	       txtdatelogged.setText(SDcard.getTodaysDate());
	       txttimelogged.setText(SDcard.getTodaysTime(true));
                curLogID=-1;
                Cursor vc2=db.rawQuery("SELECT * FROM prefs", null);
                if (vc2.moveToNext())
                {
                  txtlocation.setText(vc2.getString(vc2.getColumnIndex("loc")));
                  // A stored longitude of 0 means no GPS has been captured, so the coordinates are
                  // shown as not set and the map button is off.
                  if (vc2.getDouble(vc2.getColumnIndex("long"))==0) {
		              txtgpslong.setText(R.string.gpsnotset);
	                  txtgpslat.setText("");
					  btnMap.setEnabled(false);
                  } else {
	                  txtgpslong.setText(SDcard.convertGPS(vc2.getDouble(vc2.getColumnIndex("long")), GPSformat,false));
	                  txtgpslat.setText(SDcard.convertGPS(vc2.getDouble(vc2.getColumnIndex("lat")), GPSformat,true));
					  // Loading the prefs coordinates into the fields means a new entry saved now
					  // carries them.
					  slong=vc2.getDouble(vc2.getColumnIndex("long"));
					  slat=vc2.getDouble(vc2.getColumnIndex("lat"));
					  gpsacc=vc2.getFloat(vc2.getColumnIndex("accuracy"));
	  				  if (!Constants.DemoVersion & mapsClass)
					        	btnMap.setEnabled(true);
		          }
                } else {
		              txtgpslong.setText(R.string.gpsnotset);
	                  txtgpslat.setText("");
                      btnMap.setEnabled(false);
                }
                vc2.close(); 
 		}
       }

    /**
     * Builds cv1 from the form but writes nothing; callers insert or update it right after.
     */
    private void saveLogEntry()
    {
        cv1=new ContentValues();
        cv1.put("ref", birdRef);
        cv1.put("no", txtnumber.getText().toString());
        // With a second language, the name is stored as the shown name followed by the alternate
        // name in brackets.
        if (altName.equals("No"))
        	cv1.put("cname", txtbdname.getText().toString());
        else
        	cv1.put("cname",txtbdname.getText().toString()+" ["+altName+"]");
        cv1.put("date", txtdatelogged.getText().toString());
	    String tempStr=txttimelogged.getText().toString();
	    	    // Colons are removed, so "09:05" is stored as "0905"; displayLogEntry puts the
	    	    // colon back with SDcard.insertColon.
	    	    tempStr=tempStr.replace(":","");
        cv1.put("time", tempStr);
        // An empty site becomes "Location 1", and commas become semicolons. The result is written
        // back to the field so the screen matches what is stored.
        if (txtlocation.getText().toString().contentEquals(""))
        	txtlocation.setText("Location 1");
        else
        	txtlocation.setText(txtlocation.getText().toString().replace(",", ";"));
        cv1.put("site", txtlocation.getText().toString());
        cv1.put("longitude", slong);
        cv1.put("latitude", slat);
        cv1.put("accuracy", gpsacc);
	    // Notes get the same comma replacement before they are read into cv1 below, so no stored
	    // site or notes value contains a comma.
	    txtnotes.setText(txtnotes.getText().toString().replace(",", ";"));
        cv1.put("male", txtMale.getText().toString());
        cv1.put("female", txtFemale.getText().toString());
        cv1.put("imm", txtImm.getText().toString());
        cv1.put("dead", txtDead.getText().toString());
	    // Each checkbox is stored as "Y" or "N", which displayLogEntry reads back by first
	    // character.
	    if (chkHeard.isChecked())
	      cv1.put("heard", "Y");
	    else cv1.put("heard", "N");
	    if (chkPhoto.isChecked())
		      cv1.put("photo", "Y");
		    else cv1.put("photo", "N");
	    if (chkVideo.isChecked())
		      cv1.put("video", "Y");
		    else cv1.put("video", "N");
	    if (chkTaped.isChecked())
		      cv1.put("taped", "Y");
		    else cv1.put("taped", "N");
        cv1.put("notes", txtnotes.getText().toString());
    }

    /**
     * Fills the form from the row logCursor is currently on; callers must position the cursor
     * first.
     */
    private void displayLogEntry()

    {
	               txtnumber.setText (logCursor.getString(logCursor.getColumnIndex("no")));
           	       txtlocation.setText(logCursor.getString(logCursor.getColumnIndex("site"))) ;
           	       txtnotes.setText (logCursor.getString(logCursor.getColumnIndex("notes")));
                   // A longitude of 0 is read as no GPS, and the fields are zeroed so a later
                   // Update keeps it unset.
                   if (logCursor.getDouble(logCursor.getColumnIndex("longitude"))==0) {
           		      txtgpslong.setText(R.string.gpsnotset);
                      txtgpslat.setText("");
					  btnMap.setEnabled(false);
					  slong=(double) 0;
					  slat=(double) 0;
					  gpsacc=(float) 0;
                   } else {
                      txtgpslong.setText(SDcard.convertGPS(logCursor.getDouble(logCursor.getColumnIndex("longitude")), GPSformat,false));
                      txtgpslat.setText(SDcard.convertGPS(logCursor.getDouble(logCursor.getColumnIndex("latitude")), GPSformat,true));
					  slong=logCursor.getDouble(logCursor.getColumnIndex("longitude"));
					  slat=logCursor.getDouble(logCursor.getColumnIndex("latitude"));
					  gpsacc=logCursor.getFloat(logCursor.getColumnIndex("accuracy"));
		  			  if (!Constants.DemoVersion & mapsClass)
					        	btnMap.setEnabled(true);
                   }
	               txtdatelogged.setText(logCursor.getString(logCursor.getColumnIndex("date")));
         	       txttimelogged.setText(SDcard.insertColon(logCursor.getString(logCursor.getColumnIndex("time"))));
         	       txtMale.setText(logCursor.getString(logCursor.getColumnIndex("male")));
         	       txtFemale.setText (logCursor.getString(logCursor.getColumnIndex("female")));
         	       txtImm.setText(logCursor.getString(logCursor.getColumnIndex("imm")));
           	       txtDead.setText(logCursor.getString(logCursor.getColumnIndex("dead")));
        		   // Only a leading 'Y' checks the box; any other first character clears it.
        		   ch=logCursor.getString(logCursor.getColumnIndex("heard")).charAt(0);
            	   if (ch=='Y')
           	       		chkHeard.setChecked(true);
           	       else
           		   		chkHeard.setChecked(false);
        		   ch=logCursor.getString(logCursor.getColumnIndex("photo")).charAt(0);
            	   if (ch=='Y')
           	       		chkPhoto.setChecked(true);
           	       else
           		   		chkPhoto.setChecked(false);
        		   ch=logCursor.getString(logCursor.getColumnIndex("video")).charAt(0);
            	   if (ch=='Y')
           	       		chkVideo.setChecked(true);
           	       else
           		   		chkVideo.setChecked(false);
        		   ch=logCursor.getString(logCursor.getColumnIndex("taped")).charAt(0);
            	   if (ch=='Y')
           	       		chkTaped.setChecked(true);
           	       else
           		   		chkTaped.setChecked(false);
           	    // Records which row is shown, so Update and Delete act on it.
           	    curLogID=logCursor.getInt(logCursor.getColumnIndex("_id"));
               	    btnLog.setVisibility(btnLog.INVISIBLE);
           	    btnLogClear.setVisibility(btnLogClear.VISIBLE);
           	    btnLogUpdate.setVisibility(btnLogUpdate.VISIBLE);
           	    btnLogNew.setVisibility(btnLogNew.VISIBLE);
                if (logCursor.getCount()>1)
                	btnCycle.setVisibility(btnCycle.VISIBLE);
                else btnCycle.setVisibility(btnCycle.INVISIBLE);
               
    }

    /**
     * Resets the form to a new-entry state with counts of "0" and no GPS. The location field and
     * curLogID are left for callers to set.
     */
    private void clearFields ()
    {
        btnLog.setVisibility(btnLog.VISIBLE);
	    btnLogClear.setVisibility(btnLogClear.INVISIBLE);
	    btnLogUpdate.setVisibility(btnLogUpdate.INVISIBLE);
	    btnLogNew.setVisibility(btnLogNew.INVISIBLE);
		btnMap.setEnabled(false);
       	txtdatelogged.setText(SDcard.getTodaysDate());
      	txttimelogged.setText(SDcard.getTodaysTime(true));
       	txtnumber.setText("");
       	txtnotes.setText("");
       	txtgpslong.setText(R.string.gpsnotset);
       	txtgpslat.setText("");
       	slong=(double) 0;
       	slat=(double) 0;
       	gpsacc=(float) 0;
       	txtMale.setText("0");
       	txtFemale.setText("0");
       	txtImm.setText("0");
       	txtDead.setText("0");
	    chkHeard.setChecked(false);
	    chkPhoto.setChecked(false);
	    chkVideo.setChecked(false);
	    chkTaped.setChecked(false);
    }

	/**
	 * Stores each fix with its elapsedRealtime time, which MyGPSListener uses to judge whether the
	 * fix is current.
	 */
	public void onLocationChanged(Location location)
	{
		// set last known location and time in milliseconds
		if (location != null) {
			lastKnownLocationTimeMillis= SystemClock.elapsedRealtime();
			lastKnownLocation=location;
			// Tells MyGPSListener that a reading has arrived since the last first-fix event.
			locationChangedFlag=true;
		}
	}

	/**
	 * Required by LocationListener; status and provider changes are not acted on.
	 */
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
	}

	public void onProviderEnabled(String provider)
	{
	}

	public void onProviderDisabled(String provider)
	{
	}

	// define the listener
	private class MyGPSListener implements GpsStatus.Listener
	{
		/**
		 * First fix sets isGpsFix, and later satellite updates re-judge it by the age of the last
		 * reading; other events are ignored.
		 */
		public void onGpsStatusChanged(int event)
		{
			switch (event)
			{
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					isGpsFix=true;
					// Clearing the flag stops the satellite branch from re-judging the fix until a
					// new location arrives.
					locationChangedFlag=false; // need to get a location changed before flag again
					break;
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					// For example, with the last reading 6000 ms old, 6000 < 5000 is false,
					// isGpsFix turns false and the GPS button reports that it is still acquiring.
					if (lastKnownLocation!=null && locationChangedFlag) {
						// check if a reading was received in last 5 seconds to see if fix temporarily lost
						isGpsFix = (SystemClock.elapsedRealtime() - lastKnownLocationTimeMillis < 5000);

					}
					break;
			}

		}
	}
}
