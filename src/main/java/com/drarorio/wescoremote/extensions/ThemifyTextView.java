/*
 * A TextView that replaces its typeface with the font loaded from the asset path in the string
 * resource path_to_app_symbol_font. All three constructors call the matching TextView constructor
 * first, so styles and attributes apply. Each then loads the font and sets it, overriding any
 * typeface those attributes chose.
 */
package com.drarorio.wescoremote.extensions;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.drarorio.wescoremote.R;

public class ThemifyTextView extends TextView {

    public ThemifyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.path_to_app_symbol_font));
        setTypeface(tf);
    }

    public ThemifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.path_to_app_symbol_font));
        setTypeface(tf);
    }

    public ThemifyTextView(Context context) {
        super(context);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.path_to_app_symbol_font));
        setTypeface(tf);
    }
}
