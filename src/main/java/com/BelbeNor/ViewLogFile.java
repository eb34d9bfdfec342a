/*
 * Lists every sighting-log row ordered by ref, showing its number and bird name, and opens
 * VLFDetails for the tapped row. The list position of the row being viewed is kept in the VLFPrefs
 * shared preferences. When VLFDetails finishes with result 1 or 2, onActivityResult moves the
 * shared cursor to that position, steps one row back or forward, and opens that neighbour's
 * details. The loop continues until the user leaves VLFDetails another way or steps past either
 * end, which returns to the list.
 */
package com.BelbeNor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ViewLogFile  extends ActionBarActivity {
	
	/**
	 * Request code that identifies returns from VLFDetails in onActivityResult.
	 */
	public static final int VLF_DETAILS = 60;
	SimpleCursorAdapter lfAdapter;
	ListView lstViewLogFile;
	TextView txtViewLogTitle;
	public SQLiteDatabase db;
	public SQLiteDatabase db1;
	public LifeDatabase checklistdb;
	private ListView mListView;
	String logfilename;
	/**
	 * Cursor over all logs, shared by the adapter and the previous/next stepping, so stepping
	 * follows the list order.
	 */
	Cursor cur;
	private MyApplication appdb;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.viewlogfile);

		getSupportActionBar().setBackgroundDrawable(
	            new ColorDrawable(getResources().getColor(R.color.steelblue)));
		getSupportActionBar().show();
		
		appdb = (MyApplication)getApplication();
		checklistdb = appdb.getChecklistdb();		
	
		db = checklistdb.getReadableDatabase();
	    db1 = checklistdb.getWritableDatabase();
	    txtViewLogTitle = (TextView)findViewById(R.id.txtViewLogTitle);
		lstViewLogFile = (ListView)findViewById(R.id.lstViewLogFile);
		lstViewLogFile.setEmptyView(findViewById(R.id.txtemptyLogFile));
		
		// Select current log from list and go to details screen
		lstViewLogFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    // id is the row's _id, which SimpleCursorAdapter takes from the cursor's _id column, so it
	    // can be passed straight on as logid.
	    public void onItemClick(AdapterView<?> adapter, View view, int position,
	    long id) {			
			// Store position of list item in shared preferences file
			// So we can come back here to that position after viewing log details
			SharedPreferences preferences = getSharedPreferences("VLFPrefs", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("vlfposition", position);
			// commit writes synchronously, so the position is stored before VLFDetails can return.
			editor.commit();

            Intent i = new Intent(ViewLogFile.this, VLFDetails.class);
		    i.putExtra("logid", id);
		    startActivityForResult(i,VLF_DETAILS);
		  
		  	}
	    }); 
			

		// Get all logs ordered by ref
		cur = db.rawQuery("SELECT * FROM tlogdata ORDER BY ref ASC", null);
		// Ties deactivating, requerying and closing the cursor to this activity's lifecycle.
		startManagingCursor(cur);
		
        // Set up our adapter
	    String[] columns = new String[] { "no", "cname"};
		lfAdapter = new SimpleCursorAdapter(this,
	    R.layout.vlf_entries, 
	    cur,
	    columns,
	    new int[] {R.id.vlfno, R.id.vlfbirdname});

	    lstViewLogFile.setAdapter(lfAdapter);
	    
		logfilename = this.getIntent().getStringExtra("vlfname");
		
		txtViewLogTitle.setText(logfilename);
		
	}
	
	@Override
	        protected void onActivityResult(int requestCode, int resultCode,
	                Intent data) {
	            switch (requestCode) {
	            
				case VLF_DETAILS:
				{
					// -1 means no position was stored, and then the cursor stays where it is.
					int  saveposition = getSharedPreferences("VLFPrefs", MODE_PRIVATE)
							.getInt("vlfposition", -1);

					if (saveposition >=0) cur.moveToPosition(saveposition);
					
					// Example: viewing position 3 and pressing back moves to 2, stores 2 and opens
					// that row's details. At position 0, moveToPrevious fails, nothing is opened,
					// and the list stays visible.
					if (resultCode == 1) // Previous log
					{
					   if(cur.moveToPrevious())
					   {
						   // Store position of list item in shared preferences file
							SharedPreferences preferences = getSharedPreferences("VLFPrefs", MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("vlfposition", cur.getPosition());
							editor.commit();
							
							Intent i = new Intent(this, VLFDetails.class);
							i.putExtra("logid", cur.getLong(cur.getColumnIndex("_id")));
							startActivityForResult(i,VLF_DETAILS);	
					   }
					 break; 
					}	
					else if (resultCode == 2) // Next log
					{
						   // Mirror of the previous case: from the last row moveToNext fails and
						   // the list is shown. Otherwise the new position is stored so the next
						   // step starts from it.
						   if(cur.moveToNext())
						   {
							   // Store position of list item in shared preferences file
								SharedPreferences preferences = getSharedPreferences("VLFPrefs", MODE_PRIVATE);
								SharedPreferences.Editor editor = preferences.edit();
								editor.putInt("vlfposition", cur.getPosition());
								editor.commit();
								
								Intent i = new Intent(this, VLFDetails.class);
								i.putExtra("logid", cur.getLong(cur.getColumnIndex("_id")));
								startActivityForResult(i,VLF_DETAILS);	
						   }
					  break;
					}
					else
					{
					  // Any other result, such as the system back key's cancelled result, just
					  // returns to the list.
					  break;
					}
			}
		  }
	        }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
		    	    TextView text = (TextView) helpDialog.findViewById(R.id.htext01);
		    	    // Help body for the list screen; VLFDetails uses logshtext03 under the same
		    	    // title.
		    	    text.setText(R.string.logshtext02  );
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
    
    /**
     * Looks up the view with the platform list id once and caches it. It is found by a different
     * id from lstViewLogFile.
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

    	protected ListAdapter getListAdapter() {
		ListAdapter adapter = getListView().getAdapter();
			// A ListView with headers or footers wraps its adapter, so the wrapped one is
			// unwrapped to return the adapter that was set.
			if (adapter instanceof HeaderViewListAdapter) {
				return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			} else {
				return adapter;
			}
	}
	}
