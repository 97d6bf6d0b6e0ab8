package com.jalvadex.android.care;

import android.app.Activity;
import android.os.Bundle;

public class DryActivity extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drylayout);
    }
}
