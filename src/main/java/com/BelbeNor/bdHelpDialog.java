/*
 * A title-less dialog using the bdhelpdialog layout; callers fill its htext01 and Title01 views
 * before showing it.
 */
package com.BelbeNor;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public class bdHelpDialog extends Dialog{

	public bdHelpDialog(Context context) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bdhelpdialog);
	}

}
