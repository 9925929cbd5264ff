package com.synetro.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * The photo book screen a space's "Photo Book" button opens. It is started with no extras.
 */
public class PhotoBookActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    TextView text = new TextView(this);
    int padding = (int) (16 * getResources().getDisplayMetrics().density);
    text.setPadding(padding, padding, padding, padding);
    text.setTextSize(18);
    text.setText("Photo Book\n\nTurn the photos of your space into a printed book.");
    setContentView(text);
  }
}
