/*
 * Main settings screen for the hood: a trailing switch, an emergency switch, a colour button, a
 * reset button, and entries that open the service settings and auto-run screens. While App.hood is
 * missing or not paired, onResume disables the switches and fades the dependent rows, and the
 * click handler ignores More, AutoRun and Reset. The hood's broadcast listener, and timedRefresh
 * while it is posted, run onResume again to resync the screen. The service screen opens only after
 * the number typed into a dialog equals the settings_service_code resource. When a child screen
 * returns RESULT_OK, this screen finishes with RESULT_OK too.
 */
package com.drarorio.wescoremote.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.drarorio.wescoremote.R;
import com.drarorio.wescoremote.utils.App;
import com.drarorio.wescoremote.utils.Hood;

import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {

    private Button btnBack;
    private Button btnClose;

    private SwitchCompat switchTrailing;
    private SwitchCompat switchEmergency;

    private Button btnColor;

    private TextView txtMore;
    private TextView txtAutoRun;

    private Button btnReset;

    /**
     * Gate for onSwitchListener. It is cleared only while onResume copies hood state into the
     * switches, so those changes are not sent back to the hood.
     */
    private Boolean send = true;

    /**
     * Schedules timedRefresh. Back and Close cancel its pending posts before leaving.
     */
    private Handler timer = new Handler();
    /**
     * Milliseconds between two timedRefresh runs.
     */
    private int delay = 1000;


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
     * Each run redraws through onResume and posts itself again delay ms later, until
     * removeCallbacks cancels it.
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
     * Only switchTrailing sends anything; changes to switchEmergency are ignored here. The
     * nachlauf command is the same whether the switch is turned on or off.
     */
    private OnCheckedChangeListener onSwitchListener = new OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if(button == switchTrailing && send) {
                App.hood.connectAndSend(getString(R.string.cmd_conf_nachlauf));
            }
        }

    };

    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if(view == btnBack) {
                // App.hood may be null on this screen, so every access to it is guarded.
                if(App.hood != null) {
                    App.hood.setOnBroadcastReceivedListener(null);
                }
                timer.removeCallbacks(timedRefresh);
                // Leaves with the default cancelled result.
                onBackPressed();
            } else if(view == btnClose) {
                if(App.hood != null) {
                    App.hood.setOnBroadcastReceivedListener(null);
                }
                timer.removeCallbacks(timedRefresh);
                // Returns RESULT_OK to whatever started this screen for a result.
                setResult(RESULT_OK);
                finish();
            } else if(view == btnColor) {
                // The hood state is flipped first, so the local toggleColor reads the new
                // App.hood.color when it redraws the button. Without a hood there is no colour to
                // flip.
                if(App.hood != null) {
                    App.hood.toggleColor();
                    toggleColor();
                }
            } else if(view == txtMore) {
                // While unpaired, or without a hood, tapping More does nothing.
                if(App.hood != null && App.hood.isPaired()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(R.string.settings_security);

                    final EditText input = new EditText(SettingsActivity.this);
                    // Numeric keypad, with the digits masked as they are typed.
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    builder.setView(input);

                    builder.setPositiveButton(R.string.settings_alert_okay, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The typed text must equal the resource string exactly. On a mismatch
                            // the code only logs, and the dialog closes.
                            String code = getString(R.string.settings_service_code);
                            if(input.getText().toString().equals(code)) {
                                Intent intent = new Intent(SettingsActivity.this, MoreSettingsActivity.class);
                                // Request code 1. onActivityResult does not check the code, so a
                                // RESULT_OK from either child closes this screen.
                                startActivityForResult(intent, 1);
                            } else {
                                App.log("Failed");
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.settings_alert_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    // show() creates and displays the dialog, and its window is then set to show
                    // the keyboard together with the field. requireNonNull throws if the dialog
                    // has no window.
                    Objects.requireNonNull(builder.show().getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
            } else if(view == txtAutoRun) {
                if(App.hood != null && App.hood.isPaired()) {
                    Intent intent = new Intent(SettingsActivity.this, AutoRunActivity.class);
                    startActivityForResult(intent, 1);
                }
            } else if(view == btnReset) {
                if(App.hood != null && App.hood.isPaired()) {
                    // Sent only while the hood is paired; the screen changes only once a later
                    // onResume sees new hood state.
                    String command = getString(R.string.cmd_conf_reset);
                    App.hood.connectAndSend(command);
                }
            }
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_settings);

        btnBack = (Button) findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(onClickListener);

        btnClose = (Button) findViewById(R.id.buttonClose);
        btnClose.setOnClickListener(onClickListener);

        switchTrailing = (SwitchCompat) findViewById(R.id.switch_trailing);
        switchTrailing.setOnCheckedChangeListener(onSwitchListener);

        switchEmergency = (SwitchCompat) findViewById(R.id.switch_emergency);
        switchEmergency.setOnCheckedChangeListener(onSwitchListener);

        btnColor = (Button) findViewById(R.id.buttonColor);
        btnColor.setOnClickListener(onClickListener);

        txtMore = (TextView) findViewById(R.id.settings_more);
        txtMore.setOnClickListener(onClickListener);

        txtAutoRun = (TextView) findViewById(R.id.settings_autorun);
        txtAutoRun.setOnClickListener(onClickListener);

        btnReset = (Button) findViewById(R.id.buttonReset);
        btnReset.setOnClickListener(onClickListener);

        // Draws the colour button from the current hood value, before any broadcast arrives.
        toggleColor();

        // Without a hood, no listener is registered, so this screen is then refreshed only by its
        // own onResume calls.
        if(App.hood != null) {
            App.hood.setOnBroadcastReceivedListener(onBroadcastReceivedListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(App.hood != null && App.hood.isPaired()) {
            switchTrailing.setClickable(true);
            switchEmergency.setClickable(true);

            findViewById(R.id.settings_more_Layout).setAlpha(1f);
            findViewById(R.id.settings_trailing_Layout).setAlpha(1f);
            findViewById(R.id.settings_autorun_Layout).setAlpha(1f);

            // Suppresses onSwitchListener while the switches are set from hood state.
            send = false;

            switchTrailing.setChecked(App.hood.hasAutoTrailing);
            // Both switches mirror App.hood.hasAutoTrailing.
            switchEmergency.setChecked(App.hood.hasAutoTrailing);

            send = true;
        } else {
            // Unpaired, or no hood: the switches ignore taps and the dependent rows are drawn at
            // half opacity.
            switchTrailing.setClickable(false);
            switchEmergency.setClickable(false);

            findViewById(R.id.settings_more_Layout).setAlpha(0.5f);
            findViewById(R.id.settings_trailing_Layout).setAlpha(0.5f);
            findViewById(R.id.settings_autorun_Layout).setAlpha(0.5f);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Left by the system back key or destroyed: the hood no longer calls this screen. A
        // listener that a later screen registered stays.
        if(App.hood != null && App.hood.onBroadcastReceivedListener == onBroadcastReceivedListener) {
            App.hood.setOnBroadcastReceivedListener(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Redraws the button from App.hood.color: 1 shows the white style, 0 or no hood the bordered
     * black style. Any other value leaves the button unchanged.
     */
    private void toggleColor() {
        if(App.hood != null && App.hood.color == 1) {
            btnColor.setBackgroundColor(getColor(R.color.white));
            btnColor.setTextColor(getColor(R.color.black));
            btnColor.setText(getString(R.string.settings_white));
        } else if(App.hood == null || App.hood.color == 0) {
            btnColor.setBackgroundResource(R.drawable.bordered_background);
            btnColor.setTextColor(getColor(R.color.white));
            btnColor.setText(getString(R.string.settings_black));
        }
    }
}
