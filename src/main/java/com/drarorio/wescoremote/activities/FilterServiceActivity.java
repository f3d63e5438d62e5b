/*
 * Shows the hood's operating hours and offers the filter service actions. Reset and maintenance
 * each send a command string from resources through App.hood.connectAndSend, and the more button
 * opens the filter service web page in an app that handles the link. Back returns to the previous
 * screen, while close returns RESULT_OK so that a menu which started this screen for a result can
 * close too.
 */
package com.drarorio.wescoremote.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.drarorio.wescoremote.R;
import com.drarorio.wescoremote.utils.App;

public class FilterServiceActivity extends AppCompatActivity {

    /**
     * Shows App.hood.operatingHours followed by " h", so 120 becomes "120 h".
     */
    private TextView txtBetriebsstunden;

    private Button btnReset;
    private Button btnBack;
    private Button btnClose;
    private Button btnMaintain;
    private Button btnMore;

    /**
     * make screen fit app
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_filterservice);

        this.btnBack = (Button) findViewById(R.id.buttonBack);
        this.btnBack.setOnClickListener(this.onClickListener);
        this.btnClose = (Button) findViewById(R.id.buttonClose);
        this.btnClose.setOnClickListener(this.onClickListener);

        this.btnReset = (Button) findViewById(R.id.filter_reset);
        this.btnReset.setOnClickListener(this.onClickListener);

        this.btnMaintain = (Button) findViewById(R.id.filter_maintainence);
        this.btnMaintain.setOnClickListener(this.onClickListener);

        this.btnMore = (Button) findViewById(R.id.filter_more);
        this.btnMore.setOnClickListener(this.onClickListener);

        this.txtBetriebsstunden = (TextView) findViewById(R.id.filter_betriebsstunden);
        // Operating hours are read once at creation, so a later change in the hood is not shown
        // until the screen is reopened. Without a hood they show as 0.
        String hours = (App.hood != null ? App.hood.operatingHours : 0) + " h";
        this.txtBetriebsstunden.setText(hours);
    }

    /**
     * add Listener to buttons.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == FilterServiceActivity.this.btnBack) {
                FilterServiceActivity.this.onBackPressed();

            } else if (view == FilterServiceActivity.this.btnClose) {
                // RESULT_OK makes MenuActivity, which starts this screen for a result, finish as
                // well, so the user lands past the menu.
                FilterServiceActivity.this.setResult(Activity.RESULT_OK);
                FilterServiceActivity.this.finish();

            } else if (view == FilterServiceActivity.this.btnReset) {
                String command = FilterServiceActivity.this.getString(R.string.cmd_filter_reset);
                // Without a hood the button does nothing, because the command is sent only when
                // App.hood exists.
                if (App.hood != null) {
                    App.hood.connectAndSend(command);
                }

            } else if (view == FilterServiceActivity.this.btnMaintain) {
                // Takes the same path as reset; only the command resource differs.
                String command = FilterServiceActivity.this.getString(R.string.cmd_filter_maintain);
                if (App.hood != null) {
                    App.hood.connectAndSend(command);
                }

            } else if (view == FilterServiceActivity.this.btnMore) {
                Uri uri = Uri.parse(FilterServiceActivity.this.getString(R.string.url_filterservice));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The page is opened with startActivity and not for a result, so returning from
                // the browser leaves this screen open.
                startActivity(intent);
            }
        }
    };
}
