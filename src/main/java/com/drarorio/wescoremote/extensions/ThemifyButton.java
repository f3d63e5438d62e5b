/*
 * A button that draws its text in the typeface loaded from the asset path held in the string
 * resource path_to_app_symbol_font. Each of the three constructors first passes its arguments to
 * the matching super constructor. It then loads the font from assets and applies it, so every
 * instance reads the font file anew.
 */
package com.drarorio.wescoremote.extensions;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.drarorio.wescoremote.R;

public class ThemifyButton extends AppCompatButton {

    public ThemifyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.path_to_app_symbol_font));
        setTypeface(tf);
    }

    public ThemifyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.path_to_app_symbol_font));
        setTypeface(tf);
    }

    public ThemifyButton(Context context) {
        super(context, null);
        Typeface tf = Typeface.createFromAsset(context.getAssets(), context.getResources().getString(R.string.path_to_app_symbol_font));
        setTypeface(tf);
    }
}
