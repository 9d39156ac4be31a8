/*
 * Shows a preference row with an on/off switch, where the switch and the row click are wired
 * separately. Binding applies the stored checked state to the switch, restyles the title and
 * optionally sets a background read from XML. A switch toggle is offered to the preference change
 * listener, and the new state is kept only if the listener accepts it. A row click does not toggle
 * anything: it only forwards to an optional external listener. The title colour is chosen by a
 * flag set through the two-argument setTitle before the next bind.
 */
package com.brivivik.whs.views.settings.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.TwoStatePreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.ColorizeBrandColorHelper;

public class PCStatusSwitchComponent extends TwoStatePreference {

        /**
         * Optional; when null, row clicks do nothing.
         */
        private ExternalListener mExternalListener;

    public interface ExternalListener {
        public void onPreferenceClick();
    }

    /**
     * One listener instance is shared across every bind, so rebinding does not create new objects.
     */
    private final Listener mListener = new Listener();
    private Context _context;
    /**
     * Read in updateTextViews on each bind: true gives the brand colour, false gives white.
     */
    private Boolean _useBrandColorInTitle = false;
    /**
     * Drawable resource id for the row background; 0 means the row background is left alone.
     */
    private int _drawableBgFocused;


        private class Listener implements Switch.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // callChangeListener returns false when the change listener rejects the value, so the
            // switch is put back to its previous position and the preference state stays as it
            // was.
            if (!callChangeListener(isChecked)) {
                buttonView.setChecked(!isChecked);
            } else {
                PCStatusSwitchComponent.this.setChecked(isChecked);
            }
        }
    }

    public PCStatusSwitchComponent(Context context, AttributeSet attrs) {
        super(context, attrs);

        _context = context;

        // Only this constructor reads the background attribute; the three-argument one leaves
        // _drawableBgFocused at 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PCStatusSwitchComponent);
        _drawableBgFocused = a.getResourceId(R.styleable.PCStatusSwitchComponent_backgoundPCStatusSwitchComponent, 0);
        a.recycle();
    }

    public PCStatusSwitchComponent(Context context) {
        this(context, null);
    }

    public PCStatusSwitchComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _context = context;
    }   
     
    @Override
    protected View onCreateView(ViewGroup parent) {
        // The default layouts apply only when none was set from XML or code, so a layout given
        // there takes precedence.
        if (getLayoutResource() == 0) {
            setLayoutResource(R.layout.custom_preference_layout);
        }
        if (getWidgetLayoutResource() == 0) {
            setWidgetLayoutResource(R.layout.custom_layout_switch_pf);
        }

        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        Switch toggleButton = (Switch) view.findViewById(R.id.toggle_togglebutton);
        if (toggleButton != null) {
            ColorizeBrandColorHelper.setSwitchThumbDrawable(toggleButton);
            // The listener is removed before setChecked so that applying the stored state does not
            // count as a user toggle and does not call the change listener.
            toggleButton.setOnCheckedChangeListener(null);
            toggleButton.setChecked(isChecked());
            toggleButton.setOnCheckedChangeListener(mListener);
        }

        updateTextViews(view);

        if(_drawableBgFocused != 0)
            view.setBackgroundResource(_drawableBgFocused);

    }

    private void updateTextViews(View view) {
        TextView titleTextView = (TextView) view.findViewById(android.R.id.title);
        if (titleTextView != null) {
            titleTextView.setTextAppearance(_context, android.R.style.TextAppearance_Medium);
            titleTextView.setEllipsize(TextUtils.TruncateAt.END);
            titleTextView.setHorizontallyScrolling(false);
            titleTextView.setSingleLine(true);
            if(_useBrandColorInTitle)
                titleTextView.setTextColor(BaseApplication.getBrandColor());
            else
                titleTextView.setTextColor(getContext().getResources().getColor(R.color.white));

        }
    }

    /**
     * Replaces TwoStatePreference's default click handling, which would flip the checked state;
     * here only the switch changes the value.
     */
    @Override
    protected void onClick() {
        if (mExternalListener != null) {
            mExternalListener.onPreferenceClick();
        }
    }

    public void setExternalListener(ExternalListener listener) {
        mExternalListener = listener;
    }

    public void setTitle(CharSequence title, Boolean useBrand) {
        // Stored before super.setTitle, so the rebind it may trigger already sees the new colour
        // choice.
        _useBrandColorInTitle = useBrand;
        super.setTitle(title);
    }
}
