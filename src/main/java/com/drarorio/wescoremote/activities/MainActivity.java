/*
 * Drives the main remote-control screen for the hood held in App.hood. onCreate wires each icon to
 * a listener and, once coarse location is granted, a shared Hood is created with this activity's
 * broadcast listener. Taps on most icons go through one click handler that sends the view's tag as
 * a command via connectAndSend. The cooktop, effect and ceiling light icons use touch listeners
 * that tell a tap (toggle) from a 1000 ms hold (dim start, then dim stop on release). Each icon's
 * image alpha, 255 or 85, doubles as its on/off state: input sets it at once, and the broadcast
 * listener overwrites it from hood state, while a self-reposting refresh every 650 ms blinks the
 * trailing and level 4 icons and creates the hood if it is still missing.
 */
package com.drarorio.wescoremote.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorio.wescoremote.R;
import com.drarorio.wescoremote.utils.Analytics;
import com.drarorio.wescoremote.utils.App;
import com.drarorio.wescoremote.utils.Hood;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions in onCreate and matched in
     * onRequestPermissionsResult; any other code falls through that switch untouched.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    // Init.
    private View background;
    private ImageView imgLogo;
    /**
     * Both receive the hood's address and last broadcast text, but onCreate makes them invisible,
     * so their text is never seen unless that visibility is changed.
     */
    private TextView txtBroadcast, txtDeviceAddress;

    // Control items.
    private ImageView imgBluetooth, imgPower, imgLuft1, imgLuft2, imgLuft3, imgLuft4, imgNachlauf, imgAbluft, imgEffekt,
            imgRGB, imgKochfeld, imgDeckenbeleuchtung, imgLiftUp, imgLiftDown;
    private TextView txtMenu;

    // Broadcast timer and runnable.
    private Handler timer = new Handler();
    /**
     * Separate handler for the three hold-to-dim runnables, so removing their callbacks on release
     * never touches the refresh loop posted on timer.
     */
    private Handler touchTimer = new Handler();
    /**
     * released is false only between ACTION_DOWN and ACTION_UP on the cooktop light icon; dimming
     * turns true once dimmerTouched fires during that hold and decides whether ACTION_UP sends the
     * stop or the toggle command.
     */
    private boolean released = true, dimming = false;
    /**
     * Same released/dimming pair for the effect light and, on the next line, the ceiling light,
     * each read only by its own runnable and touch listener.
     */
    private boolean releasedEffekt = true, dimmingEffekt = false;
    private boolean releasedDeckenbeleuchtung = true, dimmingDeckenbeleuchtung = false;
    /**
     * Every handler compares an icon's current alpha with alpha_off or alpha_on to decide what to
     * toggle. delay is the refresh period in ms; at 650 a blinking icon completes one on-off cycle
     * every 1300 ms.
     */
    private int alpha_on = 255, alpha_off = 85, delay = 650;
    /**
     * Runs on the main thread through timer; besides blinking icons it lazily creates the shared
     * hood, which is how the hood comes into being after a runtime permission grant.
     */
    private Runnable timedRefresh = new Runnable() {

        @Override
        public void run() {
            // The grant path of onRequestPermissionsResult only starts this loop, so the first
            // tick is where the hood is built and the broadcast listener registered.
            if (App.hood == null) {
                App.log("Init");
                App.hood = new Hood(MainActivity.this);
                App.hood.setOnBroadcastReceivedListener(onBroadcastReceivedListener);
            }
            // Trailing icon: off whenever unpaired or trailing is inactive, otherwise flipped on
            // each tick so it blinks. The paired broadcast redraw never sets this icon, leaving it
            // to this loop.
            if (!App.hood.isPaired() || !App.hood.hasActiveTrailing) {
                MainActivity.this.imgNachlauf.setImageAlpha(MainActivity.this.alpha_off);
            } else {
                if (MainActivity.this.imgNachlauf.getImageAlpha() == MainActivity.this.alpha_off) {
                    MainActivity.this.imgNachlauf.setImageAlpha(MainActivity.this.alpha_on);
                } else {
                    MainActivity.this.imgNachlauf.setImageAlpha(MainActivity.this.alpha_off);
                }
            }

            // Blink on level 4, steady on level 5.
            if (!App.hood.isPaired() || App.hood.stufe != 4) {
                if (!App.hood.isPaired() || App.hood.stufe != 5) {
                    MainActivity.this.imgLuft4.setImageAlpha(MainActivity.this.alpha_off);
                } else {
                    MainActivity.this.imgLuft4.setImageAlpha(MainActivity.this.alpha_on);
                }
            } else if (MainActivity.this.imgLuft4.getImageAlpha() == MainActivity.this.alpha_off) {
                MainActivity.this.imgLuft4.setImageAlpha(MainActivity.this.alpha_on);
            } else {
                MainActivity.this.imgLuft4.setImageAlpha(MainActivity.this.alpha_off);
            }
            // The refresh re-posts itself every delay ms (650) until onDestroy removes it, so one
            // post keeps it running; posting it twice would run two loops and make the blinking
            // icons toggle twice per tick, cancelling the blink.
            MainActivity.this.timer.postDelayed(this, MainActivity.this.delay);
        }
    };

    // Runnable for regular light.
    private Runnable dimmerTouched = new Runnable() {
        @Override
        public void run() {
            // A hold that already ended must not start dimming; clearing dimming keeps the next
            // ACTION_UP on the toggle path.
            if (MainActivity.this.released) {
                App.log("Already released, do nothing.");
                MainActivity.this.dimming = false;
            } else {
                App.log("Still holding -> DIM");
                MainActivity.this.dimming = true;

                // Send start command.
                String command = MainActivity.this.getString(R.string.cmd_dim_start);
                App.hood.connectAndSend(command);
            }
        }
    };

    // Runnable for effect light dimmer.
    private Runnable dimmerEffektTouched = new Runnable() {
        @Override
        public void run() {
            if (MainActivity.this.releasedEffekt) {
                App.log("Already released, do nothing.");
                MainActivity.this.dimmingEffekt = false;
            } else {
                App.log("Still holding -> DIM EFFEKT");
                MainActivity.this.dimmingEffekt = true;

                // Send start command.
                String command = MainActivity.this.getString(R.string.cmd_dim_effekt_start);
                App.hood.connectAndSend(command);
            }
        }
    };

    // Runnable for ceiling light dimmer.
    private Runnable dimmerDeckenbeleuchtungTouched = new Runnable() {
        @Override
        public void run() {
            if (MainActivity.this.releasedDeckenbeleuchtung) {
                App.log("Already released, do nothing.");
                MainActivity.this.dimmingDeckenbeleuchtung = false;
            } else {
                App.log("Still holding -> DIM DECKENBELEUCHTUNG");
                MainActivity.this.dimmingDeckenbeleuchtung = true;

                // Send start command.
                String command = MainActivity.this.getString(R.string.cmd_dim_deckenbeleuchtung_start);
                App.hood.connectAndSend(command);
            }
        }
    };

    // Listeners.
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            String command;
            // Without location permission no hood is made; the touch is then treated as unpaired.
            if (App.hood != null && App.hood.isPaired()) {
                // Returning true on ACTION_DOWN claims the gesture so Android delivers the later
                // ACTION_UP here; this holds even without a dimmer, whose release then takes the
                // toggle path because dimming stays false.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    App.log("DOWN");
                    if (App.hood.hasDimmer) {
                        MainActivity.this.released = false;
                        MainActivity.this.dimming = false;
                        // A press held for 1000 ms turns into dimming: if ACTION_UP arrives first,
                        // it cancels dimmerTouched and nothing is sent.
                        MainActivity.this.touchTimer.postDelayed(dimmerTouched, 1000L);
                    } else {
                        App.log("No dimmer present.");
                    }
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    App.log("UP");
                    // dimming is true only if dimmerTouched ran during this hold, so the start
                    // command was already sent. Example: a 1500 ms hold sends start at 1000 ms and
                    // stop here, while a 300 ms tap sends the toggle command.
                    if (MainActivity.this.dimming) {
                        App.log("Dimming -> turn off");
                        command = MainActivity.this.getString(R.string.cmd_dim_stop);
                        App.hood.connectAndSend(command);
                    } else {
                        App.log("No dim, toggle light");
                        // The icon flips at once ahead of any reply; the next paired broadcast
                        // resets it from hasActiveIllumination.
                        if (MainActivity.this.imgKochfeld.getImageAlpha() == MainActivity.this.alpha_off) {
                            MainActivity.this.imgKochfeld.setImageAlpha(MainActivity.this.alpha_on);
                        } else {
                            MainActivity.this.imgKochfeld.setImageAlpha(MainActivity.this.alpha_off);
                        }
                        command = MainActivity.this.getString(R.string.cmd_kochfeld);
                        App.hood.connectAndSend(command);
                    }
                    // A still pending dimmerTouched is cancelled, so it cannot take a later press
                    // for this one still held.
                    MainActivity.this.touchTimer.removeCallbacks(dimmerTouched);
                    MainActivity.this.released = true;
                    return true;
                }
            } else {
                App.log("Not connected.");
                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.toast_hood_104), Toast.LENGTH_SHORT).show();
            }
            // Reached for moves, cancels and other actions, and after the not-connected toast;
            // returning false on an unpaired ACTION_DOWN keeps the rest of that gesture from
            // reaching this listener, so the toast appears once per touch.
            return false;
        }
    };

    /**
     * Same tap/hold scheme for the effect light, armed only when hasDimmerEffekt is set, with the
     * RGB exception on the tap path.
     */
    private View.OnTouchListener onTouchEffektListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            String command;
            if (App.hood != null && App.hood.isPaired()) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    App.log("DOWN");
                    if (App.hood.hasDimmerEffekt) {
                        MainActivity.this.releasedEffekt = false;
                        MainActivity.this.dimmingEffekt = false;
                        MainActivity.this.touchTimer.postDelayed(dimmerEffektTouched, 1000L);
                    } else {
                        App.log("No effect dimmer present.");
                    }
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    App.log("UP");
                    if (MainActivity.this.dimmingEffekt) {
                        App.log("Dimming effect -> turn off");
                        command = MainActivity.this.getString(R.string.cmd_dim_effekt_stop);
                        App.hood.connectAndSend(command);
                    } else {
                        App.log("No dim, toggle effect light");
                        // With RGB active on peripheral "00", a short press sends the RGB command
                        // and clears the RGB icon instead of toggling the effect light. Before the
                        // scan has found the hood there is no peripheral, and the light toggles.
                        if (App.hood.hasActiveRGB && App.hood.peripheral != null && App.hood.peripheral.number.equals("00")) {
                            App.hood.connectAndSend(MainActivity.this.getString(R.string.cmd_rgb));
                            MainActivity.this.imgRGB.setImageAlpha(MainActivity.this.alpha_off);
                        } else {
                            if (MainActivity.this.imgEffekt.getImageAlpha() == MainActivity.this.alpha_off) {
                                MainActivity.this.imgEffekt.setImageAlpha(MainActivity.this.alpha_on);
                            } else {
                                MainActivity.this.imgEffekt.setImageAlpha(MainActivity.this.alpha_off);
                            }
                            command = MainActivity.this.getString(R.string.cmd_effekt);
                            App.hood.connectAndSend(command);
                        }
                    }
                    MainActivity.this.touchTimer.removeCallbacks(dimmerEffektTouched);
                    MainActivity.this.releasedEffekt = true;
                    return true;
                }
            } else {
                App.log("Not connected.");
                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.toast_hood_104), Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    };

    /**
     * Ceiling light variant: unlike the other two it always arms the hold timer on ACTION_DOWN,
     * since no dimmer capability is checked.
     */
    private View.OnTouchListener onTouchDeckenbeleuchtungListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            String command;
            if (App.hood != null && App.hood.isPaired()) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    App.log("DOWN");
                    MainActivity.this.releasedDeckenbeleuchtung = false;
                    MainActivity.this.dimmingDeckenbeleuchtung = false;
                    MainActivity.this.touchTimer.postDelayed(dimmerDeckenbeleuchtungTouched, 1000L);
                    return true;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    App.log("UP");
                    if (MainActivity.this.dimmingDeckenbeleuchtung) {
                        App.log("Dimming ceiling light -> turn off");
                        command = MainActivity.this.getString(R.string.cmd_dim_deckenbeleuchtung_stop);
                        App.hood.connectAndSend(command);
                    } else {
                        App.log("No dim, toggle ceiling light");
                        if (MainActivity.this.imgDeckenbeleuchtung.getImageAlpha() == MainActivity.this.alpha_off) {
                            MainActivity.this.imgDeckenbeleuchtung.setImageAlpha(MainActivity.this.alpha_on);
                        } else {
                            MainActivity.this.imgDeckenbeleuchtung.setImageAlpha(MainActivity.this.alpha_off);
                        }
                        command = MainActivity.this.getString(R.string.cmd_deckenbeleuchtung);
                        App.hood.connectAndSend(command);
                    }
                    MainActivity.this.touchTimer.removeCallbacks(dimmerDeckenbeleuchtungTouched);
                    MainActivity.this.releasedDeckenbeleuchtung = true;
                    return true;
                }
            } else {
                App.log("Not connected.");
                Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.toast_hood_104), Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    };

    /**
     * Shared click handler for every icon except the three light icons and the menu. The view's
     * tag is both the dispatch key and, by default, the command string sent, so each view using
     * this listener needs a String tag; a null tag would throw in the switch.
     */
    private View.OnClickListener onControlItemClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            boolean shouldSend = false;
            String command = (String) view.getTag();
            switch (command) {
                case "none":
                    App.log(":P");
                    break;
                // The scan needs a hood but not pairing, so the bluetooth icon works while
                // disconnected; with no hood (permission not granted) the tap does nothing.
                case "BLE":
                    if (App.hood != null) {
                        App.hood.startScanning();
                    }
                    break;
                default:
                    if (App.hood != null && App.hood.isPaired()) {
                        // Re-applies the bluetooth icon image for the current theme; a color other
                        // than 0 or 1 leaves it unchanged.
                        if (App.hood.color == 0) {
                            MainActivity.this.imgBluetooth.setImageResource(R.drawable.icon_black_bluetooth);
                        } else if (App.hood.color == 1) {
                            MainActivity.this.imgBluetooth.setImageResource(R.drawable.icon_white_bluetooth);
                        }

                        // Handle overriding states and commands.
                        if (view == MainActivity.this.imgPower) {
                            MainActivity.this.imgLuft1.setImageAlpha(MainActivity.this.alpha_off);
                            MainActivity.this.imgLuft2.setImageAlpha(MainActivity.this.alpha_off);
                            MainActivity.this.imgLuft3.setImageAlpha(MainActivity.this.alpha_off);
                            MainActivity.this.imgLuft4.setImageAlpha(MainActivity.this.alpha_off);
                            App.hood.toggleOnOff();
                            if (App.hood.stufe != 0 && App.hood.hasAutoTrailing) {
                                if (!App.hood.hasActiveTrailing) {
                                    MainActivity.this.imgLuft1.setImageAlpha(MainActivity.this.alpha_on);
                                }
                            }
                        } else if (view == MainActivity.this.imgLuft1) {
                            MainActivity.this.imgLuft1.setImageAlpha(MainActivity.this.alpha_on);
                            MainActivity.this.imgLuft2.setImageAlpha(MainActivity.this.alpha_off);
                            MainActivity.this.imgLuft3.setImageAlpha(MainActivity.this.alpha_off);
                            MainActivity.this.imgLuft4.setImageAlpha(MainActivity.this.alpha_off);
                            // Levels 1 to 3 send only when the hood is not already at that level:
                            // tapping level 2 while stufe is 2 relights the icon and sends
                            // nothing.
                            if (App.hood.stufe != 1) {
                                shouldSend = true;
                            }
                        } else if (view == MainActivity.this.imgLuft2) {
                            MainActivity.this.imgLuft1.setImageAlpha(MainActivity.this.alpha_off);
                            MainActivity.this.imgLuft2.setImageAlpha(MainActivity.this.alpha_on);
                            MainActivity.this.imgLuft3.setImageAlpha(MainActivity.this.alpha_off);
                            MainActivity.this.imgLuft4.setImageAlpha(MainActivity.this.alpha_off);
                            if (App.hood.stufe != 2) {
                                shouldSend = true;
                            }
                        } else if (view == MainActivity.this.imgLuft3) {
                            MainActivity.this.imgLuft1.setImageAlpha(MainActivity.this.alpha_off);
                            MainActivity.this.imgLuft2.setImageAlpha(MainActivity.this.alpha_off);
                            MainActivity.this.imgLuft3.setImageAlpha(MainActivity.this.alpha_on);
                            MainActivity.this.imgLuft4.setImageAlpha(MainActivity.this.alpha_off);
                            if (App.hood.stufe != 3) {
                                shouldSend = true;
                            }
                        } else if (view == MainActivity.this.imgLuft4) {
                            MainActivity.this.imgLuft1.setImageAlpha(MainActivity.this.alpha_off);
                            MainActivity.this.imgLuft2.setImageAlpha(MainActivity.this.alpha_off);
                            MainActivity.this.imgLuft3.setImageAlpha(MainActivity.this.alpha_off);
                            MainActivity.this.imgLuft4.setImageAlpha(MainActivity.this.alpha_on);
                            // Level 4 always sends. When the hood already runs level 4, the
                            // blinking state, the tag's command is swapped for cmd_luft4fix; from
                            // any other level the tag's own command goes out.
                            shouldSend = true;
                            if (App.hood.stufe == 4) {
                                command = MainActivity.this.getString(R.string.cmd_luft4fix);
                            }
                        } else if (view == MainActivity.this.imgNachlauf) {
                            // Trailing and air stream use Hood's own toggle methods rather than
                            // connectAndSend; only the trailing icon flips here, and timedRefresh
                            // then drives it.
                            App.hood.toggleTrailing();
                            MainActivity.this.toggleImageAlpha((ImageView) view);
                        } else if (view == MainActivity.this.imgAbluft) {
                            App.hood.toggleAirStream();
                        } else if (view == MainActivity.this.imgLiftUp) {
                            // Lift up and lift down light exclusively; each tap sends its tag
                            // command even if that direction is already lit.
                            MainActivity.this.imgLiftUp.setImageAlpha(MainActivity.this.alpha_on);
                            MainActivity.this.imgLiftDown.setImageAlpha(MainActivity.this.alpha_off);
                            shouldSend = true;
                        } else if (view == MainActivity.this.imgLiftDown) {
                            MainActivity.this.imgLiftUp.setImageAlpha(MainActivity.this.alpha_off);
                            MainActivity.this.imgLiftDown.setImageAlpha(MainActivity.this.alpha_on);
                            shouldSend = true;
                        } else if (view == MainActivity.this.imgRGB) {
                            // RGB may only be switched on peripheral "01", or on "00" while the
                            // effect light is active; otherwise, or before the scan has found the
                            // hood, nothing is sent.
                            if (App.hood.peripheral != null && ((App.hood.hasActiveEffect && App.hood.peripheral.number.equals("00")) || App.hood.peripheral.number.equals("01"))) {
                                MainActivity.this.toggleImageAlpha((ImageView) view);
                                shouldSend = true;
                            } else {
                                // A refused RGB tap leaves the RGB icon as it is and sends
                                // nothing.
                                if (App.hood.color == 0) {
                                    MainActivity.this.imgBluetooth.setImageResource(R.drawable.icon_black_bluetooth);
                                } else if (App.hood.color == 1) {
                                    MainActivity.this.imgBluetooth.setImageResource(R.drawable.icon_white_bluetooth);
                                }
                            }
                        } else {
                            // Any other control flips its icon and sends its tag unchanged.
                            MainActivity.this.toggleImageAlpha((ImageView) view);
                            shouldSend = true;
                        }
                        // shouldSend stays false for power, trailing, air stream, an unchanged
                        // level 1 to 3 and a refused RGB tap; those paths only restore the
                        // bluetooth icon image.
                        if (shouldSend) {
                            App.log("Connect and send: " + command);
                            App.hood.connectAndSend(command);
                            return;
                        } else {
                            App.log("Not sending: " + command);
                            if (App.hood.color == 0) {
                                MainActivity.this.imgBluetooth.setImageResource(R.drawable.icon_black_bluetooth);
                                return;
                            } else if (App.hood.color == 1) {
                                MainActivity.this.imgBluetooth.setImageResource(R.drawable.icon_white_bluetooth);
                                return;
                            } else {
                                return;
                            }
                        }
                    }
                    // Reached only when the hood is missing or unpaired, since every paired branch
                    // above returns.
                    App.log("Not connected.");
                    Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.toast_hood_104), Toast.LENGTH_SHORT).show();
                    return;
            }
        }
    };
    /**
     * Opens MenuActivity on top; when it closes, onResume re-applies the theme and redraws from
     * the hood.
     */
    private View.OnClickListener onMenuClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MainActivity.this, MenuActivity.class);
            MainActivity.this.startActivity(intent);
        }
    };

    /**
     * Binds every icon to its listener with the off alpha, then either asks for coarse location
     * or, if it is already granted, creates the shared hood and starts the refresh loop. The power
     * icon keeps its layout alpha until the first broadcast redraw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Init.
        setContentView(R.layout.activity_main);
        background = findViewById(R.id.background);
        ProgressBar progress = (ProgressBar) findViewById(R.id.bleProgress);
        progress.setVisibility(View.INVISIBLE);
        txtBroadcast = (TextView) findViewById(R.id.textViewBroadcast);
        txtDeviceAddress = (TextView) findViewById(R.id.textViewDevice);
        txtBroadcast.setVisibility(View.INVISIBLE);
        txtDeviceAddress.setVisibility(View.INVISIBLE);
        imgLogo = (ImageView) findViewById(R.id.logo);

        // Control items.
        imgBluetooth = (ImageView) findViewById(R.id.imageViewBluetooth);
        imgBluetooth.setOnClickListener(onControlItemClicked);
        imgBluetooth.setImageAlpha(alpha_off);
        imgPower = (ImageView) findViewById(R.id.imageViewPower);
        imgPower.setOnClickListener(onControlItemClicked);
        imgLuft1 = (ImageView) findViewById(R.id.imageViewLuft1);
        imgLuft1.setOnClickListener(onControlItemClicked);
        imgLuft1.setImageAlpha(alpha_off);
        imgLuft2 = (ImageView) findViewById(R.id.imageViewLuft2);
        imgLuft2.setOnClickListener(onControlItemClicked);
        imgLuft2.setImageAlpha(alpha_off);
        imgLuft3 = (ImageView) findViewById(R.id.imageViewLuft3);
        imgLuft3.setOnClickListener(onControlItemClicked);
        imgLuft3.setImageAlpha(alpha_off);
        imgLuft4 = (ImageView) findViewById(R.id.imageViewLuft4);
        imgLuft4.setOnClickListener(onControlItemClicked);
        imgLuft4.setImageAlpha(alpha_off);
        imgNachlauf = (ImageView) findViewById(R.id.imageViewNachlauf);
        imgNachlauf.setOnClickListener(onControlItemClicked);
        imgNachlauf.setImageAlpha(alpha_off);
        imgAbluft = (ImageView) findViewById(R.id.imageViewAbluft);
        imgAbluft.setOnClickListener(onControlItemClicked);
        imgAbluft.setImageAlpha(alpha_off);
        imgKochfeld = (ImageView) findViewById(R.id.imageViewKochfeld);
        imgKochfeld.setOnTouchListener(onTouchListener);
        imgKochfeld.setImageAlpha(alpha_off);
        imgEffekt = (ImageView) findViewById(R.id.imageViewEffekt);
        imgEffekt.setOnTouchListener(onTouchEffektListener);
        imgEffekt.setImageAlpha(alpha_off);
        imgRGB = (ImageView) findViewById(R.id.imageViewRGB);
        imgRGB.setOnClickListener(onControlItemClicked);
        imgRGB.setImageAlpha(alpha_off);
        imgDeckenbeleuchtung = (ImageView) findViewById(R.id.imageViewDeckenbeleuchtung);
        imgDeckenbeleuchtung.setOnTouchListener(onTouchDeckenbeleuchtungListener);
        imgDeckenbeleuchtung.setImageAlpha(alpha_off);
        imgLiftUp = (ImageView) findViewById(R.id.imageViewLiftUp);
        imgLiftUp.setOnClickListener(onControlItemClicked);
        imgLiftUp.setImageAlpha(alpha_off);
        imgLiftDown = (ImageView) findViewById(R.id.imageViewLiftDown);
        imgLiftDown.setOnClickListener(onControlItemClicked);
        imgLiftDown.setImageAlpha(alpha_off);
        txtMenu = (TextView) findViewById(R.id.buttonMenu);
        txtMenu.setOnClickListener(onMenuClicked);

        // Below Android M neither path runs, so no hood is created and no refresh is started from
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // While the request is pending no hood exists; after a grant,
            // onRequestPermissionsResult starts the loop and timedRefresh creates the hood.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION }, PERMISSION_REQUEST_COARSE_LOCATION);
            } else {
                // Replaces whatever hood App.hood held before, so the broadcast listener always
                // belongs to this activity instance.
                App.hood = new Hood(MainActivity.this);
                App.hood.setOnBroadcastReceivedListener(onBroadcastReceivedListener);
                timer.postDelayed(timedRefresh, delay);
            }
        }

        // Analytics
        Analytics analytics = new Analytics(this);
        analytics.track();

        // Log locale.
        Log.i("DEV", "locale: " + getResources().getConfiguration().locale.getDisplayName());
        Log.i("DEV", "locale: " + getResources().getConfiguration().locale.getCountry());
    }

    /**
     * Registers the listener again and invokes it directly with an empty broadcast, so icons are
     * redrawn from current hood state at once, e.g. after returning from MenuActivity, instead of
     * waiting for the next broadcast.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (App.hood != null) {
            App.hood.setOnBroadcastReceivedListener(onBroadcastReceivedListener);
            App.hood.onBroadcastReceivedListener.onBroadcastReceived("");
        }

        // runOnUiThread runs the redraw immediately on the main thread, so these lines clear the
        // texts after it, overriding the address a paired redraw just wrote.
        txtDeviceAddress.setText("");
        txtBroadcast.setText("");
        // Applies the black or white theme from hood.color; with no hood the black theme is used.
        toggleColor();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops the refresh loop so it no longer posts work against this destroyed activity's views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.removeCallbacks(timedRefresh);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        App.log();
    }

    /**
     * A grant starts the refresh loop, whose first tick 650 ms later creates the hood. A denial
     * only shows an explanatory dialog, leaving App.hood null so every control shows the
     * not-connected toast and the bluetooth icon does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @Nullable String[] permissions, @Nullable int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION:
                // A null or empty result array is ignored, leaving both the hood and the refresh
                // loop unstarted.
                if (grantResults != null && grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        App.log("Coarse location permission granted");
                        timer.postDelayed(timedRefresh, delay);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.main_limited_functionality));
                        builder.setMessage(getString(R.string.main_remark_find_hood));
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });
                        builder.show();
                    }
                }
                break;
        }
    }

    // Broadcast receiver for event handling.
    public Hood.OnBroadcastReceivedListener onBroadcastReceivedListener = new Hood.OnBroadcastReceivedListener() {
        // runOnUiThread moves the view work to the main thread from whatever thread calls this,
        // and runs it at once when already there, as in onResume. App.hood is read without a null
        // check, so this must only run while the hood exists.
        @Override
        public void onBroadcastReceived(final String broadcast) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (App.hood.isPaired()) {
                        MainActivity.this.imgBluetooth.setImageAlpha(MainActivity.this.alpha_on);
                        MainActivity.this.imgPower.setImageAlpha(MainActivity.this.alpha_on);
                        // Exactly one of levels 1 to 3 lights for stufe 1 to 3 and none for stufe
                        // 0; level 4's alpha stays with timedRefresh.
                        MainActivity.this.imgLuft1.setImageAlpha(App.hood.stufe == 1 ? MainActivity.this.alpha_on : MainActivity.this.alpha_off);
                        MainActivity.this.imgLuft2.setImageAlpha(App.hood.stufe == 2 ? MainActivity.this.alpha_on : MainActivity.this.alpha_off);
                        MainActivity.this.imgLuft3.setImageAlpha(App.hood.stufe == 3 ? MainActivity.this.alpha_on : MainActivity.this.alpha_off);
                        MainActivity.this.imgKochfeld.setImageAlpha(App.hood.hasActiveIllumination ? MainActivity.this.alpha_on : MainActivity.this.alpha_off);
                        MainActivity.this.imgEffekt.setImageAlpha(App.hood.hasActiveEffect ? MainActivity.this.alpha_on : MainActivity.this.alpha_off);
                        MainActivity.this.imgRGB.setImageAlpha(App.hood.hasActiveRGB ? MainActivity.this.alpha_on : MainActivity.this.alpha_off);
                        MainActivity.this.imgDeckenbeleuchtung.setImageAlpha(App.hood.hasActiveCeilingLight ? MainActivity.this.alpha_on : MainActivity.this.alpha_off);
                        MainActivity.this.imgAbluft.setImageAlpha(App.hood.hasActiveCirculation ? MainActivity.this.alpha_on : MainActivity.this.alpha_off);
                        MainActivity.this.imgLiftUp.setImageAlpha(App.hood.hasActiveLiftUp ? MainActivity.this.alpha_on : MainActivity.this.alpha_off);
                        MainActivity.this.imgLiftDown.setImageAlpha(App.hood.hasActiveLiftDown ? MainActivity.this.alpha_on : MainActivity.this.alpha_off);

                        // Level 4 is visible on every peripheral except 00, and on 00 only with
                        // hasIntensive; before a peripheral is known it is shown.
                        if (App.hood.peripheral != null) {
                            if (App.hood.peripheral.number.equals("00")) {
                                MainActivity.this.imgLuft4.setVisibility(App.hood.hasIntensive ? View.VISIBLE : View.INVISIBLE);
                            } else {
                                MainActivity.this.imgLuft4.setVisibility(View.VISIBLE);
                            }
                        } else {
                            MainActivity.this.imgLuft4.setVisibility(View.VISIBLE);
                        }

                        MainActivity.this.imgEffekt.setVisibility(App.hood.hasEffectLight ? View.VISIBLE : View.INVISIBLE);
                        MainActivity.this.imgAbluft.setVisibility(App.hood.hasCirculation ? View.VISIBLE : View.INVISIBLE);
                        MainActivity.this.imgRGB.setVisibility(App.hood.hasRGB ? View.VISIBLE : View.INVISIBLE);

                        // The ceiling light is shown on peripheral 01 when supported and always
                        // hidden on 00; for any other number, or before a peripheral is known, it
                        // keeps its current visibility.
                        if (App.hood.peripheral != null) {
                            if (App.hood.peripheral.number.equals("01")) {
                                MainActivity.this.imgDeckenbeleuchtung.setVisibility(App.hood.hasCeilingLight ? View.VISIBLE : View.INVISIBLE);
                            } else if (App.hood.peripheral.number.equals("00")) {
                                MainActivity.this.imgDeckenbeleuchtung.setVisibility(View.INVISIBLE);
                            }
                        }

                        MainActivity.this.imgLiftUp.setVisibility(App.hood.hasLift ? View.VISIBLE : View.INVISIBLE);
                        MainActivity.this.imgLiftDown.setVisibility(App.hood.hasLift ? View.VISIBLE : View.INVISIBLE);

                        // The alert is shown only while fatFilterSaturationShown() returns false,
                        // and is then recorded with "1"; a broadcast without saturation records
                        // "0".
                        if (App.hood.hasFatFilterSaturation) {
                            if (!App.hood.fatFilterSaturationShown()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(R.string.main_alert_title);
                                builder.setMessage(R.string.main_alert_fat);
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                });
                                builder.show();
                                App.hood.setDialogShown(getString(R.string.main_filter_fat), "1");
                            }
                        } else {
                            App.hood.setDialogShown(getString(R.string.main_filter_fat), "0");
                        }

                        // Same show-and-record handling as the fat filter, for the coal filter
                        // under its own key.
                        if (App.hood.hasCoalFilterSaturation) {
                            if (!App.hood.coalFilterSaturationShown()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle(R.string.main_alert_title);
                                builder.setMessage(R.string.main_alert_coal);
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                    }
                                });
                                builder.show();
                                App.hood.setDialogShown(getString(R.string.main_filter_coal), "1");
                            }
                        } else {
                            App.hood.setDialogShown(getString(R.string.main_filter_coal), "0");
                        }

                        MainActivity.this.txtDeviceAddress.setText(App.hood.deviceAddress);
                        MainActivity.this.txtBroadcast.setText(broadcast);
                    } else {
                        // Unpaired: texts are cleared and every icon is dimmed, including trailing
                        // and level 4, which the paired branch leaves alone; visibilities stay as
                        // last set.
                        MainActivity.this.txtBroadcast.setText("");
                        MainActivity.this.txtDeviceAddress.setText("");
                        MainActivity.this.imgPower.setImageAlpha(MainActivity.this.alpha_off);
                        MainActivity.this.imgBluetooth.setImageAlpha(MainActivity.this.alpha_off);
                        MainActivity.this.imgLuft1.setImageAlpha(MainActivity.this.alpha_off);
                        MainActivity.this.imgLuft2.setImageAlpha(MainActivity.this.alpha_off);
                        MainActivity.this.imgLuft3.setImageAlpha(MainActivity.this.alpha_off);
                        MainActivity.this.imgLuft4.setImageAlpha(MainActivity.this.alpha_off);
                        MainActivity.this.imgKochfeld.setImageAlpha(MainActivity.this.alpha_off);
                        MainActivity.this.imgEffekt.setImageAlpha(MainActivity.this.alpha_off);
                        MainActivity.this.imgRGB.setImageAlpha(MainActivity.this.alpha_off);
                        MainActivity.this.imgDeckenbeleuchtung.setImageAlpha(MainActivity.this.alpha_off);
                        MainActivity.this.imgAbluft.setImageAlpha(MainActivity.this.alpha_off);
                        MainActivity.this.imgNachlauf.setImageAlpha(MainActivity.this.alpha_off);
                        MainActivity.this.imgLiftUp.setImageAlpha(MainActivity.this.alpha_off);
                        MainActivity.this.imgLiftDown.setImageAlpha(MainActivity.this.alpha_off);
                    }
                }
            });

        }
    };

    /* Helpers */

    private void toggleImageAlpha(ImageView view) {
        // Compares with alpha_on, so any alpha other than 255, not only 85, flips to on.
        view.setImageAlpha(view.getImageAlpha() == MainActivity.this.alpha_on ? alpha_off : alpha_on);
    }

    /**
     * Re-skins background, logo, every icon and the text colors for hood.color 0 (black, also used
     * with no hood) or 1 (white); any other value leaves the theme unchanged. Only the bluetooth
     * icon's alpha is set here, on while paired; all other alphas are kept.
     */
    private void toggleColor() {

        // Default black.
        if (App.hood == null || App.hood.color == 0) {
            App.log("black");
            background.setBackgroundColor(getColor(R.color.black));
            imgLogo.setImageResource(R.drawable.logo_black);
            if (App.hood == null || !App.hood.isPaired()) {
                imgBluetooth.setImageResource(R.drawable.icon_black_bluetooth);
                imgBluetooth.setImageAlpha(alpha_off);
            } else {
                imgBluetooth.setImageResource(R.drawable.icon_black_bluetooth);
                imgBluetooth.setImageAlpha(alpha_on);
            }
            imgPower.setImageResource(R.drawable.icon_black_power);
            imgLuft1.setImageResource(R.drawable.icon_black_luft1);
            imgLuft2.setImageResource(R.drawable.icon_black_luft2);
            imgLuft3.setImageResource(R.drawable.icon_black_luft3);
            imgLuft4.setImageResource(R.drawable.icon_black_luft4);
            imgKochfeld.setImageResource(R.drawable.icon_black_kochfeld);
            imgEffekt.setImageResource(R.drawable.icon_black_effekt);
            imgRGB.setImageResource(R.drawable.icon_black_rgb);
            imgDeckenbeleuchtung.setImageResource(R.drawable.icon_black_deckenbeleuchtung);
            imgNachlauf.setImageResource(R.drawable.icon_black_nachlauf);
            imgAbluft.setImageResource(R.drawable.icon_black_umluft);
            imgLiftDown.setImageResource(R.drawable.icon_black_lift_down);
            imgLiftUp.setImageResource(R.drawable.icon_black_lift_up);
            txtMenu.setTextColor(getColor(R.color.white));
            txtBroadcast.setTextColor(getColor(R.color.white));
            txtDeviceAddress.setTextColor(getColor(R.color.white));
        } else if (App.hood.color == 1) {
            App.log("white");
            background.setBackgroundColor(getColor(R.color.white));
            imgLogo.setImageResource(R.drawable.logo_white);
            if (!App.hood.isPaired()) {
                imgBluetooth.setImageResource(R.drawable.icon_white_bluetooth);
                imgBluetooth.setImageAlpha(alpha_off);
            } else {
                imgBluetooth.setImageResource(R.drawable.icon_white_bluetooth);
                imgBluetooth.setImageAlpha(alpha_on);
            }
            imgPower.setImageResource(R.drawable.icon_white_power);
            imgLuft1.setImageResource(R.drawable.icon_white_luft1);
            imgLuft2.setImageResource(R.drawable.icon_white_luft2);
            imgLuft3.setImageResource(R.drawable.icon_white_luft3);
            imgLuft4.setImageResource(R.drawable.icon_white_luft4);
            imgKochfeld.setImageResource(R.drawable.icon_white_kochfeld);
            imgEffekt.setImageResource(R.drawable.icon_white_effekt);
            imgRGB.setImageResource(R.drawable.icon_white_rgb);
            imgDeckenbeleuchtung.setImageResource(R.drawable.icon_white_deckenbeleuchtung);
            imgNachlauf.setImageResource(R.drawable.icon_white_nachlauf);
            imgAbluft.setImageResource(R.drawable.icon_white_umluft);
            imgLiftDown.setImageResource(R.drawable.icon_white_lift_down);
            imgLiftUp.setImageResource(R.drawable.icon_white_lift_up);
            txtMenu.setTextColor(getColor(R.color.black));
            txtBroadcast.setTextColor(getColor(R.color.black));
            txtDeviceAddress.setTextColor(getColor(R.color.black));
        }
    }

}
