/*
 * Shows one bird's birddata row, chosen by the "bid" id in the starting Intent, and keeps its tick
 * flags and media tables in step with the files on external storage. onCreate reads the row into
 * fields and views, then starts three background tasks. These tasks list this bird's photos,
 * sounds, range map and description file; the photo and sound tasks add or delete phototable and
 * soundtable rows to match the files and then redraw. Touch, click and menu handlers page through
 * photos, play calls and open other screens. onPause writes the life and quick ticks back, and
 * onResume reads them again.
 */
package com.BelbeNor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.text.NumberFormat;

public class BirdDetails extends ActionBarActivity implements View.OnClickListener, MediaPlayer.OnPreparedListener, View.OnTouchListener, MediaPlayer.OnCompletionListener {
	/**
	 * Request code checked in onActivityResult; a result with this code rebuilds the name line and
	 * web button from the current language setting.
	 */
	public static final int PREFERENCE_CLASS=50;
	
	private TextView txtbirdname;
	private TextView txtlatinname;
	private TextView txtstatus;
	private TextView txtref;
	private TextView txtdescription;
	private TextView txtsubspecies;
	private TextView txtWhere;
	private Button btnURL;
	private Button btnLog;
	private Button btnRange;
	private ImageButton btnSound;
	private ImageButton btnMoreDesc;
	private ImageView birdphoto;
	private ImageView todaytick;
	private CheckBox chklifetick;
	private CheckBox chkquicktick;
	private TextView lblphotos;
	private TextView lblsounds;
	private TextView lblphotocredit;
	private TextView lbltodaytick;
	private TextView lblquickbox;
	private TextView txtlastseen;
	/**
	 * Bitmap currently shown in birdphoto; each photo change replaces it with a newly decoded one.
	 */
	private Bitmap bitmap; 
	
	/**
	 * Common name from the row, kept so the name line, the dialog titles and the language refresh
	 * can reuse it.
	 */
	public String cname;
	/**
	 * The row's ref value, the key for everything after onCreate: phototable and soundtable
	 * queries, the d<ref>.txt and m<ref>.jpg file names, and the tick updates in onPause.
	 */
	public String zref;
	/**
	 * "Y" or "N" copy of the lifetick column; onCreate sets the checkbox from its first character
	 * and onPause rewrites it from the checkbox.
	 */
	public String ztick;
	/**
	 * Both handles come from the same LifeDatabase helper in onCreate; queries go through db, and
	 * every update, insert and delete goes through db1.
	 */
	private SQLiteDatabase  db;
	private SQLiteDatabase  db1;
	private MyApplication appdb;
	public LifeDatabase checklistdb;
	String tString;
	char	ch;
	/**
	 * Page opened by btnURL, taken from langurl or url; the button is hidden when the chosen text
	 * has seven or fewer characters.
	 */
	String webURL;
	/**
	 * Set true just before BirdGallery is started and reset to false in every onResume.
	 */
	private Boolean   CallBigScreenFlag; 
	/**
	 * Parent species ref for a subspecies row, or "" for a full species or a domestic row; onPause
	 * uses it to tick the parent as well.
	 */
	String zSpeciesLink;
	
	/**
	 * True when a second language is configured and enabled; it selects the langname and langurl
	 * columns over altname and url.
	 */
	private Boolean  altLangFlag;
	
	/**
	 * Photo and video file names for this ref, as last read from phototable; NoOfPhotos is its
	 * length and curPhoto is the index shown, which switchPhotos keeps in 0..NoOfPhotos-1.
	 */
	private String[] PhotoArray; 
	private String[] SoundArray;
	private int  NoOfPhotos;
	private int  tmpNoOfPhotos;
	private int  curPhoto;
	/**
	 * Count of SoundArray entries read from soundtable; the sound button is visible only when it
	 * is above zero.
	 */
	private int  NoOfSounds;
	private int  tmpNoOfSounds; 
	/**
	 * Filled by BuildPhotosArray and BuildSoundsArray on a background thread, then compared with
	 * PhotoArray and SoundArray in their onPostExecute.
	 */
	private String[] tmpPhotoArray; 
	private String[] tmpSoundArray; 
	/**
	 * True from the moment onPrepared starts playback until onCompletion or a stop from the sound
	 * button; it decides whether a click stops or starts a call.
	 */
	private Boolean isPlaying;
	
	NumberFormat format;
	Integer temp;
	String region;
	String regionid;
	long birdid;
	/**
	 * Passed as BitmapFactory inSampleSize, so photos are decoded at half their width and height,
	 * which is a quarter of the pixels.
	 */
	public static int SampleSize = 2;
	
	/**
	 * Touch state for onTouch. x1 and x2 are the press and release x positions. mode is 0 when
	 * idle, 1 after a press and 2 once the finger has moved. direction is +1 for a leftward swipe
	 * and -1 otherwise.
	 */
	float x1, x2;
	int mode = 0;
	int direction;
	
	static String filtercriteria; 
	static String filtercriteria1; 
	
