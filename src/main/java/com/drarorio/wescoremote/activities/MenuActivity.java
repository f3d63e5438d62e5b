/*
 * Main menu that opens each app screen or web link from a list of text entries. The symbols,
 * settings, connection, imprint and filter service entries start an activity for a result with
 * request code 1. The service, repair, register and manual entries open a URL from resources with
 * ACTION_VIEW. When a child returns RESULT_OK, as ConnectionActivity, FilterServiceActivity and
 * ImprintActivity do from their close button, onActivityResult finishes this menu too, so one tap
 * on close leaves both screens. The menu's own close button acts like the system back key.
 */
package com.drarorio.wescoremote.activities;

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

public class MenuActivity extends AppCompatActivity {

    /**
     * One field per menu entry; onMenuClicked compares the clicked view with these to pick the
     * action.
     */
    private TextView txtSymbols;
    private TextView txtSettings;
    private TextView txtConnection;
    private TextView txtService;
    private TextView txtFilterService;
    private TextView txtRepair;
    private TextView txtRegister;
    private TextView txtImprint;
    private TextView txtManual;
    private Button btnClose;

    /**
     * make screen fit app and attach the click listeners to the menu entries
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_menu);

        this.btnClose = (Button) findViewById(R.id.buttonClose);
        this.btnClose.setOnClickListener(this.onBackButtonClickListener);
        this.txtSymbols = (TextView) findViewById(R.id.menuListItemSymbols);
        this.txtSymbols.setOnClickListener(this.onMenuClicked);
        this.txtSettings = (TextView) findViewById(R.id.menuListItemConfig);
        this.txtSettings.setOnClickListener(this.onMenuClicked);
        this.txtConnection = (TextView) findViewById(R.id.menuListItemConnect);
        this.txtConnection.setOnClickListener(this.onMenuClicked);
        this.txtImprint = (TextView) findViewById(R.id.menuListItemImprint);
        this.txtImprint.setOnClickListener(this.onMenuClicked);
        this.txtService = (TextView) findViewById(R.id.menuListItemService);
        this.txtService.setOnClickListener(this.onMenuClicked);
        this.txtFilterService = (TextView) findViewById(R.id.menuListItemFilter);
        this.txtFilterService.setOnClickListener(this.onMenuClicked);
        this.txtRepair = (TextView) findViewById(R.id.menuListItemRepair);
        this.txtRepair.setOnClickListener(this.onMenuClicked);
        this.txtRegister = (TextView) findViewById(R.id.menuListItemRegister);
        this.txtRegister.setOnClickListener(this.onMenuClicked);
        this.txtManual = (TextView) findViewById(R.id.menuListItemManual);
        this.txtManual.setOnClickListener(this.onMenuClicked);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is checked and the request code is ignored; RESULT_CANCELED, for
        // example after a child's back button, leaves the menu open.
        switch (resultCode) {
            case RESULT_OK: {
                this.finish();
                break;
            }
        }
    }

    private View.OnClickListener onBackButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            App.log();
            MenuActivity.this.onBackPressed();
        }
    };

    private View.OnClickListener onMenuClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            App.log();

            // Entries are told apart by comparing the clicked view with the stored views, and a
            // view that matches none does nothing.
            if (view == MenuActivity.this.txtSymbols) {
                Intent intent = new Intent(MenuActivity.this, SymbolsActivity.class);
                // Started for a result so that a RESULT_OK from the child can close this menu as
                // well.
                startActivityForResult(intent, 1);

            } else if (view == MenuActivity.this.txtSettings) {
                Intent intent = new Intent(MenuActivity.this, SettingsActivity.class);
                startActivityForResult(intent, 1);

            } else if (view == MenuActivity.this.txtConnection) {
                Intent intent = new Intent(MenuActivity.this, ConnectionActivity.class);
                startActivityForResult(intent, 1);

            } else if (view == MenuActivity.this.txtImprint) {
                Intent intent = new Intent(MenuActivity.this, ImprintActivity.class);
                startActivityForResult(intent, 1);

            } else if (view == MenuActivity.this.txtService) {
                // Service and repair both open the url_repair link.
                Uri uri = Uri.parse(MenuActivity.this.getString(R.string.url_repair));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Web links are started without a result, so the menu stays open behind the
                // browser.
                startActivity(intent);

            } else if (view == MenuActivity.this.txtFilterService) {
                Intent intent = new Intent(MenuActivity.this, FilterServiceActivity.class);
                startActivityForResult(intent, 1);

            } else if (view == MenuActivity.this.txtRepair) {
                Uri uri = Uri.parse(MenuActivity.this.getString(R.string.url_repair));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            } else if (view == MenuActivity.this.txtRegister) {
                Uri uri = Uri.parse(MenuActivity.this.getString(R.string.url_register));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            } else if (view == MenuActivity.this.txtManual) {
                Uri uri = Uri.parse(MenuActivity.this.getString(R.string.url_manual));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        }
    };
}
