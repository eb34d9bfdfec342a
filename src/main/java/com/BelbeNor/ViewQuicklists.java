/*
 * Lists the quick list CSV files in the quicklists folder on external storage in reverse name
 * order, and lets the user restore, delete or rename one. A restore runs doLoadQuicklistFile.
 * onPreExecute counts the file's lines to size a horizontal progress bar. doInBackground, in one
 * transaction, sets quicktick to "N" on every birddata row, then to "Y" on rows whose ref equals
 * the first field of each line. onPostExecute saves the name under quickListName, sets
 * RESULT_FIRST_USER and finishes. The result starts as RESULT_CANCELED, so a caller sees
 * RESULT_FIRST_USER only after a restore without error. QuicklistFiles is rebuilt with a new
 * adapter after a delete or rename.
 */
package com.BelbeNor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class ViewQuicklists extends ActionBarActivity {
	
	/**
	 * Writable handle used on the UI thread and inside doLoadQuicklistFile's background
	 * transaction.
	 */
	public SQLiteDatabase db1;
	public LifeDatabase checklistdb;
	private MyApplication appdb;
	ListView lstQuickList;
	LogDialog logd;
	ArrayAdapter<String> adapter;
	TextView text1,text2;
	/**
	 * QuicklistFiles holds base names without ".csv", and list row i maps to index i.
	 */
	String[] QuicklistFiles,quickLine;
	String outline;
	private ListView mListView;

 @Override
 public void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     // Reuses the viewlogs layout, so the list and empty view ids are lstViewLogs and
     // txtEmptyLogs.
     setContentView(R.layout.viewlogs);	
     getSupportActionBar().setBackgroundDrawable(
    		 new ColorDrawable(getResources().getColor(R.color.steelblue)));
     getSupportActionBar().show();
     appdb=(MyApplication)getApplication();
     checklistdb=appdb.getChecklistdb();
     db1=checklistdb.getWritableDatabase();
     // Must come before the adapter is built, because ArrayAdapter keeps the array it is handed.
     PopulateQuickFileList();
     lstQuickList=(ListView)findViewById(R.id.lstViewLogs);
     lstQuickList.setEmptyView(findViewById(R.id.txtEmptyLogs));
     lstQuickList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                 public void onItemClick(AdapterView<?> adapter,
                 		View view,int position,long id) {
                	 new doLoadQuicklistFile(position).execute();
                         }
                 }); 
	 adapter = new ArrayAdapter<String>(this,R.layout.viewlog_row_list,R.id.lblToday01,QuicklistFiles );
     lstQuickList.setAdapter(adapter);
     registerForContextMenu(lstQuickList);
     // Stays RESULT_CANCELED unless onPostExecute replaces it after a restore.
     this.setResult(RESULT_CANCELED);
    }
 
 public void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo){
	 super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
	 MenuInflater menuinflater = getMenuInflater();
	 menuinflater.inflate(R.menu.quicklist_context_menu, contextmenu);
	 }

 public boolean onContextItemSelected(final MenuItem menuitem){
	 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuitem.getMenuInfo();
	 switch (menuitem.getItemId()) {
     case R.id.qklmnuView:
	    	 // Each View starts a fresh task, since an AsyncTask instance runs only once.
	    	 new doLoadQuicklistFile(info.position).execute();
    	 break;
     case R.id.qklmnuDelete:	
    	 // The position is copied into a final local so the dialog listener can use it later.
    	 final int k=info.position;		    	 
	     AlertDialog.Builder builder = new AlertDialog.Builder(this);
	     builder.setMessage("Do you want to delete "+QuicklistFiles[k]+"? This will remove the Quicklist from the SD card.")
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
    	 break;
     case R.id.qklmnuRename:
    	 final int n=info.position;
         AlertDialog.Builder alert1 = new AlertDialog.Builder(this);
         alert1.setTitle("Rename Quick list");
         alert1.setMessage("Enter new filename:");
         // Set an EditText view to get user input 
         final EditText input = new EditText(this);
         // Pre-filled with the current base name, so the user edits rather than retypes it.
         input.setText(QuicklistFiles[n]); // same as filename
         alert1.setView(input);
         alert1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
         // The typed text is taken as the new base name and ".csv" is appended, so typing "coast"
         // renames to coast.csv.
         String newfname=input.getText().toString();          
         File root = Environment.getExternalStorageDirectory();
         File from = new File(root,"/AUSBirdingChecklist/quicklists/"+QuicklistFiles[n]+".csv");
         File to= new File(root,"/AUSBirdingChecklist/quicklists/"+newfname+".csv");
         // renameTo reports failure by returning false rather than throwing; the list is then left
         // unchanged and a toast is shown.
         boolean rc=from.renameTo(to);
         if (rc){
         	  PopulateQuickFileList();
         	  adapter = new ArrayAdapter<String>(ViewQuicklists.this,R.layout.viewlog_row_list,R.id.lblToday01,QuicklistFiles );
         	  // A new adapter is required because the old one still holds the array from before
         	  // the rename.
         	  setListAdapter(adapter); 
         } else
         	 Toast.makeText(ViewQuicklists.this, "Rename failed!", Toast.LENGTH_LONG).show();
     }});
     alert1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
        	   dialog.cancel();
     }});
     // Builder.show creates and displays the dialog in one call.
     alert1.show();
     break;
     default:
		 return super.onContextItemSelected(menuitem);     
	 }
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
     bdHelpDialog helpDialog=new bdHelpDialog(ViewQuicklists.this);
     ((TextView)helpDialog.findViewById(R.id.htext01)).setText(R.string.quicklhtext01);
     ((TextView)helpDialog.findViewById(R.id.Title01)).setText(R.string.quicklhelp);
     helpDialog.show();   	
      return true;	
     } else
         return super.onOptionsItemSelected(item);
         }
 
 private void doDelete(int k)
 {
	 // When SDcard.hasStorage(true) is false, nothing is deleted and the list is not refreshed.
	 if (SDcard.hasStorage(true)) {
     File root = Environment.getExternalStorageDirectory();
     File logfile=new File(root+"/AUSBirdingChecklist/quicklists/",""+QuicklistFiles[k]+".csv"); // filename
     boolean deleted = logfile.delete();
	 if(deleted) {
		   Toast.makeText(ViewQuicklists.this, "Quick list successfully deleted!", Toast.LENGTH_SHORT).show();
		   }
	 // Rebuilt whether or not delete succeeded, so the rows match the folder contents.
	 PopulateQuickFileList();
	 adapter = new ArrayAdapter<String>(this,R.layout.viewlog_row_list,R.id.lblToday01,QuicklistFiles );
     this.setListAdapter(adapter); 
	 }
	 }
 
 private class doLoadQuicklistFile extends AsyncTask<String, Integer, String> {
	   /**
	    * Constructed on the UI thread together with the task.
	    */
	   private final ProgressDialog dialog = new ProgressDialog(ViewQuicklists.this);
	   private int posn;
	   /**
	    * Shared across the three phases: the line count in onPreExecute, then the number of lines
	    * processed in doInBackground, which onPostExecute reports.
	    */
	   Integer n;
	   /**
	    * Set to true on any exception in doInBackground or when storage is absent; it then
	    * suppresses the restore's success path.
	    */
	   Boolean noInputFile=false;
	   public doLoadQuicklistFile(int i) {posn=i;}
	   @Override
	   protected void onPreExecute() {
		   // Without storage no dialog is shown and n stays null; doInBackground then also skips
		   // the work.
		   if (SDcard.hasStorage(false)) {
		   n=0;
		   try {
			   File root = Environment.getExternalStorageDirectory();
			   File chkfile=new File(root+"/AUSBirdingChecklist/quicklists/",""+QuicklistFiles[posn]+".csv"); // filename
			   FileInputStream fileIS=new FileInputStream(chkfile);
			   BufferedReader buf=new BufferedReader(new InputStreamReader(fileIS));
			   while (buf.readLine()!= null) n=n+1;
			   fileIS.close();
		       }  catch (Exception e) {
		   		   // A read failure still leaves n at the lines counted so far, and the dialog is
		   		   // still shown.
		   		   Log.d("onPreExecute restore ticks ",e.toString());
		   		   }
		    this.dialog.setMessage("Restoring Quick list, please wait a moment ...");
		    // The line count becomes the bar's maximum, e.g. a 40-line file gives a 0 to 40 bar.
		    this.dialog.setMax(n);
	    	this.dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	this.dialog.show();
		   }
	    }
	   @Override
	   protected String doInBackground(final String... args) {
	   if (SDcard.hasStorage(false)) {
		   FileInputStream fileIS=null;
		   try {
			   File root = Environment.getExternalStorageDirectory();
			   File chkfile=new File(root+"/AUSBirdingChecklist/quicklists/",""+QuicklistFiles[posn]+".csv"); // filename
			   // The transaction starts before the file is opened, so a missing file goes to
			   // finally without being marked successful and changes nothing.
			   db1.beginTransaction();
			   fileIS=new FileInputStream(chkfile);
			   BufferedReader buf=new BufferedReader(new InputStreamReader(fileIS));
			   String readString, zref;
	           ContentValues cv = new ContentValues();
	    		cv.put("quicktick", "N");
	    	    // A null where clause clears quicktick on every birddata row before any are set
	    	    // again.
	    	    db1.update("birddata", cv, null, null);
	    	    // Reset so it now counts the lines processed, not the rows actually matched.
	    	    n=0;
			   while ((readString=buf.readLine())!= null) {
				   // StringTokenizer skips empty tokens, so ",x" yields "x" as the ref, and a
				   // blank line falls back to "00000".
				   StringTokenizer st1=new StringTokenizer(readString,","); 
	       	   if(st1.hasMoreTokens())
	                  zref=st1.nextToken(); // Bird ref
	       	        else zref="00000";
		    		ContentValues cv1 = new ContentValues();
		    		cv1.put("quicktick","Y");
		    	    // A ref with no matching row updates nothing, but the line is still counted.
		    	    db1.update("birddata", cv1, "ref=?", new String[] {zref});
		    	    n=n+1;
		    	    // Each call delivers n to onProgressUpdate on the UI thread.
		    	    publishProgress(n);
				   }
			   // Reached only after the whole file is read. On any earlier exception
			   // endTransaction rolls back, including the reset to "N", so birddata is unchanged.
			   db1.setTransactionSuccessful();
		       }  catch (Exception e) {
		    	   noInputFile=true;
		       }
		    	finally {
		    	// The transaction always ends here and the file is closed, whether the restore
		    	// succeeded or failed.
		    	db1.endTransaction();
		    	try { if (fileIS!=null) fileIS.close(); } catch (IOException e) { }
		    	}
	     } else noInputFile=true;   // no storage: nothing restored
           return null;
           }
	   @Override
	   protected void onProgressUpdate(Integer... progress) {
		   	// Moves the horizontal bar to the number of lines processed so far.
		   	dialog.setProgress(progress[0]);
	    }
	   @Override
	   protected void onPostExecute(final String success) {
	       if (this.dialog.isShowing()){this.dialog.dismiss();}
	       // The same message covers a missing file, absent storage and any other failure during
	       // the restore.
	       if (noInputFile) Toast.makeText(ViewQuicklists.this,"No Quick list file to restore!", Toast.LENGTH_LONG).show();
	       else {
	    	   SharedPreferences def_prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		   	   SharedPreferences.Editor editor = def_prefs.edit();
		   	   // Stores the base name without ".csv" as the active quick list name.
		   	   editor.putString("quickListName", QuicklistFiles[posn]);
		   	   // commit writes synchronously, before the activity finishes below.
		   	   editor.commit();
	    	   Toast.makeText(ViewQuicklists.this,"Successfully restored "+n+" Quick list birds!", Toast.LENGTH_LONG).show();
	    	   // Tells the calling activity that a quick list was restored; finish() then returns
	    	   // to it.
	    	   setResult(RESULT_FIRST_USER); // set Quick list active
	    	   finish();
	           }
	       }
    }
      
 // Build the sorted list of quick list file names
