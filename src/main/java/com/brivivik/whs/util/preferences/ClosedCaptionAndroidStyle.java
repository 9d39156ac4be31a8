/*
 * Exposes the system captioning settings through IClosedCaptionStyle by asking CaptioningManager
 * on every call, so each getter reflects the user's current choice instead of a cached copy.
 * Colors arrive as packed ARGB ints from the user CaptionStyle, and each opacity getter turns that
 * color's alpha byte into a fraction rounded to two decimals.
 */
package com.brivivik.whs.util.preferences;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.CaptioningManager;

import com.brivivik.whs.app.BaseApplication;

/**
 * Class that handles the closed caption related attributes for Android 4.4.x (KitKat) and newer devices,
 * reading them from the system CaptioningManager.
 * Have in mind the subclass of IClosedCaptionStyle if you overwrite a method, and follow the same manners
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class ClosedCaptionAndroidStyle implements IClosedCaptionStyle {

    /**
     * Fixed at zero rather than read from the system, which makes getBackgroundOpacity return 0;
     * the system caption background is reported as the highlight color instead.
     */
    @Override
    public int getBackgroundColor() { return 0x00; }

    @Override
    public float getBackgroundOpacity() {
        int backgroundColor = getBackgroundColor();
        // Shifting the ARGB int right by 24 and masking with 0xff isolates alpha, e.g. 0x80FFFFFF
        // gives 128.
        int a = (backgroundColor >> 24) & 0xff;
        // A zero alpha returns 0 directly; otherwise 128 becomes 128/255 = 0.502, times 100 rounds
        // to 50, divided by 100 gives 0.5.
        return a == 0 ? a : Math.round(((float)a/255)*100)/100f;
    }

    @Override
    public int getTextColor() {
        CaptioningManager cm = getCurrentStateCC();
        CaptioningManager.CaptionStyle style = cm.getUserStyle();
        Log.i("CC", "text color: "+style.foregroundColor);
        return style.foregroundColor;
    }

    @Override
    public float getTextOpacity() {
        int textColor = getTextColor();
        int a = (textColor >> 24) & 0xff;
        Log.i("CC", "text opacity: "+a);
        return a == 0 ? a : Math.round(((float)a/255)*100)/100f;
    }

    @Override
    public float getTextSize() {
        // This is the system font scale multiplier, not a pixel or point size.
        CaptioningManager cm = getCurrentStateCC();
        float fontScaleSelected = cm.getFontScale();
        return fontScaleSelected;
    }

    @Override
    public String getFontFamily() {
        CaptioningManager cm = getCurrentStateCC();
        CaptioningManager.CaptionStyle style = cm.getUserStyle();
        Typeface typeFaceSelected = style.getTypeface();
        String result;
        if (typeFaceSelected != null)
        {
            // Only the platform's standard typeface constants are matched; any other non-null
            // typeface maps to the condensed label, and a null one to the normal label.
            if (typeFaceSelected.equals(Typeface.DEFAULT))
                result=ClosedCaptionFontStyle.NORMAL.getLabel();
            else if (typeFaceSelected.equals(Typeface.MONOSPACE))
                result=ClosedCaptionFontStyle.MONOSPACE.getLabel();
            else if (typeFaceSelected.equals(Typeface.SANS_SERIF))
                result=ClosedCaptionFontStyle.SANS_SERIF.getLabel();
            else if (typeFaceSelected.equals(Typeface.SERIF))
                result=ClosedCaptionFontStyle.SERIF.getLabel();
            else
                result=ClosedCaptionFontStyle.SANS_SERIF_CONDENSED.getLabel();
        } else
            result=ClosedCaptionFontStyle.NORMAL.getLabel();
        return result;
    }

    @Override
    public int getEdgeType() {
        CaptioningManager cm = getCurrentStateCC();
        CaptioningManager.CaptionStyle style = cm.getUserStyle();
        return style.edgeType;
    }

    @Override
    public int getEdgeColor() {
        CaptioningManager cm = getCurrentStateCC();
        CaptioningManager.CaptionStyle style = cm.getUserStyle();
        return style.edgeColor;
    }

    @Override
    public int getTextHighlightColor() {
        CaptioningManager cm = getCurrentStateCC();
        CaptioningManager.CaptionStyle style = cm.getUserStyle();
        // The system caption background color, the box drawn behind the text, is treated here as
        // the text highlight.
        return style.backgroundColor;
    }

    @Override
    public float getTextHighlightOpacity() {
        int a = (getTextHighlightColor() >> 24) & 0xff;
        return a == 0 ? a : Math.round(((float)a/255)*100)/100f;
    }

    /**
     * Looked up from the application context on each call, so changes to system captioning
     * settings show up on the next getter call.
     */
    private CaptioningManager getCurrentStateCC(){
        return (CaptioningManager) BaseApplication.getAppContext().getSystemService(Context.CAPTIONING_SERVICE);
    }
}
