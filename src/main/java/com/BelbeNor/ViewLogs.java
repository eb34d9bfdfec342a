/*
 * Lists the CSV files in the todaylists folder on external storage in reverse alphabetical order
 * of their names, and lets the user view or delete one. Choosing a row, by a tap or the context
 * menu's View item, runs doLoadLogFile: on a background thread it empties the tlogdata table and
 * copies every line after the header of that file into it, then starts ViewLogFile with the file's
 * base name. TodayFiles is the array that list positions index into. It is rebuilt, and a new
 * adapter set, after each delete. The writable database comes from the application object's
 * LifeDatabase.
 */
package com.BelbeNor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ViewLogs extends ActionBarActivity {

/**
 * Writable handle shared by the UI thread and by doLoadLogFile's background work in LoadLogFile.
 */
public SQLiteDatabase db1;
public LifeDatabase checklistdb;
private MyApplication appdb;
ListView lstViewLogs;
LogDialog logd;
ArrayAdapter<String> adapter;
TextView text1,text2;
/**
 * Base file names with ".csv" removed; index i matches list row i, so it must be filled before the
 * adapter is built in onCreate.
 */
String[] TodayFiles;
String[] logLine;
String outline;
private ListView mListView;
/**
 * Parsed from a string preference in onResume; Integer.valueOf throws NumberFormatException if the
 * stored text is not a number.
 */
private Integer GPSformat;
	
 @Override
 public void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.viewlogs);	
     getSupportActionBar().setBackgroundDrawable(
             new ColorDrawable(getResources().getColor(R.color.steelblue)));
     getSupportActionBar().show();
 	 appdb=(MyApplication)getApplication();
     checklistdb=appdb.getChecklistdb();
     db1=checklistdb.getWritableDatabase();
     // Runs before the adapter is built because ArrayAdapter keeps the array it is given. A later
     // reassignment of TodayFiles is not seen by it, which is why doDelete builds a new adapter.
     PopulateTodayFileList();
     lstViewLogs=(ListView)findViewById(R.id.lstViewLogs);
 	 // When TodayFiles is empty (no storage, no folder, no files), the list shows txtEmptyLogs
 	 // instead.
 	 lstViewLogs.setEmptyView(findViewById(R.id.txtEmptyLogs));
 	 lstViewLogs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 			public void onItemClick(AdapterView<?> adapter,
 					View view,int position,long id) {
 				// A new task is made per tap because an AsyncTask instance can be executed only
 				// once.
 				new doLoadLogFile(position).execute();
 			}
 		}); 
     adapter = new ArrayAdapter<String>(this,R.layout.viewlog_row_list,R.id.lblToday01,TodayFiles );
     lstViewLogs.setAdapter(adapter);
     registerForContextMenu(lstViewLogs);   
     }

 protected void onResume() {
     super.onResume();
  // Get shared preferences
     SharedPreferences def_prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
     // The default "3" applies only when the key has never been stored.
     GPSformat=Integer.valueOf(def_prefs.getString("GPSformat","3"));
     }
 
 public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo){
	 super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
	 MenuInflater menuinflater = getMenuInflater();
	 menuinflater.inflate(R.menu.logs_context_menu, contextmenu);
	 }

 public boolean onContextItemSelected(final MenuItem menuitem){
	 // info.position is the row index, used directly as an index into TodayFiles.
	 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuitem.getMenuInfo();
	 int itemId = menuitem.getItemId();
     if (itemId == R.id.lgsmnuDelete) {
    	 final int k=info.position;		    	 
	    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	 // setCancelable(false) means only the two buttons can close this dialog.
	    	 builder.setMessage("Do you want to delete "+TodayFiles[k]+"? This will remove the Todaylist from the SD card.")
	    	        .setCancelable(false)
	    	        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
	    	          	public void onClick(DialogInterface dialog, int id) {
	   	        	        doDelete(k);
	    	          	}
	    	          	})
	    	         .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	    	          	public void onClick(DialogInterface dialog, int id) {
	    	           	    dialog.cancel();
	    	          	}
	    	         });
	    	 AlertDialog alert = builder.create();
	    	 alert.show();
     } else if (itemId == R.id.lgsmnuView) {
    	 new doLoadLogFile(info.position).execute();
     } else
		 return super.onContextItemSelected(menuitem);     
	// Reached for the Delete and View items, which are both handled here.
	return true;
	 }
 
 public boolean onCreateOptionsMenu(Menu menu){
	 super.onCreateOptionsMenu(menu);
     getMenuInflater().inflate(R.menu.logs_menu, menu);
     return true;
     }
 
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
     // Handle presses on the action bar items
	 int itemId = item.getItemId();
     if (itemId == R.id.logsmnuHelp) {
     bdHelpDialog helpDialog=new bdHelpDialog(ViewLogs.this);
     ((TextView)helpDialog.findViewById(R.id.htext01)).setText(R.string.logshtext01);
     ((TextView)helpDialog.findViewById(R.id.Title01)).setText(R.string.logshelp);
     helpDialog.show();   	
      return true;	
     } else
         return super.onOptionsItemSelected(item);
         }
 
 private void doDelete(int k)
 {
	 // Nothing is deleted or refreshed when SDcard.hasStorage(true) returns false.
	 if (SDcard.hasStorage(true)) {
     File root = Environment.getExternalStorageDirectory();
     // Rebuilds the path by appending ".csv" to the name that PopulateTodayFileList stripped, e.g.
     // row "walk1" deletes todaylists/walk1.csv.
     File logfile=new File(root+"/AUSBirdingChecklist/todaylists/",""+TodayFiles[k]+".csv"); // filename
     boolean deleted = logfile.delete();
	 if(deleted) {
		   Toast.makeText(ViewLogs.this, "Log file successfully deleted!", Toast.LENGTH_SHORT).show();
		   }
	 // The list is rebuilt even when delete returned false, so the rows always reflect what is in
	 // the folder.
	 PopulateTodayFileList();
	 adapter = new ArrayAdapter<String>(this,R.layout.viewlog_row_list,R.id.lblToday01,TodayFiles );
     // setListAdapter resolves to the same lstViewLogs view, so this replaces the adapter set in
     // onCreate.
     this.setListAdapter(adapter); 
	 }
	 }
 
 private void showLogIntent(int posn) {
	// Start the ViewLogFile activity
    Intent i = new Intent(this, ViewLogFile.class);
    // Passes the base name without ".csv" under the key "vlfname".
    i.putExtra("vlfname",TodayFiles[posn]);
    startActivity(i);
    }
  
 /**
  * Called from doInBackground, so it runs off the UI thread and must not touch views.
  */
 private void LoadLogFile(int position)
  {
   if (SDcard.hasStorage(true)) {
   File root = Environment.getExternalStorageDirectory();
   File logfile=new File(root+"/AUSBirdingChecklist/todaylists/",""+TodayFiles[position]+".csv"); // filename
   // Clear tlogdata table
   db1.execSQL("DELETE FROM tlogdata");
   // try-with-resources closes the stream. Any IOException, including a missing file, is only
   // logged, and the method returns with whatever rows were inserted so far.
   try (InputStream is=new FileInputStream(logfile)) {
       BufferedReader reader = new BufferedReader(new InputStreamReader(is));
       // The first line is treated as a header and skipped.
       Boolean FirstLine=true;
       String line;
       // Each line gets its own array: an empty column keeps its slot, missing fields are null
       // and fields past the twentieth are dropped.
       while ((line = reader.readLine()) != null)
       {
    	   if (!FirstLine) {
    		   // For example, a line of 17 comma-separated fields fills slots 0 to 16 and leaves
    		   // slots 17 to 19 null.
    		   String[] logLine = Arrays.copyOf(line.split(",", -1), 20);
    		   // Only a line with fewer than 18 fields gets the default; an empty 18th field stays
    		   // "".
    		   if (logLine[17] == null) logLine[17]="0.0"; // accuracy default
    		   ContentValues values = new ContentValues();
    		   values.put("ref", logLine[0]); // Bird ref
    		   values.put("no", logLine[1]);
    		   values.put("cname", logLine[2]);
    		   values.put("date", logLine[3]);
    		   values.put("time", logLine[4]);
    		   values.put("site", logLine[5]);
    		   values.put("longitude", logLine[6]);
    		   values.put("latitude", logLine[7]);
    		   values.put("heard", logLine[8]);
    		   values.put("photo", logLine[9]);
    		   values.put("video", logLine[10]);
    		   values.put("taped", logLine[11]);
    		   values.put("male", logLine[12]);
    		   values.put("female", logLine[13]);
    		   values.put("imm", logLine[14]);
    		   values.put("dead", logLine[15]);
    		   values.put("notes", logLine[16]);
    		   values.put("accuracy", logLine[17]);
        	   // A failed insert of one row is logged and the loop moves on to the next line.
        	   try {
    		      db1.insertOrThrow("tlogdata", null,values);
        	   } catch (Exception e) {
        		   Log.d("Tlog table database insert ",e.toString());
        		   }
    		   } 
    	   else FirstLine=false;
           }
    	} catch (IOException e){
        Log.d("Loadlogfile read error ",e.toString());
        }
  	 }
  }

 /**
  * The progress dialog is built when the task is constructed, which happens on the UI thread.
  */
 private class doLoadLogFile extends AsyncTask<String, Void, String> {
	   private final ProgressDialog dialog = new ProgressDialog(ViewLogs.this);
	   private int posn;
	   public doLoadLogFile(int i) {this.posn=i;}
	   @Override
	   protected void onPreExecute() {
		   this.dialog.setMessage("Please wait ...");
	       this.dialog.show();
	    }
	   @Override
	   protected String doInBackground(final String... args) {
		   // The null result is not used; onPostExecute does not depend on it.
		   LoadLogFile(posn);
		   return null;
           }
	   @Override
	   protected void onPostExecute(final String success) {
	       if (this.dialog.isShowing()){this.dialog.dismiss();}
	       // ViewLogFile starts once loading ends, whether or not the file was read.
	       showLogIntent(posn);
	       }
    }
      
