/*
 * Shows the hood's automatic-run and learning states as a switch and a checkbox, and sends the
 * user's changes back to the shared App.hood. The broadcast listener registered in onCreate reruns
 * onResume on the UI thread whenever the hood broadcasts, and onResume copies hasAutomatic and
 * hasActiveAutoRunReset into the controls. The send flag is cleared around that copy, so the
 * control listeners send commands only for user actions. Back and close unregister the listener
 * before leaving, while onDestroy unregisters it only if it is still this screen's.
 */
package com.drarorio.wescoremote.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.drarorio.wescoremote.R;
import com.drarorio.wescoremote.utils.App;
import com.drarorio.wescoremote.utils.Hood;

public class AutoRunActivity extends AppCompatActivity {

    private SwitchCompat switchAutoRun;
    private CheckBox checkLearning;

    private Button btnBack;
    private Button btnClose;

    /**
     * Starts false, so nothing is sent before the first onResume has synced the controls; both
     * listeners check it before sending.
     */
    private Boolean send = false;

    private Handler timer = new Handler();
    /**
     * Milliseconds between timedRefresh runs.
     */
    private int delay = 1000;

    public Hood.OnBroadcastReceivedListener onBroadcastReceivedListener = new Hood.OnBroadcastReceivedListener() {
        @Override
        public void onBroadcastReceived(String data) {
            // onResume touches views, which Android allows only on the UI thread; runOnUiThread
            // runs it there, and at once if the broadcast already arrived on that thread.
            AutoRunActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    onResume();
                }
            });
        }
    };

    /**
     * make screen fit app
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_autorun);

        this.btnBack = (Button) findViewById(R.id.buttonBack);
        this.btnBack.setOnClickListener(this.onClickListener);
        this.btnClose = (Button) findViewById(R.id.buttonClose);
        this.btnClose.setOnClickListener(this.onClickListener);

        this.switchAutoRun = (SwitchCompat) findViewById(R.id.switch_autorun);
        this.switchAutoRun.setOnCheckedChangeListener(this.onSwitchListener);

        this.checkLearning = (CheckBox) findViewById(R.id.check_learning);
        this.checkLearning.setOnClickListener(this.onClickListener);

        // Registers this screen as the hood's single broadcast listener. The back and close
        // buttons unregister it, and so does onDestroy.
        App.hood.setOnBroadcastReceivedListener(this.onBroadcastReceivedListener);
    }

    /**
     * Syncs the switch and checkbox with the hood state. Sending is disabled
     * while the values are set so the listeners don't send commands back.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.send = false;
        this.switchAutoRun.setChecked(App.hood.hasAutomatic);
        this.checkLearning.setChecked(App.hood.hasActiveAutoRunReset);
        this.send = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left by the system back key or destroyed: the hood no longer calls this screen. A
        // listener that a later screen registered stays.
        if (App.hood.onBroadcastReceivedListener == this.onBroadcastReceivedListener) {
            App.hood.setOnBroadcastReceivedListener(null);
        }
    }

    /**
     * add Listener to switch. On switch change value is send to hood.
     */
    private CompoundButton.OnCheckedChangeListener onSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The same cmd_conf_autorun string is sent whether the switch went on or off, because
            // isChecked is not used; a change made by onResume sends nothing.
            if (buttonView == AutoRunActivity.this.switchAutoRun && AutoRunActivity.this.send) {
                App.hood.connectAndSend(AutoRunActivity.this.getString(R.string.cmd_conf_autorun));
            }
        }
    };

    /**
     * add Listener to buttons.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back and close both stop the hood callbacks and timedRefresh, and close also returns
            // RESULT_OK to a caller that started this screen for a result.
            if (v == AutoRunActivity.this.btnBack) {
                App.hood.setOnBroadcastReceivedListener(null);
                AutoRunActivity.this.timer.removeCallbacks(AutoRunActivity.this.timedRefresh);
                AutoRunActivity.this.onBackPressed();
            } else if (v == AutoRunActivity.this.btnClose) {
                App.hood.setOnBroadcastReceivedListener(null);
                AutoRunActivity.this.timer.removeCallbacks(AutoRunActivity.this.timedRefresh);
                AutoRunActivity.this.setResult(Activity.RESULT_OK);
                AutoRunActivity.this.finish();
            } else if (v == AutoRunActivity.this.checkLearning && AutoRunActivity.this.send) {
                // By the time of the click the checkbox has already flipped on screen; the next
                // onResume brings it back in line with hasActiveAutoRunReset.
                App.hood.toggleLearning();
            }
        }
    };

    private Runnable timedRefresh = new Runnable() {
        public void run() {
            // Once posted, each run reloads the controls through onResume and reposts itself delay
            // ms later, so it repeats until the back or close button removes it.
            App.log("TICK");
            AutoRunActivity.this.onResume();
            AutoRunActivity.this.timer.postDelayed(AutoRunActivity.this.timedRefresh, AutoRunActivity.this.delay);
        }
    };
}
