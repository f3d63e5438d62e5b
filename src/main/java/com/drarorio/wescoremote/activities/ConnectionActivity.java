/*
 * Lists the peripherals found by the hood's scanner and lets the user connect or disconnect one by
 * tapping it. While the screen is in front, the scan runnable restarts hood scanning, updates the
 * scan button and progress bar, reloads the adapter and reposts itself every 2.5 seconds. onResume
 * starts this chain after 1 second and onPause stops it. The scan button clears the hood's device
 * lists and starts a new scan directly on the hood's scanner. Leaving by back or close restarts
 * hood scanning, so scanning goes on after this screen.
 */
package com.drarorio.wescoremote.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.drarorio.wescoremote.R;
import com.drarorio.wescoremote.adapter.ConnectionAdapter;
import com.drarorio.wescoremote.utils.App;
import com.drarorio.wescoremote.utils.Peripheral;

import java.util.ArrayList;

/**
 * This is the Activity which presents the connection settings
 */
public class ConnectionActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private Button btnBack;
    private Button btnClose;
    private Button btnScan;
    private ProgressBar scanProgress;
    private ConnectionAdapter connectionAdapter;

    /**
     * Runs the repeating scan on the main thread, and onPause clears this handler's queue.
     */
    private Handler timer = new Handler();

    private Runnable scan = new Runnable() {
        public void run() {

            if (App.hood != null) {
                App.hood.startScanning();
            }

            // An empty list leaves the scan button visible so the user can start a scan; once
            // there are entries, the progress bar is hidden.
            if (ConnectionActivity.this.connectionAdapter.isEmpty()) {
                ConnectionActivity.this.btnScan.setVisibility(View.VISIBLE);
            } else {
                ConnectionActivity.this.scanProgress.setVisibility(View.INVISIBLE);
            }
            ConnectionActivity.this.connectionAdapter.reload();
            // Reposts itself, so the scan repeats while the screen is in front; onPause removes
            // it and the next onResume posts it again.
            ConnectionActivity.this.timer.postDelayed(this, 2500);
        }
    };

    /**
     * called at activity start
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_connection);

        this.btnBack = (Button) findViewById(R.id.buttonBack);
        this.btnBack.setOnClickListener(this.onClickListener);
        this.btnClose = (Button) findViewById(R.id.buttonClose);
        this.btnClose.setOnClickListener(this.onClickListener);

        this.btnScan = (Button) findViewById(R.id.start_scan);
        this.btnScan.setOnClickListener(this.onScanButtonClicked);
        this.scanProgress = (ProgressBar) findViewById(R.id.scanProgress);

        LayoutInflater inflater = LayoutInflater.from(this);
        this.connectionAdapter = new ConnectionAdapter(this, inflater);

        ListView listConnections = (ListView) findViewById(R.id.listConnections);
        listConnections.setAdapter(this.connectionAdapter);
        listConnections.setOnItemClickListener(this);

        // The progress bar appears only after the scan button is pressed, and a scan run hides it
        // again once the list has entries.
        this.scanProgress.setVisibility(View.INVISIBLE);
        this.connectionAdapter.reload();
    }

    /**
     * called after activity set
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (App.hood != null) {
            // Scanning is stopped here and is restarted by the first scan run 1000 ms later.
            App.hood.stopScanning();
        }
        this.timer.postDelayed(this.scan, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.timer.removeCallbacks(this.scan);
    }

    /**
     * add Listener to buttons.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both exits start hood scanning again before leaving; close also returns RESULT_OK,
            // which makes MenuActivity finish as well.
            if (v == ConnectionActivity.this.btnBack) {
                if (App.hood != null) {
                    App.hood.startScanning();
                }
                ConnectionActivity.this.onBackPressed();
            } else if (v == ConnectionActivity.this.btnClose) {
                if (App.hood != null) {
                    App.hood.startScanning();
                }

                ConnectionActivity.this.setResult(Activity.RESULT_OK);
                ConnectionActivity.this.finish();
            }
        }
    };

    private View.OnClickListener onScanButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the progress bar at full opacity, and it stays until a scan run sees a
            // non-empty list.
            ConnectionActivity.this.scanProgress.setAlpha(1);
            ConnectionActivity.this.scanProgress.setVisibility(View.VISIBLE);
            // Clears both device lists before starting a new scan so only devices from this scan
            // are listed. Without a hood, or with Bluetooth off, there is no scanner to start.
            if (App.hood != null && App.hood.mLEScanner != null) {
                App.hood.mLeDevices = new ArrayList<>();
                App.hood.arrayListPeripherals = new ArrayList<>();
                App.hood.mLEScanner.startScan(App.hood.filters, App.hood.settings, App.hood.mScanCallback);
            }
        }
    };
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // toggleConnectionForDevice receives the tapped peripheral, and notifyDataSetChanged then
        // redraws the rows so they show any change in state.
        Peripheral per = (Peripheral) parent.getItemAtPosition(position);
        App.log("Toggle connection for " + per.device.getAddress());
        App.hood.toggleConnectionForDevice(per);
        this.connectionAdapter.notifyDataSetChanged();
    }
}
