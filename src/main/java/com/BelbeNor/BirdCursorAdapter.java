package com.BelbeNor;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/**
 * One row of the main list per birddata row: the common name (with the alternate name, as on the
 * details page) and marks for the life, today and quick ticks and for photos and calls. The
 * deprecated two-argument constructor keeps auto-requery on, so the rows follow c.requery().
 */
public class BirdCursorAdapter extends CursorAdapter {

	public BirdCursorAdapter(Context context, Cursor c) {
		super(context, c);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.birdrow, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String name = cursor.getString(cursor.getColumnIndex("cname"));
		String alt = cursor.getString(cursor.getColumnIndex("altname"));
		if (!alt.contentEquals("No")) {
			name = name + " [" + alt + "]";
		}
		((TextView) view.findViewById(R.id.rowname)).setText(name);

		String marks = "";
		if (cursor.getString(cursor.getColumnIndex("lifetick")).charAt(0) == 'Y') marks += " Life";
		if (cursor.getString(cursor.getColumnIndex("todaytick")).charAt(0) == 'Y') marks += " Today";
		if (cursor.getString(cursor.getColumnIndex("quicktick")).charAt(0) == 'Y') marks += " Quick";
		if (cursor.getInt(cursor.getColumnIndex("photos")) == 1) marks += " Photo";
		if (cursor.getInt(cursor.getColumnIndex("sounds")) == 1) marks += " Call";
		((TextView) view.findViewById(R.id.rowmarks)).setText(marks.trim());
	}

}