private void PopulateQuickFileList() 
  {
  if (SDcard.hasStorage(false)) {
  File quickFilesDir=new File(Environment.getExternalStorageDirectory() +"/AUSBirdingChecklist/quicklists/");
  if(quickFilesDir.exists() && quickFilesDir.isDirectory()) {
	  File[] quickFileList=quickFilesDir.listFiles();
	  // count is an upper bound; n counts only the names that were trimmed successfully.
	  int n=0, count=quickFileList.length;
	  QuicklistFiles=new String[count];
	  for (File t:quickFileList) {
		  try{
			  // Drops the last four characters on the assumption that the name ends in ".csv".
			  QuicklistFiles[n]=t.getName().substring(0, t.getName().length() - 4); // remove .csv
			  n++;
			  } catch (Exception e)
			   {
	    	   Log.d("PopulateQuicklistFileList ",e.toString());
			   }
		  } 
	  // Names shorter than four characters were skipped above and are left out.
	  List<String> TempList = Arrays.asList(Arrays.copyOf(QuicklistFiles, n)); 
	  // Sort then reverse gives descending name order, e.g. "a","c","b" becomes "c","b","a".
	  Collections.sort(TempList);
	  Collections.reverse(TempList);
	  QuicklistFiles = TempList.toArray(new String[0]);
	  } else QuicklistFiles=new String[0];
	  } else QuicklistFiles=new String[0];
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
