package com.BelbeNor;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Dialog without a title bar with the about text in TextView01; callers set the version text in TextView02.
 */
public class AboutDialog extends Dialog{

	public AboutDialog(Context context) {
		super(context);
		// The window feature must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aboutdialog);
	}

}
