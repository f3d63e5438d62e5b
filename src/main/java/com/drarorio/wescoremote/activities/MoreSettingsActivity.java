/*
 * Service settings screen for the hood. Six switches and five curve tiles send configuration
 * commands through App.hood.connectAndSend, and onResume redraws them from the flags and the
 * kennlinie value held on App.hood. onResume clears send while it copies those flags into the
 * switches, so only user taps reach the hood. A broadcast from the hood, or the timedRefresh
 * runnable while it is posted, calls onResume again to pick up new state. Back and Close both
 * unregister the listener and cancel pending refreshes before leaving; Close returns RESULT_OK,
 * which makes SettingsActivity finish as well.
 */
package com.drarorio.wescoremote.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarorio.wescoremote.R;
import com.drarorio.wescoremote.utils.App;
import com.drarorio.wescoremote.utils.Hood;

public class MoreSettingsActivity extends AppCompatActivity {

    private Button btnBack;
    private Button btnClose;

    private SwitchCompat switchCirculation;
    private SwitchCompat switchEffect;
    private SwitchCompat switchDim;
    private SwitchCompat switchLift;
    private SwitchCompat switchRGB;
    private SwitchCompat switchDimEffect;
    private RelativeLayout dimEffect;

    private TextView txtCurve0;
    private TextView txtCurve1;
    private TextView txtCurve2;
    private TextView txtCurve3;
    private TextView txtCurve4;

    private Button btnReset;

    /**
     * Gate for onSwitchListener. It is false while onResume sets the switches from hood state, so
     * those programmatic changes send nothing, and true at all other times after the first
     * onResume. It starts false, so a switch change before the first onResume is not sent either.
     */
    private Boolean send = false;

    /**
     * Schedules timedRefresh. Back and Close remove its pending posts so that no refresh runs
     * after the screen is left.
     */
    private Handler timer = new Handler();
    /**
     * Milliseconds between two timedRefresh runs, which gives one redraw per second while it is
     * running.
     */
    private int delay = 1000;

