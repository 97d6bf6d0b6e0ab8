/*
 * Shows the result of a scan as tabs. It reads the scanned text from the "scanContent" extra,
 * clears the stored scan preferences and the shared banner data, then adds one tab per section tag
 * found in the text. Each tab hosts ScanResultCareActivity, ScanResultFibreActivity or
 * ScanResultMadeinActivity, and the whole extras bundle is passed to it under SCAN_BUNDLE.
 * Afterwards it fills the banner, either by starting a referrer-based load or by showing the
 * holder's current banner. A missing extras bundle or any exception during setup shows an error
 * dialog whose button closes the activity.
 */
package com.jalvadex.android.care;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.jalvadex.android.util.Helper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ScanResultActivity extends TabActivity implements PropertyChangeListener {

    private static final String LOG_TAG = "ScanResultActivity";

    /**
     * Key under which each tab activity receives the original extras bundle; the tab activities
     * read it back with getBundleExtra.
     */
    public static final String SCAN_BUNDLE = "scanBundle";

    /**
     * Kept so onPause can dismiss the dialog when the activity leaves the screen.
     */
    private AlertDialog alert = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        String scanContent = null;
        if (bundle != null) {
            scanContent = bundle.getString("scanContent");
            Context context = getApplicationContext();
            // Clearing the scan preferences and reinitializing the banner holder before anything
            // else keeps values from an earlier scan out of this result.
            SharedPreferences prefs = context.getSharedPreferences("CS_SCAN_PREFS_NAME",
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
            BannerDataHolderIf bdh = ScanBannerDataHolder.getInstance();
            bdh.reinitialize();
        } else {
            // Without extras there is no scanned text, so setup stops here and only the error
            // dialog is shown.
            showError();
            return;
        }

        Resources resources = getResources();
        TabHost tabHost = getTabHost();

        try {
            Intent intentScanResult = null;

            // The three checks are independent, so a code with several tagged sections gets
            // several tabs in the fixed order care symbols, fibres, made-in; a code with none of
            // the tags gets no tab.
            if (ScanResultCareActivity.hasCaresymbolsTag(scanContent)) {
                intentScanResult = new Intent().setClass(this, ScanResultCareActivity.class);
                intentScanResult.putExtra(SCAN_BUNDLE, bundle);
                tabHost.addTab(tabHost
                        .newTabSpec("caresymbols")
                        .setIndicator(resources.getString(R.string.caresymbols_tab_name),
                                resources.getDrawable(R.drawable.tab_caresymbols))
                        .setContent(intentScanResult));
            }

            if (ScanResultFibreActivity.hasTextileFibresTag(scanContent)) {
                intentScanResult = new Intent().setClass(this, ScanResultFibreActivity.class);
                intentScanResult.putExtra(SCAN_BUNDLE, bundle);
                tabHost.addTab(tabHost
                        .newTabSpec("textilefibres")
                        .setIndicator(resources.getString(R.string.textilefibres_tab_name),
                                resources.getDrawable(R.drawable.tab_textilefibres))
                        .setContent(intentScanResult));
            }

            if (ScanResultMadeinActivity.hasMadeinTag(scanContent)) {
                intentScanResult = new Intent().setClass(this, ScanResultMadeinActivity.class);
                intentScanResult.putExtra(SCAN_BUNDLE, bundle);
                tabHost.addTab(tabHost
                        .newTabSpec("madein")
                        .setIndicator(resources.getString(R.string.madein_tab_name),
                                resources.getDrawable(R.drawable.tab_madein))
                        .setContent(intentScanResult));
            }

            TabWidget tabWidget = tabHost.getTabWidget();
            View children;
            // Makes each tab title display as a single line of text.
            for (int i = 0; i < tabWidget.getTabCount(); i++) {
                children = tabWidget.getChildTabViewAt(i);
                TextView textView = (TextView) children.findViewById(android.R.id.title);
                textView.setSingleLine();
            }

            // With a usable "?r=" referrer, the loader fetches a banner for it. Otherwise the
            // holder's current data is shown, which after reinitialize is the bundled default
            // image with no click target.
            if (ScanResultBannerLoader.hasReferrerInfo(scanContent)) {
                new ScanResultBannerLoader(scanContent, this);
            } else {
                BannerDataHolderIf bdh = ScanBannerDataHolder.getInstance();
                bdh.updateBanner(this, resources);
            }
        } catch (Exception e) {
            showError();
        }

    }

    private void showError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.illegal_scan_format);
        alert = builder.setNeutralButton(R.string.error_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ScanResultActivity.this.finish();
            }
        }).show();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (alert != null) {
            alert.dismiss();
        }
    }

    /**
     * When the static IntroActivity.adoptScanBanner flag is set, each property change passes the
     * scan preferences and the main preferences to Helper.copy, scan preferences first; otherwise
     * the change is only logged.
     */
    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {

        // The isLoggable check skips building the message string when debug logging is off.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            Log.d(LOG_TAG, "Property change" + propertyChangeEvent);
        }

        if (IntroActivity.adoptScanBanner) {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "CS_PREFS_NAME", MODE_PRIVATE);
            SharedPreferences scanPrefs = getApplicationContext().getSharedPreferences(
                    "CS_SCAN_PREFS_NAME", MODE_PRIVATE);
            Helper.copy(scanPrefs, prefs);
        }
    }
}
