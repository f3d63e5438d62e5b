/*
 * Shows the static imprint layout with back and close buttons and no other logic. Back returns to
 * the previous screen, while close finishes with RESULT_OK, so MenuActivity, which opens this
 * screen for a result, finishes too.
 */
package com.drarorio.wescoremote.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.drarorio.wescoremote.R;

public class ImprintActivity extends AppCompatActivity {

    private Button btnBack;
    private Button btnClose;

    /**
     * run on activity start
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        setContentView(R.layout.activity_imprint);

        this.btnBack = (Button) findViewById(R.id.buttonBack);
        this.btnBack.setOnClickListener(this.onClickListener);
        this.btnClose = (Button) findViewById(R.id.buttonClose);
        this.btnClose.setOnClickListener(this.onClickListener);
    }

    /**
     * add Click listener to button
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back leaves the default result, RESULT_CANCELED, so the menu stays open.
            if (v == ImprintActivity.this.btnBack) {
                ImprintActivity.this.onBackPressed();
            } else if (v == ImprintActivity.this.btnClose) {
                ImprintActivity.this.setResult(Activity.RESULT_OK);
                ImprintActivity.this.finish();
            }
        }
    };
}
