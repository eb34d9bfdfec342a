/*
 * Advanced filter for the main list: "full species only" and the statuses to hide. The choices are
 * kept in the species and status columns of the prefs row, which BirdListQuery and SearchFind
 * read: species "S" limits the list to full species, and each letter of status (E V R C U I)
 * hides that status in the chosen region. They are written in onPause, before BelbeNor's
 * onActivityResult reruns the list query.
 */
package com.BelbeNor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.CheckBox;

public class AdvFilter extends ActionBarActivity {

	private static final String STATUSES = "EVRCUI";
	private static final int[] STATUS_BOXES = {R.id.chkHideE, R.id.chkHideV, R.id.chkHideR,
			R.id.chkHideC, R.id.chkHideU, R.id.chkHideI};

	private SQLiteDatabase db1;
	private CheckBox chkSpecies;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advfilter);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.steelblue)));
		getSupportActionBar().show();

		db1 = ((MyApplication) getApplication()).getChecklistdb().getWritableDatabase();
		chkSpecies = (CheckBox) findViewById(R.id.chkSpecies);
		Cursor vc = db1.rawQuery("SELECT species, status FROM prefs", null);
		if (vc.moveToNext()) {
			chkSpecies.setChecked(!vc.getString(0).contentEquals(""));
			for (int k = 0; k < STATUS_BOXES.length; k++) {
				((CheckBox) findViewById(STATUS_BOXES[k])).setChecked(vc.getString(1).indexOf(STATUSES.charAt(k)) >= 0);
			}
		}
		vc.close();
	}

	@Override
	protected void onPause() {
		super.onPause();
		String status = "";
		for (int k = 0; k < STATUS_BOXES.length; k++) {
			if (((CheckBox) findViewById(STATUS_BOXES[k])).isChecked()) {
				status += STATUSES.charAt(k);
			}
		}
		ContentValues cv = new ContentValues();
		cv.put("species", chkSpecies.isChecked() ? "S" : "");
		cv.put("status", status);
		db1.update("prefs", cv, null, null);
	}
}