// Build the sorted list of todaylist file names
private void PopulateTodayFileList() 
  {
  if (SDcard.hasStorage(false)) {
  File todayFilesDir=new File(Environment.getExternalStorageDirectory() +"/AUSBirdingChecklist/todaylists/");
  if(todayFilesDir.exists() && todayFilesDir.isDirectory()) {
	  // listFiles returns every entry in the folder, not only ".csv" files.
	  File[] todayFileList=todayFilesDir.listFiles();
	  // count is an upper bound; n counts only the names that were trimmed successfully.
	  int n=0, count=todayFileList.length;
	  TodayFiles=new String[count];
	  for (File t:todayFileList) {
		  try{
			  // Drops the last four characters on the assumption the name ends in ".csv". A name
			  // shorter than four characters throws, is logged, and is left out below.
			  TodayFiles[n]=t.getName().substring(0, t.getName().length() - 4); // remove .csv
			  n++;
			  } catch (Exception e)
			   {
	    	   Log.d("PopulateTodayFileList ",e.toString());
			   }
		  } 
	  // copyOf to n drops the trailing null slots left by skipped names. Sort then reverse gives
	  // descending order, e.g. "a","c","b" becomes "c","b","a".
	  List<String> TempList = Arrays.asList(Arrays.copyOf(TodayFiles, n)); 
	  Collections.sort(TempList);
	  Collections.reverse(TempList);
	  TodayFiles = TempList.toArray(new String[0]);
	  }  else TodayFiles=new String[0];
	} else TodayFiles=new String[0];
  }

// ListActivity-style helpers for the lstViewLogs list
protected ListView getListView() {
    // The view is looked up once and cached in mListView.
    if (mListView == null) {
    	mListView = (ListView) findViewById(R.id.lstViewLogs);
    }
    return mListView;
}

protected void setListAdapter(ListAdapter adapter) {
    getListView().setAdapter(adapter);
}

protected ListAdapter getListAdapter() {
    ListAdapter adapter = getListView().getAdapter();
    // Unwraps the adapter when header or footer views have been added to the list.
    if (adapter instanceof HeaderViewListAdapter) {
      return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
    } else {
        return adapter;
    }
   }
 }
