/*
 * Builds its screen in code: a video view, a text line for the chosen range, a seek bar for the
 * start and a Done button. The seek bar's listener keeps trimStart, and trimEnd() derives the end
 * from it on each call, so the range text and the result agree. finishTrim() writes both points
 * into the VideoInformation read from the intent and hands it back.
 */
package com.synetro.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.synetro.android.models.VideoInformation;

import java.util.Locale;

/**
 * Chooses the part of a long video that is posted: MAX_LENGTH_MS from the start the seek bar sets,
 * or up to the end of the video. "Done" returns the video_information extra with its trim points
 * set, inside the video_information_bundle extra; going back returns nothing.
 */
public class TrimVideoActivity extends AppCompatActivity {

  public static final String VIDEO_INFORMATION = "video_information";
  public static final String VIDEO_INFORMATION_BUNDLE = "video_information_bundle";
  /**
   * The longest part posted, as SelectVideoFragment caps the trim end of shorter videos.
   */
  private static final int MAX_LENGTH_MS = 60000;

  private VideoInformation videoInformation;
  private int durationMs;
  private int trimStart;
  private TextView rangeText;
  private VideoView videoView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    videoInformation = (VideoInformation) getIntent().getSerializableExtra(VIDEO_INFORMATION);
    // Scaled by 1000 into milliseconds, the unit the seek bar, trimStart and the trim points all
    // use; the int cast drops any fraction.
    durationMs = (int) (videoInformation.getVideoDuration() * 1000);

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);

    videoView = new VideoView(this);
    videoView.setVideoPath(videoInformation.getVideoData());
    // A height of 0 with weight 1 gives the video whatever height the text, seek bar and button
    // leave.
    layout.addView(videoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

    rangeText = new TextView(this);
    layout.addView(rangeText);

    SeekBar startBar = new SeekBar(this);
    // The latest start that still leaves a full MAX_LENGTH_MS: a 90 000 ms video gets a maximum of
    // 30 000. A video of 60 s or less gets 0, so its start stays at 0.
    startBar.setMax(Math.max(0, durationMs - MAX_LENGTH_MS));
    startBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        trimStart = progress;
        showRange();
        // Seeking shows the frame at the new start in the player.
        videoView.seekTo(progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    layout.addView(startBar);

    Button doneButton = new Button(this);
    doneButton.setText("Done");
    doneButton.setOnClickListener(view -> finishTrim());
    layout.addView(doneButton);

    setContentView(layout);
    // Shows the first range before any seek: for a 90 000 ms video, "0:00 - 1:00".
    showRange();
  }

  private int trimEnd() {
    // Start 20 000 of 90 000 gives 80 000; a 40 000 ms video from start 0 ends at 40 000.
    return Math.min(trimStart + MAX_LENGTH_MS, durationMs);
  }

  private void showRange() {
    rangeText.setText(formatTime(trimStart) + " - " + formatTime(trimEnd()));
  }

  private static String formatTime(int ms) {
    // Whole minutes, then seconds padded to two digits, with the leftover milliseconds dropped: 75
    // 500 gives "1:15".
    return String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
  }

  private void finishTrim() {
    videoInformation.setTrimStartTime(trimStart);
    videoInformation.setTrimEndTime(trimEnd());

    Bundle bundle = new Bundle();
    // The reader must unpack two levels: the Bundle under VIDEO_INFORMATION_BUNDLE, then the
    // VideoInformation under VIDEO_INFORMATION.
    bundle.putSerializable(VIDEO_INFORMATION, videoInformation);
    Intent data = new Intent();
    data.putExtra(VIDEO_INFORMATION_BUNDLE, bundle);
    setResult(RESULT_OK, data);
    finish();
  }
}
