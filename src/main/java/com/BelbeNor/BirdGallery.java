/*
 * Shows one picture full screen: the range map named by the rangemap extra, from the rangemaps
 * folder, or else the photo at curphoto of the photofiles extra, from the photos folder. A swipe of
 * more than 30 px pages through the JPG entries of photofiles, wrapping at both ends; back closes.
 */
package com.BelbeNor;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BirdGallery extends Activity implements View.OnTouchListener {

	ImageView photo;
	String[] PhotoArray;
	int curPhoto;
	int NoOfPhotos;
	String rangemap;
	float x1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		photo = new ImageView(this);
		photo.setOnTouchListener(this);
		setContentView(photo);

		PhotoArray = getIntent().getStringArrayExtra("photofiles");
		curPhoto = getIntent().getIntExtra("curphoto", 0);
		NoOfPhotos = getIntent().getIntExtra("noofphotos", 0);
		rangemap = getIntent().getStringExtra("rangemap");
		if (rangemap.length() > 0) {
			showImage("rangemaps", rangemap);
		} else if (NoOfPhotos > 0) {
			showImage("photos", PhotoArray[curPhoto]);
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			x1 = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.abs(x1 - event.getX()) > 30 && rangemap.length() == 0) {
			// A finger moving left gives the next photo, moving right the previous one.
			int direction = (x1 > event.getX()) ? 1 : -1;
			for (int k = 0; k < NoOfPhotos; k++) {
				curPhoto = (curPhoto + direction + NoOfPhotos) % NoOfPhotos;
				if (PhotoArray[curPhoto].toUpperCase().endsWith("JPG")) {
					showImage("photos", PhotoArray[curPhoto]);
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Decodes a file of the given AUSBirdingChecklist folder the way BirdDetails does; a file that
	 * cannot be read leaves the previous image on screen.
	 */
	private void showImage(String folder, String fname) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = BirdDetails.SampleSize;
		String path = Environment.getExternalStorageDirectory().toString() + "/AUSBirdingChecklist/" + folder + "/" + fname;
		try (InputStream in = new FileInputStream(path)) {
			photo.setImageBitmap(BitmapFactory.decodeStream(in, null, options));
		} catch (IOException e) {
			Log.d("sd.card", "IO Exception");
		} catch (OutOfMemoryError oome) {
			Log.d("sd.card", "Out of memory of bitmap");
		}
	}
}
