/*
 * Shows a text message whose text view runs a move animation loaded from resources. Only the
 * two-argument constructor, the one used when inflating from XML, inflates the layout and loads
 * the animation. The three methods below depend on what it sets up.
 */
package com.brivivik.whs.views.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class TextViewEASMessage extends LinearLayout {

    private Animation _easTextAnimation;
    private TextView _textViewText;

    public TextViewEASMessage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TextViewEASMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.eas_msg_text_layout, this);
        _textViewText = (TextView)findViewById(R.id.textViewText);
        _easTextAnimation = AnimationUtils.loadAnimation(BaseApplication.getAppContext(), R.anim.eas_move_text);
    }

    public TextViewEASMessage(Context context) {
        super(context);
    }

    public void showMessage(String msg) {
        _textViewText.setText(msg);
        this.setVisibility(View.VISIBLE);
        // The animation runs on the text view alone; hideMessage stops it by clearing it.
        _textViewText.startAnimation(_easTextAnimation);
        this.setVisibility(View.VISIBLE);
    }

    public void hideMessage() {
        this.setVisibility(View.GONE);
        _textViewText.clearAnimation();
        _textViewText.setText("");
    }

    public void updateTextMessage(String text) {

        // Changes the text without restarting the animation.
        _textViewText.setText(text);
    }
}
