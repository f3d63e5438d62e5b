/*
 * Full-screen list of entries supplied by SymbolsAdapter, with Back and Close buttons. onCreate
 * binds the adapter to the list view and then calls reload on it.
 */
package com.drarorio.wescoremote.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.drarorio.wescoremote.R;
import com.drarorio.wescoremote.adapter.SymbolsAdapter;

public class SymbolsActivity extends AppCompatActivity {

    private SymbolsAdapter symbolsAdapter;

    private Button btnBack;
    private Button btnClose;

    /**
     * Back leaves with the default cancelled result. Close finishes with RESULT_OK, so a caller
     * that started this screen for a result can tell the two apart.
     */
    private OnClickListener onClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if(view == btnBack) {
                onBackPressed();
            } else if(view == btnClose) {
                setResult(RESULT_OK);
                finish();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_symbols);

        btnBack = (Button) findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(onClickListener);

        btnClose = (Button) findViewById(R.id.buttonClose);
        btnClose.setOnClickListener(onClickListener);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The adapter receives this activity and an inflater built from it.
        symbolsAdapter = new SymbolsAdapter(this, inflater);

        ListView listView = (ListView) findViewById(R.id.listSymbols);
        listView.setAdapter(symbolsAdapter);

        // Runs after setAdapter, once the list view is attached to the adapter.
        symbolsAdapter.reload();
    }
}