	/**
	 * Player for bird calls; a new one is created for each play after the previous one is
	 * released, and the last one is released in onDestroy.
	 */
	private MediaPlayer mp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.birdview);	   
        
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.steelblue)));
        getSupportActionBar().show();
      
        birdphoto = (ImageView) findViewById(R.id.birdphoto);
        birdphoto.setOnTouchListener(this);
        btnURL = (Button) findViewById(R.id.btnURL);
        btnURL.setOnClickListener(this);
        btnSound = (ImageButton) findViewById(R.id.btnSound);
        btnSound.setOnClickListener(this); 
        btnRange = (Button) findViewById(R.id.btnRange);
        btnRange.setOnClickListener(this); 
        btnMoreDesc = (ImageButton) findViewById(R.id.btnMoreDesc);
        btnMoreDesc.setOnClickListener(this);
        btnLog = (Button) findViewById(R.id.btnLog);
        btnLog.setOnClickListener(this);
      
        txtref = (TextView) findViewById(R.id.cref);
        lblphotos = (TextView) findViewById(R.id.lblphotos);
        lblsounds = (TextView) findViewById(R.id.lblsounds);
        lblphotocredit = (TextView) findViewById(R.id.lblphotocredit);
        lbltodaytick = (TextView) findViewById(R.id.lbltodaytick);
        txtWhere = (TextView) findViewById(R.id.txtWhere);
        txtbirdname = (TextView) findViewById(R.id.cname);
        txtlatinname = (TextView) findViewById(R.id.lname);
        txtstatus = (TextView) findViewById(R.id.status);
        txtdescription = (TextView) findViewById(R.id.description);
        txtlastseen = (TextView) findViewById(R.id.txtlastseen);
        txtsubspecies = (TextView) findViewById(R.id.subspecies); 
        lblquickbox = (TextView) findViewById(R.id.lblquickbox);
        chklifetick = (CheckBox) findViewById(R.id.lifetick);
        todaytick = (ImageView) findViewById(R.id.todaytick);
        chkquicktick = (CheckBox) findViewById(R.id.quicktick);
        
        // MyApplication supplies the shared LifeDatabase helper, so this screen opens the same
        // database as the rest of the app.
        appdb = ((MyApplication)getApplication());
        checklistdb = appdb.getChecklistdb();
   
        birdid = getIntent().getLongExtra("bid", 0);
        // Region name from the caller; SDcard.decodeRegion turns it into regionid, which is used
        // below as the column name for this region's status.
        region  = getIntent().getStringExtra("region");
        regionid = SDcard.decodeRegion(region);
        
        db1 = checklistdb.getWritableDatabase();   // write access !
        db = checklistdb.getReadableDatabase();
        
        // Must run before the row is read, because it chooses between the langname and altname
        // columns and between langurl and url.
        altLangFlag = checkSecondLang();
        
		// Only the first matching row is read; all later work on this screen uses its ref, stored
		// in zref.
		String q1 = "SELECT * FROM birddata WHERE _id="+birdid;
    	Cursor vc = db.rawQuery(q1,null);		
    	// If no row has this _id, only a log line is written and the views keep their layout
    	// defaults.
    	if (vc.moveToNext()) {       
        	zref = vc.getString(vc.getColumnIndex("ref")); 
        	ztick = vc.getString(vc.getColumnIndex("lifetick"));
     
           cname = vc.getString(vc.getColumnIndex("cname"));
           txtref.setText("#"+zref); 
           if (altLangFlag) {
        	   tString = vc.getString(vc.getColumnIndex("langname")); 
           } else {
        	   tString = vc.getString(vc.getColumnIndex("altname"));
           }
           // The stored text "No" means there is no second name, so only the common name is shown;
           // otherwise the second name follows in square brackets.
           if (tString.equals("No")) {
        	   txtbirdname.setText(cname);
           } else {
        	   txtbirdname.setText(cname+" ["+tString+"]");
           }
           txtlatinname.setText(vc.getString(vc.getColumnIndex("lname")));
           // Subspecies fields
           ch = vc.getString(vc.getColumnIndex("species")).charAt(0);
           if (ch == 'S') {
        	   zSpeciesLink = "";
        	   txtsubspecies.setVisibility(View.INVISIBLE);
           } else if (ch == 'I') {
        	   zSpeciesLink = "";
        	   txtsubspecies.setText("(Domestic - not a tickable species)");
        	   txtsubspecies.setVisibility(View.VISIBLE);
           } else {
        	   zSpeciesLink = vc.getString(vc.getColumnIndex("species")); 
        	   txtsubspecies.setText("(subspecies of "+lookupSpecies(zSpeciesLink)+")");
               txtsubspecies.setVisibility(View.VISIBLE);
           }
          
           if (vc.getString(vc.getColumnIndex("desc")) != null) {   
        	   	txtdescription.setText(vc.getString(vc.getColumnIndex("desc"))); }
           else {
           		txtdescription.setText(""); 
           }
           
           if (vc.getString(vc.getColumnIndex("location")) != null) {
			    txtWhere.setText("Range: "+vc.getString(vc.getColumnIndex("location")));
			   }
	      	  else {
			    txtWhere.setText("");
			   }
           // The status column is named by regionid, so each region has its own column in
           // birddata; decodeStatus turns the stored code into display text.
           txtstatus.setText(SDcard.decodeStatus(vc.getString(vc.getColumnIndex(regionid))));   
	       // With the second language on, langurl is preferred but falls back to url when it has
	       // seven or fewer characters; the same length test then hides btnURL if neither value is
	       // long enough.
	       if (altLangFlag) {
	    	   webURL = vc.getString(vc.getColumnIndex("langurl"));
	    	   if (webURL.length() <= 7) {
	    		   webURL = vc.getString(vc.getColumnIndex("url"));
	    	   }
	       } else {
	    	   webURL = vc.getString(vc.getColumnIndex("url"));
	       }
	       if (webURL.length() <= 7) {
	    	   btnURL.setVisibility(View.INVISIBLE); }
	       else { 
	    	   btnURL.setVisibility(View.VISIBLE); 
	       }
           // Only a leading 'Y' counts as ticked; any other character leaves the box clear.
           ch = ztick.charAt(0);
           if (ch == 'Y') {
        	   chklifetick.setChecked(true);
           } else {
        	   chklifetick.setChecked(false);
           }

           // A todaytick of 'Y' shows the tick image and its label; onResume repeats this check
           // each time the screen returns.
           ch = vc.getString(vc.getColumnIndex("todaytick")).charAt(0);
           if (ch == 'Y') {
        	    todaytick.setVisibility(View.VISIBLE);
        	    lbltodaytick.setVisibility(View.VISIBLE); 
        	} else {
        	   todaytick.setVisibility(View.INVISIBLE);
        	   lbltodaytick.setVisibility(View.INVISIBLE);
        	}
                 	   
           // Photos - display number and first one
           NoOfPhotos = 0; 
           // DisplayPhotos must fill PhotoArray from phototable before BuildPhotosArray runs,
           // because its onPostExecute compares the folder listing with that array and count.
           DisplayPhotos();
           new BuildPhotosArray().execute();

           // Sounds
           NoOfSounds = 0;
           // The button stays hidden until DisplaySounds finds at least one soundtable row;
           // BuildSoundsArray then matches the table to the sounds folder, as is done for photos.
           isPlaying = false;   
		   btnSound.setVisibility(View.INVISIBLE);
		   DisplaySounds();
		   new BuildSoundsArray().execute();
		   // Hides btnRange and btnMoreDesc now and shows each one later only if its file exists.
		   new CheckAndSetButtons().execute();
		   
   	 } else {
   		 Log.d("BirdDetails "," major error did not match bid");
   	 }
	vc.close(); 
	}
	
	/**
	 * Returns true only when the first prefs row has a non-empty language column and the shared
	 * preference alt_lang_enable is on. An empty prefs table, an empty language or the setting
	 * turned off all give false.
	 */
	private Boolean checkSecondLang() {
		Boolean	tFlag = false;
		String  q2 = "SELECT * FROM prefs" ;
	   	Cursor	vc2 = db.rawQuery(q2, null);	  
	   	if (vc2.moveToNext()) {    
	   		if (!vc2.getString(vc2.getColumnIndex("language")).contentEquals("")) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());	
				Boolean altFlag = prefs.getBoolean("alt_lang_enable",false);
				if (altFlag) { tFlag = true; }
	   		}
	   	} 
	    vc2.close();
		return tFlag;
	}
	
	/**
	 * Returns the common name of the row whose ref equals speciesLink, or "" when no row matches;
	 * the subspecies line would then read "(subspecies of )".
	 */
	private String lookupSpecies(String speciesLink) {
	   	String	temp = "";
	   	String q1 = "SELECT * FROM birddata WHERE ref="+speciesLink ; 
	   	Cursor vc = db.rawQuery(q1, null);
	   	if (vc.moveToNext()) {  
	   		temp = vc.getString(vc.getColumnIndex("cname"));
	   	}
	   	vc.close();
	   	return temp;
	}


	/**
	 * Saves this screen's ticks whenever the activity leaves the foreground, including before
	 * finish() after btnLog. A ticked subspecies also ticks its parent species through
	 * setSpeciesTick; clearing the box does not clear the parent. In the demo build the quick tick
	 * box is hidden, but its state is still written.
	 */
	@Override
    public void onPause() {
		super.onPause();
		// reset the lifetick value
		if (chklifetick.isChecked() == true) { ztick = "Y"; } 
		else { ztick = "N"; }
		if (ztick.contentEquals("Y")) {   setSpeciesTick(zSpeciesLink);  }
        String qtick;
        if (chkquicktick.isChecked() == true) { qtick = "Y"; } else { qtick = "N"; }
        ContentValues cv = new ContentValues();
		cv.put("lifetick", ztick);
		cv.put("quicktick", qtick);
		// Updates every birddata row with this ref, not just the row with this _id.
		db1.update("birddata", cv, "ref=?", new String[] {zref});
    }
	
	/**
	 * Reads the ticks and last-seen text again each time the screen returns, so changes saved by
	 * other screens such as LogSighting appear here.
	 */
	@Override
    protected void onResume() {
		super.onResume();     
		CallBigScreenFlag = false;
		// In the demo build the quick tick box and its label are hidden on every resume.
		if (Constants.DemoVersion) {
	        chkquicktick.setVisibility(View.INVISIBLE);
	        lblquickbox.setVisibility(View.INVISIBLE);
		}
		String q1 = "SELECT * FROM birddata WHERE _id="+birdid;
    	Cursor vc = db.rawQuery(q1,null);		
    	if (vc.moveToNext()) {
    		// A todaytick of 'Y' also checks the life tick box, so the next onPause saves lifetick
    		// as "Y".
    		ch = vc.getString(vc.getColumnIndex("todaytick")).charAt(0);
    		if (ch == 'Y') {
    			todaytick.setVisibility(View.VISIBLE);
    			lbltodaytick.setVisibility(View.VISIBLE); 
    			chklifetick.setChecked(true);
    		} else {
    			todaytick.setVisibility(View.INVISIBLE);
    			lbltodaytick.setVisibility(View.INVISIBLE); 
    		}
           	// last seen
    		if (!vc.getString(vc.getColumnIndex("lastseen")).contentEquals("-")) {
    			if (!vc.getString(vc.getColumnIndex("lastplace")).contentEquals("-"))  {
    				txtlastseen.setText("Last seen: "+vc.getString(vc.getColumnIndex("lastseen"))+" @ "+vc.getString(vc.getColumnIndex("lastplace"))); 
    			} else {
    				txtlastseen.setText("Last seen: "+vc.getString(vc.getColumnIndex("lastseen"))); 
    			}
        	} else {
        		txtlastseen.setText("");
        	}
        	// ticks
    		ch = vc.getString(vc.getColumnIndex("lifetick")).charAt(0);
    		if (ch == 'Y') { chklifetick.setChecked(true); } 

    		// Unlike the life tick, the quick tick follows the column both ways.
    		ch = vc.getString(vc.getColumnIndex("quicktick")).charAt(0);
    		if (ch == 'Y') { chkquicktick.setChecked(true); } 
    		else {  chkquicktick.setChecked(false);	}
    		
    	}
    	vc.close();	
	}

	
	/**
	 * With tonly true, only title is shown. Otherwise the credit is the text between the first '-'
	 * and the last four characters of fname, with underscores turned into spaces. For example,
	 * "p0001-Ab_Cd.jpg" gives "Photo: Ab Cd". A name with no '-' after its first character hides
	 * the label.
	 */
	private void DisplayPhotoCredit(String fname, String title, Boolean tonly) {
		String temp;
		if (tonly == true) { 
			lblphotocredit.setVisibility(View.VISIBLE);
			lblphotocredit.setText(title);
		} else {
			int k = fname.indexOf('-');
			if (k > 0) {
				temp = fname.substring(k+1, fname.length() - 4);
				temp = temp.replace("_", " ");
				lblphotocredit.setVisibility(View.VISIBLE);
				lblphotocredit.setText(title+" "+temp);
			} else {
				lblphotocredit.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Toasts the text between the first '-' and the last four characters, with underscores shown
	 * as spaces. It is passed the full path, so the first '-' anywhere in that path is the one
	 * used. Nothing is shown when there is no '-' after the first character.
	 */
	private void DisplaySoundCredit(String fname) {
		int k = fname.indexOf('-');
		if (k > 0) {
			// "??" remains when the piece cannot be cut; for example, "s-ab" asks for substring(2,
			// 0), which throws.
			String temp = "??";
			try {
				temp = fname.substring(k+1, fname.length() - 4);	
			} catch (IndexOutOfBoundsException e) {
				// Ignore - the "??" placeholder is shown
			}
			temp = temp.replace("_", " ");
			Toast.makeText(this, "Sound by: "+temp, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)  {
	    switch (event.getAction()) {       

        case MotionEvent.ACTION_DOWN: 
          mode=1;
          direction=0;
        	x1 = event.getX();
        	break;
	    case MotionEvent.ACTION_UP: 
	      	x2 = event.getX();
	      	// A finger moving left (x falling) gives +1, the next photo; moving right or not at
	      	// all gives -1.
	      	if (x1 > x2) {
	      		direction = 1;
	      	} else {
	      		direction = -1;
	      	}
	      	// Example: a press at x 200 and a release at 150 give magn 50 and direction 1, so with
	      	// mode 2 the next photo is shown; a release at 185 gives 15 and opens the gallery
	      	// instead.
	      	float magn = Math.abs(x1-x2); // Magnitude
	        if (mode == 2 && magn > 30) { 
	        	switchPhotos();
	        } else {
	        	// Initial touch or insufficient swipe - bring up large photo/video                        	
	        	launchPhotos();
	        }
	        mode=0;
	        direction=0;
	        break;
	    case MotionEvent.ACTION_MOVE: 
	        if(mode==1)  { mode=2; }
	        break;           
	    }
	    return true;
	}
	
	/**
	 * Steps curPhoto by direction, wrapping at both ends, and shows that entry; it does nothing
	 * when there are no photos or storage is not available.
	 */
	public void switchPhotos() {	        	
    if ((NoOfPhotos > 0) && SDcard.hasStorage(false)) {
	      curPhoto += direction;
	    	// Wrap around ends of array   
	     	if (curPhoto >= NoOfPhotos) { 
	    		curPhoto = 0;  
	    	} else if (curPhoto < 0) {
	    		curPhoto = NoOfPhotos - 1;
	    	}
	    String fname = PhotoArray[curPhoto];
	    lblphotos.setText("("+(curPhoto+1)+" of "+NoOfPhotos+")");
	   	// The extension is the last three characters in upper case, so only three-letter endings
	   	// such as jpg, mp4 and 3gp are recognised.
	   	String extn = fname.substring(fname.length()-3, fname.length());
	   	extn = extn.toUpperCase();
	   	if (extn.contentEquals("JPG")) {
	   		DisplayPhotoCredit(fname, "Photo:", false);
	   		// Photos are read from AUSBirdingChecklist/photos under the external storage root, the
	   		// same folder BuildPhotosArray lists.
	   		File imageFile = new File(Environment.getExternalStorageDirectory().toString() + "/AUSBirdingChecklist/photos"+"/"+fname);
	   		try {
	   		    // Decodes the same way as DisplayPhotos; IO errors and out-of-memory errors are
	   		    // logged, and the previous image stays on screen.
	   		    BitmapFactory.Options options=new BitmapFactory.Options();
		   	    options.inSampleSize = SampleSize;
		   	    options.inPurgeable = true;
        		options.inScaled = true;          
	   			InputStream is = imageFile.toURL().openStream();
	   			bitmap = BitmapFactory.decodeStream(is,null,options);
	   			is.close();
	   		    birdphoto.setImageBitmap(bitmap);              	
	   		} catch (IOException e) {
	            Log.d("sd.card","IO Exception");
	        } catch (OutOfMemoryError oome) {
	        	Log.d("sd.card","Out of memory of bitmap");
	        }  
	   	} else {
	   		// Different extension
	   		if ((extn.contentEquals("MP4") || extn.contentEquals("3GP")) & (Constants.DemoVersion==false)) {
		   		DisplayPhotoCredit(fname, "Video:", false);
	   			bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.playvideo);
	        	birdphoto.setImageBitmap(bitmap);
	   		} else {
	   			DisplayPhotoCredit(fname, "(File not recognised)", true);
	   			bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.blankphoto);
	        	birdphoto.setImageBitmap(bitmap);
	   		}
	   	}
		}
	}	
	   
    /**
     * Opens the current entry full screen. A JPG opens BirdGallery with the whole list and
     * position, an MP4 or 3GP opens VideoViewer with the file name, and any other extension does
     * nothing.
     */
    public void launchPhotos() {
    	if (NoOfPhotos > 0) {
	    	String fname = PhotoArray[curPhoto];
		   	String extn = fname.substring(fname.length()-3, fname.length());
		  	extn = extn.toUpperCase();
		  	if (extn.contentEquals("JPG")) {
		        SharedPreferences preferences = getSharedPreferences("ChecklistPrefs", MODE_PRIVATE);
		        SharedPreferences.Editor editor = preferences.edit();                      
		        // Writes -1 under "curphoto" in ChecklistPrefs before the gallery starts.
		        editor.putInt("curphoto", -1);
		        editor.commit();
		        CallBigScreenFlag = true;
		        Intent i = new Intent(this, BirdGallery.class);  		        
		        i.putExtra("photofiles", PhotoArray);
		        i.putExtra("curphoto", curPhoto);
		        i.putExtra("noofphotos", NoOfPhotos);
		        i.putExtra("rangemap","");  // There is a range map only in the actually displayed photo
		  		startActivity(i);
		  	} else if (validVidExtn(extn)) {
		        Intent i = new Intent(this, VideoViewer.class);  
		        i.putExtra("videofilename", fname);
		  		startActivity(i);
		  	}        
    	}
    }
	  	
	/**
	 * Expects the upper-cased three-letter extension; the comparison is case-sensitive, so "mp4"
	 * gives false.
	 */
	Boolean validVidExtn(String extn) {
		if (extn.contentEquals("MP4")) {
			return true;
		} else if (extn.contentEquals("3GP")) {
			return true;
		} else {
			return false;
		}	
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        releaseMediaPlayer();
    }
    /**
     * stop() is called only while a call is playing; the player is then released and set to null,
     * so a second call does nothing.
     */
    private void releaseMediaPlayer() {
        if (mp != null) {
            if (isPlaying) {
            	mp.stop();
            }
        	mp.release();
            mp = null;
        }
    }
	  
	  //Implement the OnPreparedListener
	  @Override
	  public void onPrepared(MediaPlayer mp) {
		  mp.start();
		  isPlaying = true;
		  Bitmap bm = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_spk_off);
	      btnSound.setImageBitmap(bm);
	  }
	  
	  /**
	   * Restores the speaker icon and clears isPlaying; the player itself is kept until onDestroy,
	   * or until it is replaced on the next play.
	   */
	  @Override
	  public void onCompletion(MediaPlayer mp) { // called after OnPrepared 
		  Bitmap bm = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_speaker);
  	      btnSound.setImageBitmap(bm);
  	      isPlaying = false;
	  }

	  @Override
	  public void onClick(View v) {
		  switch (v.getId()) {
	      case R.id.btnSound:
	       	  Bitmap bm;
	       	  try {	
		       	  // A click while playing stops the player and restores the speaker icon;
		       	  // otherwise a call is started.
		       	  if (isPlaying) {
			      	  bm = BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_speaker);
			      	  btnSound.setImageBitmap(bm);
		        		  mp.stop();
		            	  isPlaying = false;
		       	  } else {
			       	  // starting
		       		  if (SDcard.hasStorage(false)) {
		       			  // With two or more calls, a list dialog shows the file names and the
		       			  // chosen one is played; with one call it plays at once. The button is
		       			  // hidden when there are no calls, so SoundArray[0] exists here.
		       			  if (NoOfSounds > 1) {
		       				  // Let the user choose one of the calls
		       			      AlertDialog.Builder builder = new AlertDialog.Builder(this);
		       				  builder.setTitle("Choose call")
		       		        	.setItems(SoundArray, new DialogInterface.OnClickListener() {
		       				      @Override
		       				      public void onClick(DialogInterface dialog, int which) {
		       			       		  // Same play sequence as the single-call branch below: a new
		       			       		  // player, the credit toast, the file descriptor as data
		       			       		  // source, the listeners, then prepare.
		       			       		  releaseMediaPlayer();
		       			       		  mp = new MediaPlayer();
		       					 	  String safname = Environment.getExternalStorageDirectory().toString()+"/AUSBirdingChecklist/sounds"+"/"+SoundArray[which];
		       					 	  DisplaySoundCredit(safname);
		       				 	      File audiofile = new File(safname);
		       				 	      try {  // generic Java way - getting FileDescriptor then using setDataSource implementation
		       				 	    	FileInputStream fis = new FileInputStream(audiofile);
		       				 	    	mp.setDataSource(fis.getFD());
		       				 	    	fis.close();
		       				 	    	mp.setOnPreparedListener(BirdDetails.this);
		       				 	    	mp.setOnCompletionListener(BirdDetails.this);
		       				 	    	mp.prepare();  // calls onPreparedListener
		       				 	      } catch (Exception e) { Log.d("MediaPlayerX", e.toString()); }
		       		              } 
		       				      // end of onClick
		               		  });
		       				  AlertDialog alert = builder.create();
		       				  // Set the text size of the list items
		       				  alert.setOnShowListener(new DialogInterface.OnShowListener () {
		       				      @Override
		       				      public void onShow(final DialogInterface alert) {
					                ListView listView = ((AlertDialog) alert).getListView();
					                final ListAdapter originalAdapter = listView.getAdapter();
					                listView.setAdapter(new ListAdapter() {	
				                    @Override
				                    public int getCount() {
				                      return originalAdapter.getCount();
				                    }
				                    @Override
				                    public Object getItem(int id) {
				                      return originalAdapter.getItem(id);
				                    }
					                @Override
					                public long getItemId(int id) {
					                  return originalAdapter.getItemId(id);
					                }
					                @Override
					                public int getItemViewType(int id) {
					                  return originalAdapter.getItemViewType(id);
					                }
					                @Override
					                public View getView(int position, View convertView, ViewGroup parent) {
					                  View view = originalAdapter.getView(position, convertView, parent);
					                  ((TextView) view).setTextSize(15f);
					                  return view;
					                }
					                @Override
					                public int getViewTypeCount() {
					                  return originalAdapter.getViewTypeCount();
					                }
					                @Override
					                public boolean hasStableIds() {
					                  return originalAdapter.hasStableIds();
					                }
					                @Override
					                public boolean isEmpty() {
					                  return originalAdapter.isEmpty();
					                }
					                @Override
					                public void registerDataSetObserver(DataSetObserver observer) {
					                  originalAdapter.registerDataSetObserver(observer);
					                }
					                @Override
					                public void unregisterDataSetObserver(DataSetObserver observer) {
					                  originalAdapter.unregisterDataSetObserver(observer);
					                }
					                @Override
					                public boolean areAllItemsEnabled() {
					                  return originalAdapter.areAllItemsEnabled();
					                }
					                @Override
					                public boolean isEnabled(int position) {
					                  return originalAdapter.isEnabled(position);
					                }
					              });
		       				        }});
		       		            alert.show();
		       		      } else {
		      			      // No chooser needed
		       			      releaseMediaPlayer();
		       			      mp = new MediaPlayer();
		       			      String fname = Environment.getExternalStorageDirectory().toString()+"/AUSBirdingChecklist/sounds"+"/"+SoundArray[0];
				 	    	  DisplaySoundCredit(fname);
		     	 	    	  File audiofile = new File(fname);
		     	 	          try {  // generic Java way - getting FileDescriptor then using setDataSource implementation
		     	 	        	FileInputStream fis = new FileInputStream(audiofile);
		     	 	        	mp.setDataSource(fis.getFD());
		     	 	        	fis.close();
		     	 	        	mp.setOnPreparedListener(this);
		     	 	        	mp.setOnCompletionListener(this);
		     	 	        	mp.prepare();  // calls onPreparedListener
		     	 	          } catch (Exception e) { Log.d("MediaPlayerX", e.toString()); }
		       		      }
		       		  }
		       	  	}
		       	  
	       	  } catch (Exception e) { Log.d("stop mp", e.toString());	}
		      break;
		      
	      case R.id.btnRange:
	    	  if (Constants.DemoVersion == false) {
	    		  // Opens the gallery with the same photo list but names the range map m<ref>.jpg
	    		  // in "rangemap"; CheckAndSetButtons makes btnRange visible only when that file
	    		  // exists.
	    		  String rmap ="m"+zref+".jpg";
		    	  CallBigScreenFlag = true;
			      Intent i = new Intent(this, BirdGallery.class);  		        
			      i.putExtra("photofiles", PhotoArray);
			      i.putExtra("curphoto", curPhoto);
			      i.putExtra("noofphotos", NoOfPhotos);
			      i.putExtra("rangemap",rmap); 
			  	  startActivity(i); 
	    	  } else {
					Toast.makeText(this,"Not available in demo version",Toast.LENGTH_SHORT).show();
	    	  }
			  break;

		  case R.id.btnMoreDesc:
			  if (Constants.DemoVersion == false) {
				  // Shows the text of d<ref>.txt, read by FillMoreDesc, under a title made from
				  // the common name.
				  final LogDialog logd = new LogDialog(this);	
		 		  TextView text1 = (TextView) logd.findViewById(R.id.Title01);
		 		  TextView text2 = (TextView) logd.findViewById(R.id.TextView01); 
		 		  text1.setText("Extended description for:\n"+cname); 
		 		  text2.setText(FillMoreDesc());
		 		  logd.show();
			  } else {
					Toast.makeText(this,"Not available in demo version",Toast.LENGTH_SHORT).show();
			  }
			  break;
			  
		  case R.id.btnURL:
	  	      // webURL is used only while btnURL is visible, which requires more than seven
	  	      // characters.
	  	      Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(webURL));
	  	      startActivity(browse);
			  break;
			  
          case R.id.btnLog:
		    // Hands the bird id and region to LogSighting, then finishes, so onPause saves the
		    // ticks before the log screen takes over.
		    Intent intent1 = new Intent(this, LogSighting.class);
		    intent1.putExtra("bid", birdid);
		    intent1.putExtra("region", region);
		  	startActivity(intent1);
	        finish();
        	break;
		  }
		}

	   /**
	    * Returns the contents of d<ref>.txt in the descriptions folder, with each line ending in
	    * "\n". It returns "" when storage is not available or the file cannot be opened or read.
	    */
	   private String FillMoreDesc() {
			//Declare the String to be fed to the TextView named text2
			StringBuilder outln = new StringBuilder();    
			//Check if SDcard is available
			if (SDcard.hasStorage(true)){
				//Get the text file  
				File root = Environment.getExternalStorageDirectory(); // /sdcard
				//Filename is like d123.txt 
				File descfile = new File(root + "/AUSBirdingChecklist/descriptions/", "d"+zref+".txt" );
				// Fill the String with lines from the file
				try {
					InputStream is  = new FileInputStream(descfile); 
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String line;
					// readLine drops line endings, so "\n" is added back; the result therefore
					// ends with a newline whenever any line was read.
					while ((line = reader.readLine()) != null) {
						outln.append(line);
						outln.append("\n");
					}
					is.close();
				} catch (IOException e) {
		            // File does not exist!     
		        }
		    }
			return outln.toString();
		} 
	   

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Dynamically create menu
		    super.onCreateOptionsMenu(menu);
			//  inflate the menu items for use in the action bar
		    MenuInflater menuInflater = getMenuInflater();
		    menuInflater.inflate(R.menu.birddetails_menu, menu);
		    return true;
		}


	  	  /**
	  	   * Handles help, region ticks and the description editor; other items go to the
	  	   * superclass, and its answer is returned.
	  	   */
	  	  @Override
	   	  public boolean onOptionsItemSelected(MenuItem item) {
	   	        boolean handled;
	   	        switch (item.getItemId()) {               	   	        		
		    	        case R.id.bdmnuHelp:
				        	// The help text and title come from the string resources bdhtext01 and
				        	// birddetailshelp.
				        	bdHelpDialog helpDialog = new bdHelpDialog(this); 
				        	TextView text = (TextView) helpDialog.findViewById(R.id.htext01);
				        	text.setText(R.string.bdhtext01);
				        	final TextView title = (TextView)helpDialog.findViewById(R.id.Title01);
				            title.setText(R.string.birddetailshelp);						
				        	helpDialog.show(); 
				        	handled = true;
		    	        break;
		    	        
		    	   	    case R.id.bdmnuChecklist:
		    	 	        if (Constants.DemoVersion == false ) {
		    					// RegionTicks receives the id under "birdid", not under "bid".
		    					Intent i = new Intent(this, RegionTicks.class); 
		    			  		i.putExtra("birdid", birdid); 
		    			  		startActivity(i); 
		    	 	        } else {
		    	 	        	Toast.makeText(this, "Region ticks not available in demo version", Toast.LENGTH_SHORT).show();
		    	 	        }
		    	        	handled = true;
		    	        	break;
		    	        	
		    	   	    case R.id.bdmnuEdit:
		    				if (Constants.DemoVersion == false) {
		    		    		   // fileExists is true only if the descriptions folder exists and
		    		    		   // already holds d<ref>.txt.
		    		    		   boolean fileExists = false;  
		    		    		   String fc1 = "d"+ zref +".txt";
		    		    		   File descDir = new File(Environment.getExternalStorageDirectory().toString() + "/AUSBirdingChecklist/descriptions/");
		    		    		   if (descDir.isDirectory() == true) {
		    		    			   File descFile = new File(Environment.getExternalStorageDirectory().toString() + "/AUSBirdingChecklist/descriptions/", fc1);
		    		    			   if (descFile.exists() == true) { fileExists = true; }  
		    		    		   }    		    		   
		    		    		   // When the file is missing, an empty d<ref>.txt is created
		    		    		   // first, so editing starts from a blank file. If the
		    		    		   // descriptions folder is absent, the FileWriter throws and
		    		    		   // "Could not create file!" is shown.
		    		    		   if (fileExists == false) { 
		    			 		  	   if (SDcard.hasStorage(true)){
		    			 		  		   try {
		    			 		  			   // Create a new file
		    			 		  			   File root = Environment.getExternalStorageDirectory(); 
		    			 		  			   if (root.canWrite()) {
		    			 		  				   // Create a new file
		    			 		  				   File descfile = new File(root + "/AUSBirdingChecklist/descriptions/", fc1 );
		    			 			               FileWriter chkwriter = new FileWriter(descfile);
		    			 			               BufferedWriter out = new BufferedWriter(chkwriter);
		    			 			               out.close();
		    			 		  			   } else {
			    				                   // can't write to the file
			    				               	   Toast.makeText(this,"Unable to write to SD card!", Toast.LENGTH_SHORT).show();
			    				               }  
		    			 		               
		    			 		    	   } catch (IOException e) {
		    			 		    		   Toast.makeText(this,"Could not create file!",Toast.LENGTH_SHORT).show();
		    			 				   }
		    			 		  	   } else {
		    			 		  		   Toast.makeText(this, "SD card not available!", Toast.LENGTH_LONG).show();
		    			 		  	   }
			    		    	   }
			    		    	   // Made visible here without waiting for CheckAndSetButtons,
			    		    	   // since a description file now exists or is about to be saved.
			    		    	   btnMoreDesc.setVisibility(View.VISIBLE);
					 		  	   final DescDialog logdesc = new DescDialog(this);	
					 		  	   final TextView text1 = (TextView) logdesc.findViewById(R.id.DescTitle);
					 		  	   final EditText text2 = (EditText) logdesc.findViewById(R.id.DescriptionText01);
					 		  	   text1.setText("Create or edit description for:\n"+cname); 
					 		  	   // A new file starts blank; an existing one is loaded through
					 		  	   // FillMoreDesc, which adds a "\n" after each line.
					 		  	   if (fileExists == false) {
					 		  		   text2.setText("");	 
					 		  	   } else {
					 		  		   text2.setText(FillMoreDesc());					 		  
					 		  	   }	
					 		  	   Button bSave = (Button) logdesc.findViewById(R.id.btnDescSave);
					 		  	   bSave.setOnClickListener(new View.OnClickListener() {
					 		  		   @Override
					 		  		   public void onClick(View v) {
					 		  			   // Save overwrites the whole file with the edited text;
					 		  			   // failures are only logged, and the dialog closes in
					 		  			   // every case.
					 		  			   String temp = text2.getText().toString();
						                   if (SDcard.hasStorage(true)){
						            		   try {
						            			   File root = Environment.getExternalStorageDirectory();
						            			   if (root.canWrite()) {
									                   String fc1 = "d"+ zref +".txt";
						            				   File descfile = new File(root + "/AUSBirdingChecklist/descriptions/", fc1 );
							    			           FileWriter chkwriter = new FileWriter(descfile);
						            				   BufferedWriter out = new BufferedWriter(chkwriter);		   
						            				   out.write(temp);
						            				   
									    			   out.close();
						            			   } else {	
						            				   Log.d("bdmnuEdit", "Cannot write to SD card!");	 
						            			   }
						            		   } catch (IOException e) {
			 		  		    			   Log.d("bdmnuEdit", "Problem writing file!");			 		  		    				   
						            		   } 				 			                   
						                   } else {
						            		   Log.d("bdmnuEdit", "No SD card!");	
						                   }
					 			           logdesc.dismiss();
						               }
					 		  	   });
					 		  	   Button bCancel = (Button) logdesc.findViewById(R.id.btnDescCancel);
					 		  	       bCancel.setOnClickListener(new View.OnClickListener() { 
					 		  	       @Override
					 		  	       public void onClick(View v) {
					 			             logdesc.dismiss();
					 		  	    	}
					 		  	    });		
					 		  	    logdesc.show(); 		 			    				        
		    			    } else {
		    			    	Toast.makeText(this, "Not available in demo Version!", Toast.LENGTH_SHORT).show();
		    			    }	
		    				handled = true;
		    				break;  // end of bdmnuEdit

	   	   	        default:	   	        	
	   	   	        	handled = super.onOptionsItemSelected(item);	        	
	   	        }
	   	        return(handled);   	       
	   	    }
	  	  
	   	    /**
	   	     * On a PREFERENCE_CLASS result, the language flag is read again and the name line and
	   	     * web button are rebuilt with the same rules as onCreate; other request codes are
	   	     * ignored.
	   	     */
	   	    @Override
	   	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {            
	   	        switch (requestCode) {
	   	        case PREFERENCE_CLASS:  // return from Settings Menu
		    		altLangFlag = checkSecondLang();
		    		// Bring up the name from the database (not a simple intent)
			        String q1 = "SELECT * FROM birddata WHERE _id="+birdid;
			    	Cursor vc = db.rawQuery(q1,null);		
			    	if (vc.moveToNext()) { 
			    		   if (altLangFlag) {
			        		   tString = vc.getString(vc.getColumnIndex("langname")); 
			        	   } else {
			        		   tString = vc.getString(vc.getColumnIndex("altname"));
			        	   }
			        	   if (tString.equals("No")) {
			        		   txtbirdname.setText(cname);
			        	   } else {
			        		   txtbirdname.setText(cname+" ["+tString+"]");
			        	   }
			    	       if (altLangFlag) {
			    	    	   webURL = vc.getString(vc.getColumnIndex("langurl"));
			    	    	   if (webURL.length() <= 7) {
			    	    		   webURL = vc.getString(vc.getColumnIndex("url"));
			    	    	   }
			    	       } else {
			    	    	   webURL = vc.getString(vc.getColumnIndex("url"));
			    	       }
			    	       if (webURL.length() <= 7) {
			    	    	   btnURL.setVisibility(View.INVISIBLE); }
			    	       else { 
			    	    	   btnURL.setVisibility(View.VISIBLE); 
			    	       }	
			    	 } 
			    	vc.close();
	   	        	break;
	   	        }
	   	    }

        /**
         * The guard reads the field zSpeciesLink, which is the same value onPause passes in as
         * speciesRef, so a full species or domestic row, whose link is "", updates nothing.
         */
        private void setSpeciesTick(String speciesRef) {
	    	// sets the life tick on a species link, from a subspecies
        	// nothing to do if the link is blank
	    	if (zSpeciesLink.contentEquals("") == false) {
	    		ContentValues cv = new ContentValues();
		    	cv.put("lifetick", "Y");
		    	db1.update("birddata", cv, "ref=?", new String[] {speciesRef});		
	    	}
	    }
		
		/**
		 * Reads this ref's soundtable rows into SoundArray. It shows the sound button for one or
		 * more calls and the "(n calls)" label for two or more; for example, 3 rows give "(3
		 * calls)".
		 */
		protected void DisplaySounds() {
        	String	q3 = "SELECT * FROM soundtable WHERE ref=? ORDER BY ref ASC" ;
        	Cursor vc = db.rawQuery(q3, new String[] {zref});		
			// moveToNext has already placed the cursor on the first row, so the loop starts there
			// and stops after the last row.
			if (vc.moveToNext()) {  
	    		// files exist !
	    		NoOfSounds = vc.getCount();
		        SoundArray = new String[NoOfSounds];
				int n = 0;
				while (!vc.isAfterLast()) {
					SoundArray[n] = vc.getString(vc.getColumnIndex("filename"));
					n++;
					vc.moveToNext(); 
			   }
	    	} else {
	    		// no files
	    		NoOfSounds= 0;
	    	}
	 	   vc.close();
	 	   if (NoOfSounds > 0) {
		       btnSound.setVisibility(View.VISIBLE);
	       } else {
		       btnSound.setVisibility(View.INVISIBLE);
	       }
	        if (NoOfSounds > 1) {
	       	   lblsounds.setVisibility(View.VISIBLE);
	       	   lblsounds.setText("("+NoOfSounds +" calls)");
	       } else {
		  	   lblsounds.setVisibility(View.INVISIBLE);
	       }
	    }
	    
	    /**
	     * Follows the same pattern for phototable, then resets curPhoto to 0 and shows that entry;
	     * with no rows it shows the blank image and "(No photos)".
	     */
	    protected void DisplayPhotos() {
        	String q3 = "SELECT * FROM phototable WHERE ref=? ORDER BY ref ASC" ;
        	Cursor vc = db.rawQuery(q3, new String[] {zref});		
			if (vc.moveToNext()) {  
	    		// files exist !
	    		NoOfPhotos = vc.getCount();
		        PhotoArray = new String[NoOfPhotos];
				int n = 0;
				while (!vc.isAfterLast()) {
					PhotoArray[n] = vc.getString(vc.getColumnIndex("filename"));
					n++;
					vc.moveToNext(); 
			   }
				//  ... and display it in 'standard' size 
				curPhoto = 0;
	    		String fname = PhotoArray[curPhoto];
				String extn = fname.substring(fname.length()-3, fname.length());
				extn = extn.toUpperCase();
				if (extn.contentEquals("JPG")) {
			    	DisplayPhotoCredit(fname, "Photo:", false);
			    	// Create file object, point to correct path 
			 		File imageFile = new File(Environment.getExternalStorageDirectory().toString() + "/AUSBirdingChecklist/photos"+"/"+fname);	
					try {   
			    		BitmapFactory.Options options=new BitmapFactory.Options();
			    	    options.inSampleSize = SampleSize;
			    	    options.inPurgeable = true;
		           		options.inScaled = true;  
		           		InputStream is = imageFile.toURL().openStream();
		           		bitmap = BitmapFactory.decodeStream(is,null,options);
		           		is.close();
		           		birdphoto.setImageBitmap(bitmap);
			    	} catch (IOException e) { 
			        	Log.d("sd.card","IO Exception");
			        } catch (OutOfMemoryError oome) {
			        	Log.d("sd.card","Out of memory of bitmap");
			        }    
				} else {
			   		if ((extn.contentEquals("MP4") || extn.contentEquals("3GP")) & (Constants.DemoVersion == false)) {
				   		DisplayPhotoCredit(fname, "Video:", false);
			   			bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.playvideo);
			        	birdphoto.setImageBitmap(bitmap);
			   		} else {
			   			DisplayPhotoCredit(fname, "(File not recognised)", true);
			   			bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.blankphoto);
			        	birdphoto.setImageBitmap(bitmap);
			   		}
			   	}
			} else {
				// no files
				NoOfPhotos = 0;
   	   			DisplayPhotoCredit(" ", "(No photos)", true);
	   			bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.blankphoto);
	        	birdphoto.setImageBitmap(bitmap);
			}
	 	   vc.close();
	 	   // The label appears only for two or more photos, starting at "(1 of n)"; switchPhotos
	 	   // updates it afterwards.
	 	   if (NoOfPhotos > 1) {
		       lblphotos.setVisibility(View.VISIBLE);
		       lblphotos.setText("(1 of "+NoOfPhotos +")");
	       } else {
		  	   lblphotos.setVisibility(View.INVISIBLE);
	       }
	    }
	    
		/**
		 * Matches phototable to the photos folder: doInBackground lists the files off the UI
		 * thread, and onPostExecute, which runs on the UI thread, changes the database and
		 * redraws.
		 */
		private class BuildPhotosArray extends AsyncTask<String, Void, String> {
			@Override
			protected void onPreExecute() {	}

			@Override
			protected String doInBackground(String... params) {
				if (SDcard.hasStorage(false)) {   // not for write
					File photosDir = new File(Environment.getExternalStorageDirectory().toString() + "/AUSBirdingChecklist/photos"+"/");
					if (photosDir.isDirectory()){		      
				    	// Names are lower-cased before the prefix test, so "P0001.JPG" matches
				    	// "p0001"; directories are left out.
				    	String fc1 = "p"+zref; 
				    	// Filename is "p" + ref, e.g. p0001.jpg or p0001-name.jpg
						File[] files = photosDir.listFiles(new FileFilter() {
						    @Override
						    public boolean accept(File pathname) {
								boolean accepted = !pathname.isDirectory();   // everything except directories!
								if (pathname.isDirectory() == false) {	
									String name = pathname.getName().toLowerCase(); 
									if (name.startsWith(fc1) == false) {       
										accepted = false;  
									}
								}
								return accepted;
						    }
						});
						int n = 0;
						int k = files.length;
				    	tmpPhotoArray = new String[k];
						for (File f : files) {
						    tmpPhotoArray[n]= f.getName();
						    n++;
						}	
						// Only the tmp fields are filled here; without storage or the folder the
						// result is null and onPostExecute leaves the rows alone.
						tmpNoOfPhotos = n; 
						return "listed";
					} else {
						Log.d("BuildPhotoArray","imagefile is not a directory");
					}
				} 
				return null;
			}
			@Override
			protected void onPostExecute(String result) {
	   	       // Without a listing nothing is known of the files, so the rows stay.
	   	       if (result == null) return;
	   	       // The first pass inserts each listed file that is not in PhotoArray; an insert that
	   	       // fails is logged and skipped.
	   	       boolean dirtyadd = false;
	   	       boolean dirtydel = false;
		   	   if (tmpNoOfPhotos > 0) {
		  	   		for (int i = 0; i < tmpNoOfPhotos; i++) {	
		 	    		boolean found = false;
		    			for (int j = 0; j < NoOfPhotos; j++) {   
		       				if (tmpPhotoArray[i].contentEquals(PhotoArray[j])) {      				
		      					found = true;
		    			    }
		    			}
		    			if (found==false) {
		    				// File found but not in database - add it
		    				dirtyadd = true;
		    				ContentValues cv = new ContentValues();
		 		   			cv.put("ref", zref);
		 		   			cv.put("filename", tmpPhotoArray[i]);
		 		   			try {			   				
		 		   				db1.insertOrThrow("phototable", null, cv);
		 		  			} catch (Exception e) {
		  						Log.d("Photofiles table database insert ", e.toString());
		 		  			} 
				    	}
		    		}
		  	   }
		  	   // The second pass deletes each phototable row whose file was not in the listing.
		  	   if (NoOfPhotos > 0) {
		  		    for (int i = 0; i < NoOfPhotos; i++) {	       
		     			boolean found = false;
		     			for (int j = 0; j < tmpNoOfPhotos; j++) {   				     				
		     				if (PhotoArray[i].contentEquals(tmpPhotoArray[j])) {      				
		     					found = true;
		     			    }
		     			}
		     			if (found==false) {
		   				// Record found in database but no files to support it - delete it
		     				dirtydel = true;
		     				db1.delete("phototable","ref=? AND filename=?", new String[] {zref, PhotoArray[i]});
		
					    }
		  		    }
		  	   }
			   // The photos flag in birddata: 0 rows plus an added file set it to 1, and deleted
			   // rows with no file left set it to 0.
			   if (NoOfPhotos == 0 & dirtyadd == true) {					// add
		    	   ContentValues cv2  = new ContentValues();
		    	   cv2.put("photos", 1);
		    	   db1.update("birddata",cv2,"ref=?", new String[] {zref});		
		       } else if (tmpNoOfPhotos == 0 & dirtydel == true) {		// del
		    	   ContentValues cv2  = new ContentValues();
		    	   cv2.put("photos", 0);
		    	   db1.update("birddata",cv2,"ref=?", new String[] {zref});		
		       }
					   
		  	   // Redraws only when something changed, reading the table again so PhotoArray and
		  	   // the label match it.
		  	   if (dirtyadd == true || dirtydel == true) {
	    	    DisplayPhotos();
		  	   }
			}
		}
	 
		/**
		 * Matches soundtable to the sounds folder in the same way, using the prefix "s" plus ref
		 * and the sounds flag in birddata.
		 */
		private class BuildSoundsArray extends AsyncTask<String, Void, String> {
			@Override
			protected void onPreExecute() {	}

			@Override
			protected String doInBackground(String... params) {
				if (SDcard.hasStorage(false)) {   // not for write
					File soundsDir = new File(Environment.getExternalStorageDirectory().toString() + "/AUSBirdingChecklist/sounds"+"/");
					if (soundsDir.isDirectory()){		      
				    	// As with photos, names are lower-cased before this prefix test, and
				    	// subdirectories are left out.
				    	String fc = "s"+ zref; 
						File[] files = soundsDir.listFiles(new FileFilter() {
						    @Override
						    public boolean accept(File pathname) {
								boolean accepted = !pathname.isDirectory();   // everything except directories!
								if (pathname.isDirectory() == false) {	
									String name = pathname.getName().toLowerCase(); 
									if (name.startsWith(fc) == false) {
										accepted = false;  
									}
								}
								return accepted;
						    }  
						});
						int n = 0;
						int k = files.length;
				    	tmpSoundArray = new String[k];
						for (File f : files) {
						    tmpSoundArray[n]= f.getName();
						    n++;
						}	
						tmpNoOfSounds = n; 
						return "listed";
					} else {
						Log.d("BuildSoundsArray","imagefile is not a directory");
					}
				} 
				return null;
			}
			
			@Override
			protected void onPostExecute(String result) {
	  	  	   if (result == null) return;   // no listing: the rows stay
	  	  	   boolean dirtyadd = false;
	  	  	   boolean dirtydel = false;
		  	   // The first pass inserts files missing from SoundArray; the second pass below
		  	   // deletes rows whose file is gone.
		  	   if (tmpNoOfSounds > 0) {
		  	   		for (int i = 0; i < tmpNoOfSounds; i++) {	
		 	    		boolean found = false;
		    			for (int j = 0; j < NoOfSounds; j++) {   
		       				if (tmpSoundArray[i].contentEquals(SoundArray[j])) {      				
		      					found = true;
		    			    }
		    			}
		    			if (found==false) {
		    				 // File is not represented in database - add it
		    				dirtyadd = true;
		    				ContentValues cv = new ContentValues();
		 		   			cv.put("ref", zref);
		 		   			cv.put("filename", tmpSoundArray[i]);
		 		   			try {			   				
		 		   				db1.insertOrThrow("soundtable", null, cv);
		 		  			} catch (Exception e) {
		  						Log.d("Soundfiles table database insert ", e.toString());
		 		  			} 
				    	}
		    		}
		  	   }
		  	   if (NoOfSounds > 0) {
		  		    for (int i = 0; i < NoOfSounds; i++) {	
					    // Record found in database but no support file - delete it
		     			boolean found = false;
		     			for (int j = 0; j < tmpNoOfSounds; j++) {   				     				
		     				if (SoundArray[i].contentEquals(tmpSoundArray[j])) {      				
		     					found = true;
		     			    }
		     			}
		     			if (found==false) {
			   				dirtydel = true;
		     				db1.delete("soundtable","ref=? AND filename=?", new String[] {zref, SoundArray[i]});
		
					    }
		  		    }
		  	   }
			   // Same flag rule as for photos: 0 rows plus an addition sets sounds to 1, and
			   // deletions that leave no file set it to 0.
			   if (NoOfSounds == 0 & dirtyadd == true) {					// add
		    	   ContentValues cv2  = new ContentValues();
		    	   cv2.put("sounds", 1);
		    	   db1.update("birddata",cv2,"ref=?", new String[] {zref});		
		       } else if (tmpNoOfSounds == 0 & dirtydel == true) {		// del
		    	   ContentValues cv2  = new ContentValues();
		    	   cv2.put("sounds", 0);
		    	   db1.update("birddata",cv2,"ref=?", new String[] {zref});		
		       }
					   
		  	   // DisplaySounds reads the table again and resets the button and the "(n calls)"
		  	   // label.
		  	   if (dirtyadd == true || dirtydel == true) {
	    	    DisplaySounds();
	  	   }
		   }
	 }
	  
		/**
		 * Decides whether the range and extended description buttons are visible, according to
		 * whether m<ref>.jpg and d<ref>.txt exist.
		 */
		private class CheckAndSetButtons extends AsyncTask<String, Void, String> {
		  
		  Boolean  btnRangeFlag;
		  Boolean  btnMoreDescFlag;

		  @Override
		  protected void onPreExecute() {	
			   btnRange.setVisibility(View.INVISIBLE);
		       btnMoreDesc.setVisibility(View.INVISIBLE);
		       btnRangeFlag = false;
		       btnMoreDescFlag = false;
    	  }

		  @Override
		  protected String doInBackground(String... params) {	
			if (SDcard.hasStorage(false)) {   // not for write
				File  folder = new File(Environment.getExternalStorageDirectory().toString() + "/AUSBirdingChecklist/rangemaps/");	
				if (folder.isDirectory()) {	    		   
					String fc1 = "m"+ zref +".jpg";   // e.g. m0204.jpg
					File rangeMapFile = new File(Environment.getExternalStorageDirectory().toString() + "/AUSBirdingChecklist/rangemaps/", fc1);
					if (rangeMapFile.exists() == true) { btnRangeFlag = true; }	  
				}		    	   
				folder = new File(Environment.getExternalStorageDirectory().toString() + "/AUSBirdingChecklist/descriptions/");
				if (folder.isDirectory()) {	    		   
					String fc1 = "d"+ zref +".txt";   // e.g. d0003.txt
					File descFile = new File(Environment.getExternalStorageDirectory().toString() + "/AUSBirdingChecklist/descriptions/", fc1);
					if (descFile.exists() == true) { btnMoreDescFlag = true; }
				}
			}
			return null;
		}
		  
	      @Override
	      protected void onPostExecute(String result) {
			   // Only ever shows buttons; a button hidden in onPreExecute stays hidden when its
			   // file is missing or storage is not available.
			   if (btnRangeFlag) { btnRange.setVisibility(View.VISIBLE); }
		       if (btnMoreDescFlag) { btnMoreDesc.setVisibility(View.VISIBLE); }
		  }
		}
	  
}
