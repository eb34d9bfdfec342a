/*
 * A dialog without a title bar whose content is the webdialog layout, set up at construction.
 */
package com.BelbeNor;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public class WebDialog extends Dialog{

	public WebDialog(Context context) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.webdialog);
	}
	
}
