/*
 * Shows a title-less dialog for entering latitude and longitude as separate degree, minute and
 * second fields, with three check boxes choosing how many of those parts are used. Checking one
 * box unchecks the other two and enables only the fields that format needs: degrees alone, degrees
 * and minutes, or all three. The degree fields are never disabled. The constructor wires the
 * listeners first, then looks up the text fields, then sets the starting state, which is degrees
 * only.
 */
package com.BelbeNor;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;

public class MapGPSDialog extends Dialog {

    EditText txtlatdd, txtlatmm, txtlatss;
    EditText txtlongdd, txtlongmm, txtlongss;

    CheckBox chkDD, chkMM, chkSS;

    public MapGPSDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mapgpsdialog);

        chkDD = (CheckBox) findViewById(R.id.maptickdd);
        chkDD.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton bv, boolean isChecked) {
                // Only a box becoming checked changes anything; unchecking, including the unchecks
                // these listeners cause in each other, leaves the boxes and fields as they were.
                if (bv.isChecked()) {
                    chkMM.setChecked(false);
                    chkSS.setChecked(false);
                    txtlatmm.setEnabled(false);
                    txtlatss.setEnabled(false);
                    txtlongmm.setEnabled(false);
                    txtlongss.setEnabled(false);
                }// end if
            }
        });

        chkMM = (CheckBox) findViewById(R.id.maptickmm);
        chkMM.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton bv, boolean isChecked) {
                if (bv.isChecked()) {
                    chkDD.setChecked(false);
                    txtlatmm.setEnabled(true);
                    txtlongmm.setEnabled(true);
                    chkSS.setChecked(false);
                    txtlatss.setEnabled(false);
                    txtlongss.setEnabled(false);
                }// end if
            }
        });

        chkSS = (CheckBox) findViewById(R.id.maptickss);
        chkSS.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton bv, boolean isChecked) {
                if (bv.isChecked()) {
                    chkDD.setChecked(false);
                    chkMM.setChecked(false);
                    txtlatmm.setEnabled(true);
                    txtlatss.setEnabled(true);
                    txtlongmm.setEnabled(true);
                    txtlongss.setEnabled(true);
                }// end if
            }
        });

        // The fields must be found before the starting boxes are set below, because setChecked
        // fires the listeners, and the listeners enable or disable these fields.
        txtlatdd = (EditText) findViewById(R.id.mapgplatdd);
        txtlatmm = (EditText) findViewById(R.id.mapgplatmm);
        txtlatss = (EditText) findViewById(R.id.mapgplatss);

        txtlongdd = (EditText) findViewById(R.id.mapgplongdd);
        txtlongmm = (EditText) findViewById(R.id.mapgplongmm);
        txtlongss = (EditText) findViewById(R.id.mapgplongss);

        chkDD.setChecked(true);
        chkMM.setChecked(false);
        chkSS.setChecked(false);

        txtlatmm.setEnabled(false);
        txtlatss.setEnabled(false);
        txtlongmm.setEnabled(false);
        txtlongss.setEnabled(false);

    }// end constructor
}
