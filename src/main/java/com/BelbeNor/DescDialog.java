package com.BelbeNor;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Dialog without a title bar for editing a description; callers fill in DescTitle and DescriptionText01 and set the listeners of btnDescSave and btnDescCancel.
 */
public class DescDialog extends Dialog{

	public DescDialog(Context context) {
		super(context);
		// The window feature must be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.descdialog);
	}

}
