/*
 * Plays a video full screen with standard playback controls. The file is looked up by the name in
 * the videofilename extra, inside the AUSBirdingChecklist/photos folder on external storage.
 */
package com.BelbeNor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoViewer extends Activity  {
	
	VideoView fullvideo;
	String videoname;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  // The title feature must be requested before setContentView, otherwise the platform throws.
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	  WindowManager.LayoutParams.FLAG_FULLSCREEN);
      setContentView(R.layout.videoviewer);
      
      VideoView video = (VideoView)findViewById(R.id.fullvideo);
      MediaController mc = new MediaController(this);
      // The MediaController supplies the play, pause and seek controls over the video.
      video.setMediaController(mc);
      
      videoname = this.getIntent().getStringExtra("videofilename");
      video.setVideoPath(Environment.getExternalStorageDirectory().toString()
              +"/AUSBirdingChecklist/photos"
              +"/"
              +videoname);   
      video.start();

    }
}
