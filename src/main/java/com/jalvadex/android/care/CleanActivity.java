package com.jalvadex.android.care;

import android.app.Activity;
import android.os.Bundle;

public class CleanActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cleanlayout);
    }
}
