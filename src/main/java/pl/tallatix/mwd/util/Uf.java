/*
 * Offers short helpers that find typed child views, plus a lazily filled cache of typefaces loaded
 * from the app's assets. The view helpers return null instead of throwing. Each font is read from
 * its asset file on the first call and the same Typeface is reused afterwards, so later calls
 * ignore the context passed in.
 */
package pl.tallatix.mwd.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

public class Uf {

    /**
     * TypeFace
     */
    private static Typeface breeFont;
    private static Typeface breeItalicFont;

    /**
     * Each of these fields stays null until its getter first runs, and then keeps the loaded
     * Typeface for the rest of the process.
     */
    private static Typeface openSansBoldFont;
    private static Typeface openSansExtraboldFont;
    private static Typeface openSansItalicFont;
    private static Typeface openSansRegularFont;


    /**
     * Returns null when v is null, when nothing has this id, or when the found view is not a
     * TextView, because the resulting exception from the cast is caught. Callers must check for
     * null.
     */
    public static TextView gTV(View v, int id) {
        try {
            return (TextView) v.findViewById(id);
        } catch (Exception e) {
            return null;
        }
    }

    public static Button gB(View v, int id) {
        try {
            return (Button) v.findViewById(id);
        } catch (Exception e) {
            return null;
        }
    }

    public static ProgressBar gPB(View v, int id) {
        try {
            return (ProgressBar) v.findViewById(id);
        } catch (Exception e) {
            return null;
        }
    }

    public static SeekBar gSB(View v, int id) {
        try {
            return (SeekBar) v.findViewById(id);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * There is no cast here, so the catch only handles a null v. An id that is not found also
     * yields null, straight from findViewById.
     */
    public static View gV(View v, int id) {
        try {
            return v.findViewById(id);
        } catch (Exception e) {
            return null;
        }
    }

    public static Typeface getBreeFont(Context context) {
        if (breeFont == null) {
            breeFont = Typeface.createFromAsset(context.getAssets(), "BreeSerif_Reg.otf");
        }
        return breeFont;
    }


    public static Typeface getOpenSansRegularFont(Context context) {
        if (openSansRegularFont == null) {
            openSansRegularFont = Typeface.createFromAsset(context.getAssets(), "OpenSans-Regular.ttf");
        }
        return openSansRegularFont;
    }

    /**
     * Alias for getOpenSansBoldFont that shares its cached instance.
     */
    public static Typeface getBoldFont(Context context) {
        return getOpenSansBoldFont(context);
    }


    public static Typeface getOpenSansBoldFont(Context context) {
        if (openSansBoldFont == null) {
            openSansBoldFont = Typeface.createFromAsset(context.getAssets(), "OpenSans-Bold.ttf");
        }
        return openSansBoldFont;
    }

    public static Typeface getOpenSansExtraBoldFont(Context context) {
        if (openSansExtraboldFont == null) {
            openSansExtraboldFont = Typeface.createFromAsset(context.getAssets(), "OpenSans-ExtraBold.ttf");
        }
        return openSansExtraboldFont;
    }

    public static Typeface getOpenSansItalicFont(Context context) {
        if (openSansItalicFont == null) {
            openSansItalicFont = Typeface.createFromAsset(context.getAssets(), "OpenSans-Italic.ttf");
        }
        return openSansItalicFont;
    }

    public static Typeface getBreeItalicFont(Context context) {
        if (breeItalicFont == null) {
            breeItalicFont = Typeface.createFromAsset(context.getAssets(), "Bitter-Italic.ttf");
        }
        return breeItalicFont;
    }

    /**
     * Alias for getOpenSansRegularFont, so the basic font and the regular font are the same
     * Typeface object.
     */
    public static Typeface getBasicFont(Context context) {
        return getOpenSansRegularFont(context);
    }
}
