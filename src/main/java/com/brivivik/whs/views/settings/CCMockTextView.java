/*
 * Draws its text twice on each frame: first as an outline in a separately set stroke color, then
 * filled in the view's own text colors. During its first two draws it also resizes an attached
 * LinearLayout to the text view's size plus fixed padding. The layout comes from setMyBox and the
 * outline color from setStrokeStyleColor.
 */
package com.brivivik.whs.views.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivivik.whs.app.MoxiDefaults;

public class CCMockTextView extends TextView {

    /* Constants */
    private static final String TAG = CCMockTextView.class.getSimpleName();
    
    /**
     * Pixels added to this view's width to get the box width; for example, a 200 px wide text
     * gives a 235 px box.
     */
    private final int INCREMENT_WIDTH = 35;
    
    /**
     * Height padding for phones; the tablet value is used whenever isPhone() returns false.
     */
    private final int INCREMENT_HEIGHT_PHONE = 30;
    private final int INCREMENT_HEIGHT_TABLET = 20;
    
    //This quantity is in pixel units
    private final int WIDTH_OUTLINE_STYLE = 5;
    
    /* Data Members */
    private int _strokeColorStyle;
    private LinearLayout _myBox;
    /**
     * Counts updateBox calls; onDraw stops calling it once this reaches 2.
     */
    private int _timeDrawing = 0;

	public CCMockTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    //We store the actual color
	    ColorStateList actualStyle = getTextColors();
	    TextPaint paint = getPaint();
	    
	    // Outline pass: the shared paint is switched to a round-joined stroke, and the text color
	    // is swapped for the stroke color. The real colors were saved above so the fill pass can
	    // restore them.
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeJoin(Paint.Join.ROUND);
	    paint.setStrokeMiter(10);
	    setTextColor(_strokeColorStyle);
	    paint.setStrokeWidth(WIDTH_OUTLINE_STYLE);
	    // While _strokeColorStyle is still 0, the outline is invisible, because 0 is an ARGB color
	    // with zero alpha.
	    super.onDraw(canvas);
	    
	    paint.setStyle(Paint.Style.FILL);
	    setTextColor(actualStyle);
	    super.onDraw(canvas);
	    
	    // Resizing stops after two draws because setLayoutParams requests a new layout, which
	    // would otherwise repeat on every frame.
	    if (_timeDrawing < 2) {
	        updateBox();
	    }
	}
	
	public void setMyBox(LinearLayout box){
        _myBox = box;
	}
	
	private void updateBox() {
	    _timeDrawing++;
	    Log.d(TAG, "updateBox()");
        if (_myBox != null) {
            int height = this.getHeight();
            int incrementHeight = INCREMENT_HEIGHT_PHONE;
            if (!MoxiDefaults.defaults().isPhone()) {
                incrementHeight = INCREMENT_HEIGHT_TABLET;
            }
            
            // The box's parent must be a RelativeLayout, or this cast throws ClassCastException.
            android.widget.RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) _myBox.getLayoutParams();
            // Example on a phone: a 40 px tall text gives a 70 px tall box.
            param.height = height + incrementHeight;
            param.width = this.getWidth() + INCREMENT_WIDTH;
            _myBox.setLayoutParams(param);
        }
	}
	
	public void setStrokeStyleColor(int color) {
	    _strokeColorStyle = color;
	}

}
