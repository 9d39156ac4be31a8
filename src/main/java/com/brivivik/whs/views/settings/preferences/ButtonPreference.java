/*
 * A preference row with a text "button" widget and hand-made pressed feedback. XML attributes
 * supply the widget text, gravity, focused background and title color. onBindView applies them and
 * attaches a touch listener when a click listener exists. The touch listener swaps colors and
 * background on press, restores them otherwise, and on release calls the listener and then
 * performClick. The setter methods only store values, and those values take effect on the next
 * bind or touch.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.views.utils.settings.HelperMoxiPreferences;

public class ButtonPreference extends Preference {

    private TextView _titleView;
    private TextView _widgetButton;

    private String _widgetText;
    /**
     * The sentinels mean "unset": a gravity of -1 keeps the layout's gravity, and 0 for the
     * focused background or the text color means no override.
     */
    private int _widgetGravity = -1;
    private int _drawableBgFocused = 0;
    private int _textColor = 0;
    private Context _context;
    /**
     * Read by CustomTouchListener on every touch. It controls the visual feedback and whether the
     * click listener runs.
     */
    boolean _isWidgetEnabled;

    View.OnClickListener _listener;

    /**
     * Only the attribute constructor enables the widget.
     */
    public ButtonPreference(Context context) {
        super(context);
        _context = context;

    }

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;

        _isWidgetEnabled = true;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.button_preference);
        _widgetText = typedArray.getString(R.styleable.button_preference_widgetText);
        _widgetGravity = typedArray.getInt(R.styleable.button_preference_widgetTextGravity, -1);
        _drawableBgFocused = typedArray.getResourceId(R.styleable.button_preference_drawableBackgroundFocused, 0);
        _textColor = typedArray.getColor(R.styleable.button_preference_titleTextColor, 0);
        typedArray.recycle();
    }


    @Override
    protected View onCreateView(ViewGroup parent) {
        // Supplies a default widget layout only when XML did not set one. This must happen before
        // super.onCreateView, which inflates the widget layout.
        if (getWidgetLayoutResource() == 0) {
            setWidgetLayoutResource(R.layout.preference_button);
        }

        return super.onCreateView(parent);
    }


    @Override
    protected void onBindView(View view) {

        super.onBindView(view);

        HelperMoxiPreferences.updateCustomLayoutWithCorrectBrandColor(view);


        _titleView = (TextView) view.findViewById(android.R.id.title);

        if(_textColor != 0)
            _titleView.setTextColor(_textColor);

        _widgetButton = (TextView)view.findViewById(R.id.widget_button);

        if (_widgetButton != null) {
            _widgetButton.setTextColor(BaseApplication.getBrandColor());
            if(_widgetText != null)
                _widgetButton.setText(_widgetText);
            if (_widgetGravity != -1)
                _widgetButton.setGravity(_widgetGravity);

            // Attached only if a listener exists when the row binds and the layout has
            // widget_button. A listener set after binding is not used until the row binds again.
            if(_listener != null)
                view.setOnTouchListener(new CustomTouchListener());

        }

        // Makes the summary medium-sized, single-line and cut off with an ellipsis at the end.
        updateTextViews(view);

    }

    private void updateTextViews(View view) {


        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);

        if (summaryView != null) {
            summaryView.setTextAppearance(_context, android.R.style.TextAppearance_Medium);

            summaryView.setEllipsize(TextUtils.TruncateAt.END);
            summaryView.setHorizontallyScrolling(false);
            summaryView.setSingleLine(true);
        }

    }

    /**
     * Sets the title color that is applied at bind time and restored on release. While the row is
     * pressed, the title is white instead.
     */
    public void setFocusedColor(int color) {

        _textColor = color;
    }

    /**
     * Stores the text only. The visible widget shows it on the next onBindView.
     */
    public void setWidgetTitle(CharSequence title)
    {
        _widgetText = title.toString();
    }

    public void setWidgetTitle(int widgetText)
    {
        this.setWidgetTitle(_context.getResources().getString(widgetText));
    }

    /**
     * Only sets the flag; the widget's appearance does not change. A disabled row still consumes
     * its touches, but nothing happens.
     */
    public void setWidgetEnabled(boolean widgetEnabled)
    {
        _isWidgetEnabled = widgetEnabled;
    }

    public boolean isWidgetEnabled()
    {
        return _isWidgetEnabled;
    }

    public void setWidgetOnClickListener(View.OnClickListener listener)
    {
        _listener = listener;
    }

    /**
     * Returns true for every event, so the row consumes all touches, and a click reaches the
     * framework only through the explicit performClick on release.
     */
    private class CustomTouchListener implements View.OnTouchListener
    {
        public boolean onTouch(View v, MotionEvent event)
        {
            int action = event.getActionMasked();

            if(_isWidgetEnabled)
            {

                switch (action)
                {
                    // On release, colors and the default background are restored, then the click
                    // listener runs, then performClick.
                    case MotionEvent.ACTION_UP:
                        if (_widgetButton != null)
                            _widgetButton.setTextColor(BaseApplication.getBrandColor());

                        v.setBackgroundResource(R.drawable.default_backgound_preference);

                        if (_textColor != 0)
                            _titleView.setTextColor(_textColor);

                        if(_listener != null)
                            _listener.onClick(v);

                        v.performClick();

                        break;
                    // On press, the widget text turns white, and the background becomes the XML
                    // focused drawable or, without one, the shared focused state list.
                    case MotionEvent.ACTION_DOWN:

                        if(_widgetButton!=null)
                            _widgetButton.setTextColor(Color.WHITE);

                        if (_drawableBgFocused != 0)
                            v.setBackgroundResource(_drawableBgFocused);
                        else{

                            StateListDrawable sld = HelperMoxiPreferences.getFocusedDrawable();
                            v.setBackgroundDrawable(sld);
                        }

                        if (_textColor != 0)
                            _titleView.setTextColor(Color.WHITE);

                        break;
                    // Every other action, each move and cancel included, restores the normal look.
                    // A cancelled gesture therefore clears the highlight without a click.
                    default:
                        if(_widgetButton!=null)
                            _widgetButton.setTextColor(BaseApplication.getBrandColor());

                        v.setBackgroundResource(R.drawable.default_backgound_preference);

                        if(_textColor != 0)
                            _titleView.setTextColor(_textColor);

                        break;
                }
            }
            return true;
        }
    }
}
