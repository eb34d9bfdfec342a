package com.BelbeNor;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Dialog without a title bar for a long text; callers fill in Title01 and TextView01.
 */
public class LogDialog extends Dialog{

	public LogDialog(Context context) {
		super(context);
		// The window feature must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.logdialog);
	}

}
