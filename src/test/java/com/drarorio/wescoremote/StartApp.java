/*
 * Starts the main screen with HoodDevice.start(true) and dumps it for inspection. Native graphics
 * mode is what lets the draw below produce real pixels rather than an empty bitmap.
 */
package com.drarorio.wescoremote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.drarorio.wescoremote.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone does (Bluetooth LE on, coarse location granted), prints each control
 * of the main screen and writes it to target/main-screen.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = HoodDevice.start(true).get();
        View root = activity.getWindow().getDecorView();
        print(root);
        // Measure and layout must come before draw, or the views have no size and nothing is
        // painted. EXACTLY fixes the root at the bitmap's 1080 by 1920.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory is missing.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen written to target/main-screen.png");
    }

    /**
     * Walks the tree depth-first, skipping views without an id but still visiting their children.
     * Both INVISIBLE and GONE print as hidden. getResourceEntryName throws for an id that is not a
     * resource.
     */
    private static void print(View view) {
        if (view.getId() != View.NO_ID) {
            String alpha = view instanceof android.widget.ImageView
                    ? " alpha " + ((android.widget.ImageView) view).getImageAlpha() : "";
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": "
                    + (view.getVisibility() == View.VISIBLE ? "visible" : "hidden") + alpha);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
