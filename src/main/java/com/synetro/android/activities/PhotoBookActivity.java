package com.synetro.android.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.synetro.android.R;

/**
 * The photo book screen a space's "Photo Book" button opens. It is started with no extras.
 */
public class PhotoBookActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_photo_book);
  }
}
