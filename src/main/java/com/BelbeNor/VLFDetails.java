/*
 * Shows one sighting-log row, chosen by the logid intent extra, as read-only fields and
 * checkboxes. From here the user can open the position on a map or step to the previous or next
 * log. The back and forward buttons only finish with result 1 or 2; ViewLogFile uses those codes
 * to pick and open the neighbouring row. The map button converts the displayed longitude and
 * latitude strings back to decimal degrees with UnConvertGPS before passing them to myMapView.
 */
package com.BelbeNor;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class VLFDetails extends ActionBarActivity implements View.OnClickListener{
	
	private SQLiteDatabase db;

	private MyApplication appdb;
	public LifeDatabase checklistdb;
	TextView bdname;
	TextView lblno;
	TextView lblnotes;
	TextView lbllocation;
	TextView lbldate;
	TextView lbltime;
	TextView gpslong;
	TextView gpslat;
	TextView gpsacc;
	CheckBox chkHeard;
	CheckBox chkPhoto;
	CheckBox chkVideo;
	CheckBox chkTaped;
	Button btnMap;
	TextView txtlogmale;
	TextView txtlogfemale;
	TextView txtlogimm;
	TextView txtlogdead;
	ImageButton btnForward;
	ImageButton btnBack;

	/**
	 * Scratch character shared by the flag parsing in onCreate and the format check in
	 * UnConvertGPS.
	 */
	char ch;
	private Double slong;
	private Double slat;
	/**
	 * Row _id of the log shown, taken from the intent; 0 when the extra is missing.
	 */
	long logid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.vlf_details);
		
		appdb = (MyApplication)getApplication();
		checklistdb = appdb.getChecklistdb();		
		
		getSupportActionBar().setBackgroundDrawable(
	            new ColorDrawable(getResources().getColor(R.color.steelblue)));
		getSupportActionBar().show();
		
		logid = this.getIntent().getLongExtra("logid", 0);	
		
		db = checklistdb.getReadableDatabase();
		bdname = (TextView)findViewById(R.id.vbdname);
		lblno = (TextView)findViewById(R.id.vlblno);
		lbllocation = (TextView)findViewById(R.id.vlbllocation);
		lblnotes = (TextView)findViewById(R.id.vlblnotes);
		lbldate = (TextView)findViewById(R.id.vlbldate);
		lbltime = (TextView)findViewById(R.id.vlbltime);
		gpslong = (TextView)findViewById(R.id.vgpslong);
		gpslat = (TextView)findViewById(R.id.vgpslat);
		gpsacc = (TextView)findViewById(R.id.vgpsacc);
		txtlogmale = (TextView)findViewById(R.id.vtxtlogmale);
		txtlogfemale = (TextView)findViewById(R.id.vtxtlogfemale);
		txtlogimm = (TextView)findViewById(R.id.vtxtlogimm);
		txtlogdead = (TextView)findViewById(R.id.vtxtlogdead);
		chkHeard = (CheckBox)findViewById(R.id.vheardtick);
		chkPhoto = (CheckBox)findViewById(R.id.vphototick);
		chkVideo = (CheckBox)findViewById(R.id.vvideotick);
		chkTaped = (CheckBox)findViewById(R.id.vtapedtick);
		btnMap = (Button)findViewById(R.id.vbtnMap);
		btnMap.setOnClickListener(this);
		btnForward = (ImageButton)findViewById(R.id.vbtnGoForward);
		btnForward.setOnClickListener(this);
		btnBack = (ImageButton)findViewById(R.id.vbtnGoBack);
		btnBack.setOnClickListener(this);
		// The mapsClass preference defaults to true, so the map button is disabled only when false
		// has been stored.
		boolean mapsClass = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext())
				.getBoolean("mapsClass", true);
		if (mapsClass == false) {
			btnMap.setEnabled(false);
		}
		
		 // Find current log entry
		Cursor vc = db.rawQuery("SELECT * FROM tlogdata WHERE _id=" + logid, null);
		 
		 // At most one row matches the _id; if none does, every field keeps its layout text.
		 if(vc.moveToNext()){
			 bdname.setText(vc.getString(vc.getColumnIndex("cname")));
			 lblno.setText(vc.getString(vc.getColumnIndex("no")));
			 lbldate.setText(vc.getString(vc.getColumnIndex("date")));
			 lbltime.setText(vc.getString(vc.getColumnIndex("time")));
			 lbllocation.setText(vc.getString(vc.getColumnIndex("site")));
			 gpslong.setText(vc.getString(vc.getColumnIndex("longitude")));
			 gpslat.setText(vc.getString(vc.getColumnIndex("latitude")));
			 // Accuracy is shown in metres by appending m to the stored value.
			 gpsacc.setText(vc.getString(vc.getColumnIndex("accuracy")) + "m");
			 txtlogmale.setText(vc.getString(vc.getColumnIndex("male")));
			 txtlogfemale.setText(vc.getString(vc.getColumnIndex("female")));
			 txtlogimm.setText(vc.getString(vc.getColumnIndex("imm")));
			 txtlogdead.setText(vc.getString(vc.getColumnIndex("dead")));
			 lblnotes.setText(vc.getString(vc.getColumnIndex("notes")));
			
			 // Flags are stored as text and only the first character counts: 'Y' ticks the box and
			 // anything else clears it.
			 ch = vc.getString(vc.getColumnIndex("heard")).charAt(0);
			 if (ch == 'Y' ) chkHeard.setChecked(true);
			 else chkHeard.setChecked(false);
			 ch = vc.getString(vc.getColumnIndex("photo")).charAt(0);
			 if (ch == 'Y' ) chkPhoto.setChecked(true);
			 else chkPhoto.setChecked(false);
			 ch = vc.getString(vc.getColumnIndex("video")).charAt(0);
			 if (ch == 'Y' ) chkVideo.setChecked(true);
			 else chkVideo.setChecked(false);
			 ch = vc.getString(vc.getColumnIndex("taped")).charAt(0);
			 if (ch == 'Y' ) chkTaped.setChecked(true);
			 else chkTaped.setChecked(false);
		 }
		 
		 vc.close();
	}

	@Override
	public void onClick(View v) {
	switch (v.getId())
		{
		case R.id.vbtnMap:
			// Mapping is off in the demo build, which only shows a toast.
			if (!Constants.DemoVersion)
			{
				// Converts the text shown on screen, not the database values, so the display
				// format must stay parseable by UnConvertGPS.
				slong = UnConvertGPS(gpslong.getText().toString());
				
				slat = UnConvertGPS(gpslat.getText().toString());

				// A zero from either conversion means no position or a parse failure, so the map
				// is not opened.
				if (slong != 0 && slat !=0)
				{
					Intent i = new Intent(this, myMapView.class);

				    i.putExtra("gpslong", slong);
				    i.putExtra("gpslat", slat);
				    
				    startActivity(i);
				}
			}
			else 
			{
				Toast.makeText(this, "Not available in demo Version!",
							Toast.LENGTH_SHORT).show();
			}	
			break;
			
		case R.id.vbtnGoBack:
			// Result 1 asks ViewLogFile for the previous log and 2 for the next; this activity
			// never moves between rows itself.
			setResult(1);
    		finish();
    		break;
			
		case R.id.vbtnGoForward:
			setResult(2);
    		finish();
    		break;
		}
	}
	
	/**
	 * Parses a coordinate in one of three display forms, chosen by its last character, into
	 * decimal degrees. It returns 0 for an empty string, for an unrecognised ending, or for a
	 * string that Location.convert rejects.
	 */
	private Double UnConvertGPS(String gpsStr)
	{
	   String temp;
	   Double gpsval = (double)0;
	   String chs = "\u00B0";
	   String dquote = "\"";

	   // No GPS position recorded
	   if (gpsStr.length() == 0) return gpsval;

	   // Check type of string
	   ch = gpsStr.charAt(gpsStr.length()-1);
	   
	   if (ch == '\u00B0' ) // Degree symbol
	   {
		   // Decimal-degree form: drops the first two characters and the trailing degree sign, so
		   // ab12.5° gives 12.5.
		   temp = gpsStr.substring(2,gpsStr.length()-1);
		   gpsval = Double.valueOf(temp);
	   }
	   else if (ch == '\'' ) // Minutes symbol
	   {
		   // Degrees-minutes form: the degree sign becomes a colon and spaces are removed to match
		   // Location.convert's DD:MM.MMMM input. For example, ab12° 30.5' becomes 12:30.5, which
		   // gives 12 + 30.5/60 = 12.508333.
		   temp = gpsStr.replaceFirst(chs,":");
		   temp = temp.substring(2,temp.length()-1);
		   temp = temp.replaceAll(" ", "");
		   try
		   {
			   gpsval = Location.convert(temp);
		   }
		   catch(IllegalArgumentException e)
		   {
		      // On a parse failure gpsval stays 0, so onClick will not open the map.
		      Toast.makeText(this, "Bad GPS format!",
					Toast.LENGTH_SHORT).show();
		   }
		   
	   }
	   else if (ch == '\"' ) // Quote symbol
	   {
		   // Degrees-minutes-seconds form: the degree and minute signs become colons and the quote
		   // is removed. For example, ab12° 30' 15" becomes 12:30:15, which gives 12 + 30/60 +
		   // 15/3600 = 12.504167.
		   temp = gpsStr.replaceFirst(chs,":");
		   temp = temp.replaceFirst("'",":");
		   temp = temp.replaceAll(dquote, "");
		   temp = temp.substring(2,temp.length()).trim();
		   temp = temp.replaceAll(" ", "");
		   try
		   {
			   gpsval = Location.convert(temp);
		   }
		   catch(IllegalArgumentException e)
		   {
		      Toast.makeText(this, "Bad GPS format!",
					Toast.LENGTH_SHORT).show();
		   }
		
	   }
	   return gpsval;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the same log menu as the list screen; only its help item is handled here.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.vlf_logs_menu, menu);
        
        return true;
    }
	
    @Override
	public 	boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
	    	switch(item.getItemId()){
	       	
	    	  case R.id.logsmnuHelp:
	    	  {  
 
	    		  	// Show the help dialog
	    		  	
		    	    bdHelpDialog helpDialog = new bdHelpDialog(this);
		    	    // Help body for the details screen, logshtext03, shown under the shared logs
		    	    // help title.
		    	    TextView text = (TextView) helpDialog.findViewById(R.id.htext01);
		    	    text.setText(R.string.logshtext03  );
		    	    TextView text1 = (TextView) helpDialog.findViewById(R.id.Title01);
		    	    text1.setText(R.string.logshelp  );
		    	    helpDialog.show();
		    	    break;  
	    	  }
	    	  default:  
	    		  result = super.onOptionsItemSelected(item);  
	       }
	     
	     return result;
	}		    	
}
