package com.BelbeNor;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

/**
 * Dialog without a title bar that shows the help for the main list in the bdhelpdialog layout.
 */
public class HelpDialog extends Dialog{

	public HelpDialog(Context context) {
		super(context);
		// The window feature must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bdhelpdialog);
		((TextView) findViewById(R.id.Title01)).setText(R.string.app_name);
		((TextView) findViewById(R.id.htext01)).setText(R.string.mainhelp);
	}

}
