/*
 * Launches a barcode scan about one second after this screen is created, then shows the scanned
 * text and its format name in two text views. onCreate inflates the layout, finds the views and
 * starts an AsyncTask whose background step only sleeps, so the scan is opened from onPostExecute
 * on the main thread. The scanner's answer comes back through onActivityResult, which either
 * toasts that nothing arrived or fills the two views. showScanScreen takes a View, the shape of a
 * click handler, and the delayed task calls it with null.
 */
package com.quavivia.mobile.rehau.memberservices;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavivia.mobile.rehau.R;
import com.quavivia.mobile.rehau.primarylayout.MainLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class BarcodeScannerActivity extends Activity {

    // Attributes
    TextView scanContent;
    Activity barcodeScan;
    TextView scanFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_scan_layout);

        // Set the Activity
        barcodeScan = this;

        // Change the action bar design
        getActionBar().setBackgroundDrawable(null);

        // Get references to the buttons and views
        Button scanbutton = (Button) findViewById(R.id.scan_button);
        scanContent = (TextView) findViewById(R.id.ScanContent);
        scanFormat = (TextView) findViewById(R.id.ScanFormat);

        MainLayout.setAllTypeface(scanbutton);

        // Wait a second, then open the scanner
        AsyncTask<Object, Integer, Void> task = new AsyncTask<Object, Integer, Void>() {
            @Override
            protected Void doInBackground(Object[] params) {
                try {
                    // The one-second wait happens off the main thread. If it is interrupted, the
                    // trace is printed and onPostExecute still runs, so the scan still opens.
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // onPostExecute runs on the main thread, where the scanner activity is started.
                // null is enough because showScanScreen never reads its View argument.
                showScanScreen(null);
            }
        };
        task.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Parse the scan result
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        // If the scanning result isn't valid, tell the user
        if (scanningResult == null || scanningResult.getContents() == null) {
            // Both a null result and a result with null contents end here, so any answer that
            // carries no scanned text gives this toast.
            MainLayout.toastNow(
                    "No scan data received!",
                    getApplicationContext()
            );
        } else {
            String scanContent = scanningResult.getContents();
            String scanFormat = scanningResult.getFormatName();

            // The locals above shadow the fields of the same names, which is why the fields are
            // reached through this.
            this.scanContent.setText(scanContent);
            this.scanFormat.setText(scanFormat);
        }
    }

    public void showScanScreen(View v) {
        // Initiate the scan
        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        // The scanner is started for a result, and its answer arrives in onActivityResult above.
        scanIntegrator.initiateScan();
    }
}
