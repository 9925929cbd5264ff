/*
 * Builds a black frame with one centred video view, attaches a MediaController anchored to that
 * view, and starts playback as soon as the screen is created.
 */
package com.synetro.android.activities;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the video_path extra (a URL or a file path) full screen, with the standard
 * playback controls.
 */
public class VideoPlayerActivity extends AppCompatActivity {

  public static final String VIDEO_PATH = "video_path";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    FrameLayout container = new FrameLayout(this);
    container.setBackgroundColor(Color.BLACK);
    VideoView videoView = new VideoView(this);
    // Wrapping the content and centring it lets the video keep its own proportions, with black
    // around it.
    container.addView(videoView, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    setContentView(container);

    MediaController mediaController = new MediaController(this);
    mediaController.setAnchorView(videoView);
    videoView.setMediaController(mediaController);
    videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(VIDEO_PATH)));
    // VideoView holds a start() made before the source is prepared and plays once it is ready.
    videoView.start();
  }
}