    /**
     * Any broadcast from the hood redraws the whole screen by running onResume again. The broadcast
     * text is ignored.
     */
    public Hood.OnBroadcastReceivedListener onBroadcastReceivedListener = new Hood.OnBroadcastReceivedListener() {

        @Override
        public void onBroadcastReceived(final String broadcast) {
            // Posted to the UI thread because onResume touches views, whichever thread delivers
            // the broadcast.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onResume();
                }
            });
        }
    };

    /**
     * Self-rescheduling refresh: each run redraws through onResume and then posts itself again
     * delay ms later. It keeps ticking until removeCallbacks cancels the pending post.
     */
    private Runnable timedRefresh = new Runnable() {
        @Override
        public void run() {
            App.log("TICK");
            onResume();
            timer.postDelayed(this, delay);
        }
    };


    /**
     * Maps each switch to its own configuration command. The command does not depend on isChecked,
     * so turning a switch on and turning it off send the same string.
     */
    private OnCheckedChangeListener onSwitchListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Skips the changes made by onResume's setChecked calls. setChecked only reaches this
            // listener when the value actually changes.
            if(send) {
                if(button == switchCirculation) {
                    App.hood.connectAndSend(getString(R.string.cmd_conf_circulation));
                } else if(button == switchEffect) {
                    App.hood.connectAndSend(getString(R.string.cmd_conf_effect));
                } else if(button == switchDim) {
                    App.hood.connectAndSend(getString(R.string.cmd_conf_dim));
                } else if(button == switchLift) {
                    App.hood.connectAndSend(getString(R.string.cmd_conf_lift));
                } else if(button == switchRGB) {
                    App.hood.connectAndSend(getString(R.string.cmd_conf_rgb));
                } else if(button == switchDimEffect) {
                    App.hood.connectAndSend(getString(R.string.cmd_conf_dim_effect));
                }
            }
        }

    };

    /**
     * Handles navigation, curve selection and reset. A curve tap sends its command and highlights
     * that tile at once, rather than waiting for the hood to report kennlinie. The next onResume
     * redraws from App.hood.kennlinie and moves the highlight if the hood reports another curve.
     */
    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if(view == btnBack) {
                // Unregisters before leaving so that a late broadcast does not run onResume on a
                // closing screen. Removing timedRefresh stops the one-second loop for the same
                // reason.
                App.hood.setOnBroadcastReceivedListener(null);
                timer.removeCallbacks(timedRefresh);
                // Leaves with the default cancelled result, so SettingsActivity stays open.
                onBackPressed();
            } else if(view == btnClose) {
                App.hood.setOnBroadcastReceivedListener(null);
                timer.removeCallbacks(timedRefresh);
                // RESULT_OK makes SettingsActivity's onActivityResult finish that screen too, so
                // one tap closes both settings screens.
                setResult(RESULT_OK);
                finish();
            } else if(view == txtCurve0) {
                App.hood.connectAndSend(getString(R.string.cmd_conf_curve0));
                txtCurve0.setBackgroundColor(getColor(R.color.primary));
                txtCurve1.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve2.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve3.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve4.setBackgroundColor(getColor(R.color.lightGrey));
            } else if(view == txtCurve1) {
                App.hood.connectAndSend(getString(R.string.cmd_conf_curve1));
                txtCurve0.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve1.setBackgroundColor(getColor(R.color.primary));
                txtCurve2.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve3.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve4.setBackgroundColor(getColor(R.color.lightGrey));
            } else if(view == txtCurve2) {
                App.hood.connectAndSend(getString(R.string.cmd_conf_curve2));
                txtCurve0.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve1.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve2.setBackgroundColor(getColor(R.color.primary));
                txtCurve3.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve4.setBackgroundColor(getColor(R.color.lightGrey));
            } else if(view == txtCurve3) {
                App.hood.connectAndSend(getString(R.string.cmd_conf_curve3));
                txtCurve0.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve1.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve2.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve3.setBackgroundColor(getColor(R.color.primary));
                txtCurve4.setBackgroundColor(getColor(R.color.lightGrey));
            } else if(view == txtCurve4) {
                App.hood.connectAndSend(getString(R.string.cmd_conf_curve4));
                txtCurve0.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve1.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve2.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve3.setBackgroundColor(getColor(R.color.lightGrey));
                txtCurve4.setBackgroundColor(getColor(R.color.primary));
            } else if(view == btnReset) {
                // Only the command is sent here. The switches and tiles change only when a later
                // onResume reads new hood state.
                App.hood.connectAndSend(getString(R.string.cmd_conf_reset_all));
            } else {
                App.log(":P");
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this screen; the flag is set before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_moresettings);

        // Both listeners identify the tapped view by comparing references with these fields, so
        // every field must be assigned before any tap can arrive.
        btnBack = (Button) findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(onClickListener);

        btnClose = (Button) findViewById(R.id.buttonClose);
        btnClose.setOnClickListener(onClickListener);

        switchCirculation = (SwitchCompat) findViewById(R.id.switch_circulation);
        switchCirculation.setOnCheckedChangeListener(onSwitchListener);

        switchEffect = (SwitchCompat) findViewById(R.id.switch_effect);
        switchEffect.setOnCheckedChangeListener(onSwitchListener);

        switchDim = (SwitchCompat) findViewById(R.id.switch_dim);
        switchDim.setOnCheckedChangeListener(onSwitchListener);

        switchLift = (SwitchCompat) findViewById(R.id.switch_lift);
        switchLift.setOnCheckedChangeListener(onSwitchListener);

        switchRGB = (SwitchCompat) findViewById(R.id.switch_rgb);
        switchRGB.setOnCheckedChangeListener(onSwitchListener);

        switchDimEffect = (SwitchCompat) findViewById(R.id.switch_dim_effekt);
        switchDimEffect.setOnCheckedChangeListener(onSwitchListener);

        dimEffect = (RelativeLayout) findViewById(R.id.dim_effekt);

        // A peripheral number of exactly "00" hides the dim-effect row, as does a hood that the
        // scan has not found yet. Any other value shows it.
        if(App.hood.peripheral == null || App.hood.peripheral.number.equals("00")) {
            dimEffect.setVisibility(View.GONE);
        } else {
            dimEffect.setVisibility(View.VISIBLE);
        }

        txtCurve0 = (TextView) findViewById(R.id.curve_0);
        txtCurve0.setOnClickListener(onClickListener);

        txtCurve1 = (TextView) findViewById(R.id.curve_1);
        txtCurve1.setOnClickListener(onClickListener);

        txtCurve2 = (TextView) findViewById(R.id.curve_2);
        txtCurve2.setOnClickListener(onClickListener);

        txtCurve3 = (TextView) findViewById(R.id.curve_3);
        txtCurve3.setOnClickListener(onClickListener);

        txtCurve4 = (TextView) findViewById(R.id.curve_4);
        txtCurve4.setOnClickListener(onClickListener);

        btnReset = (Button) findViewById(R.id.buttonResetAll);
        btnReset.setOnClickListener(onClickListener);

        // Registered last, once all views exist, because a broadcast runs onResume, which reads
        // the switch and curve fields. App.hood holds a single listener, so this replaces the one
        // the previous screen set. This screen reads App.hood without null checks, so the hood
        // must be set when it opens; SettingsActivity opens it only while the hood exists and is
        // paired.
        App.hood.setOnBroadcastReceivedListener(onBroadcastReceivedListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared before the setChecked calls so that syncing does not send commands that would
        // flip the settings on the hood. It is set again right after, so that user taps are sent.
        send = false;

        switchCirculation.setChecked(App.hood.hasCirculation);
        switchEffect.setChecked(App.hood.hasEffectLight);
        switchDim.setChecked(App.hood.hasDimmer);
        switchLift.setChecked(App.hood.hasLift);
        switchRGB.setChecked(App.hood.hasRGB);
        switchDimEffect.setChecked(App.hood.hasDimmerEffekt);

        send = true;

        // Highlights the tile that matches App.hood.kennlinie. For example, 2 colours curve_2
        // primary and the other four light grey. A value outside 0 to 4 matches no branch and
        // leaves the tiles as they were.
        if(App.hood.kennlinie == 0) {
            txtCurve0.setBackgroundColor(getColor(R.color.primary));
            txtCurve1.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve2.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve3.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve4.setBackgroundColor(getColor(R.color.lightGrey));
        } else if(App.hood.kennlinie == 1) {
            txtCurve0.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve1.setBackgroundColor(getColor(R.color.primary));
            txtCurve2.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve3.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve4.setBackgroundColor(getColor(R.color.lightGrey));
        } else if(App.hood.kennlinie == 2) {
            txtCurve0.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve1.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve2.setBackgroundColor(getColor(R.color.primary));
            txtCurve3.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve4.setBackgroundColor(getColor(R.color.lightGrey));
        } else if(App.hood.kennlinie == 3) {
            txtCurve0.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve1.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve2.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve3.setBackgroundColor(getColor(R.color.primary));
            txtCurve4.setBackgroundColor(getColor(R.color.lightGrey));
        } else if(App.hood.kennlinie == 4) {
            txtCurve0.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve1.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve2.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve3.setBackgroundColor(getColor(R.color.lightGrey));
            txtCurve4.setBackgroundColor(getColor(R.color.primary));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left by the system back key or destroyed: the hood no longer calls this screen. A
        // listener that a later screen registered stays.
        if(App.hood.onBroadcastReceivedListener == onBroadcastReceivedListener) {
            App.hood.setOnBroadcastReceivedListener(null);
        }
    }

}
