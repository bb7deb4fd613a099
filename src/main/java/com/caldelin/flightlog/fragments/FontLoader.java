/*
 * Loads two typefaces from bundled font assets once and applies them to text views and buttons
 * through one shared instance. getInstance keeps the context from its first call, and each
 * typeface is created on first use and then reused. When that context is null, the apply methods
 * print an error and change no view.
 */
package com.caldelin.flightlog.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.TextView;

public class FontLoader {

    private Context context;
    private Typeface boldFont = null;
    private Typeface mediumFont = null;

    /**
     * Only the first getInstance call creates this; contexts passed on later calls are ignored.
     */
    private static FontLoader instance;

    protected FontLoader(Context context) {
        this.context = context;
    }

    public static FontLoader getInstance(Context context) {
        if (instance == null) {
            instance = new FontLoader(context);
        }

        return instance;
    }

    public void applyBoldFont(TextView textView){
        // The asset is read only once; later calls reuse the cached typeface.
        if(boldFont == null) {
            if (context != null) {
                boldFont = Typeface.createFromAsset(context.getAssets(), "Lato-Bold.ttf");
            } else {
                System.err.println("Context not set in FontLoader class");
                return;
            }
        }

        textView.setTypeface(boldFont);
    }

    /**
     * Because the font is loaded before the first view is changed, a null context returns before
     * any of the given views is touched.
     */
    public void applyMediumFont(TextView... textView){
        for (TextView tv : textView) {
            if(mediumFont == null) {
                if (context != null) {
                    mediumFont = Typeface.createFromAsset(context.getAssets(), "Lato-Medium.ttf");
                } else {
                    System.err.println("Context not set in FontLoader class");
                    return;
                }
            }

            tv.setTypeface(mediumFont);
        }
    }

    /**
     * A call with a single Button, as in CustomFieldsFragment, resolves to the TextView overload
     * above, because Java matches non-varargs methods first.
     */
    public void applyBoldFont(Button... button) {
        for (Button tb : button) {

            if (boldFont == null) {
                if (context != null) {
                    boldFont = Typeface.createFromAsset(context.getAssets(), "Lato-Bold.ttf");
                } else {
                    System.err.println("Context not set in FontLoader class");
                    return;
                }
            }

            tb.setTypeface(boldFont);
        }
    }

}
