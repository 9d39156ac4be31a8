/*
 * A composite widget: a main button in the brand colour and a separate arrow button, each running
 * its own optional Runnable when tapped. The constructor inflates the layout into this
 * LinearLayout and looks up the children, so they are ready before any setter runs. On non-phone
 * devices, hiding the arrow adds right padding to the container, and onConfigurationChanged
 * applies that padding again while the arrow is gone.
 */
package com.brivivik.whs.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.app.MoxiDefaults;
import com.brivivik.whs.util.ColorImageHelper;

public class DropDownButton extends LinearLayout implements View.OnClickListener
{
    private Runnable _mainRunnable;
    private Runnable _moreRunnable;

    private Button _mainButton;
    private ImageButton _moreButton;
    
    private LinearLayout _container;

    public DropDownButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the layout's children directly to this view, so the
        // lookups below find them through the returned view.
        View view = inflater.inflate(R.layout.drop_down_button, this);
        _mainButton = (Button) view.findViewById(R.id.drop_down_main_button);
        _mainButton.setTextColor(BaseApplication.getBrandColor());
        _mainButton.setOnClickListener(this);
        _moreButton = (ImageButton) view
                .findViewById(R.id.drop_down_more_button);
        _moreButton.setOnClickListener(this);
        _container = (LinearLayout) view.findViewById(R.id.drop_down_container);
        
        initDropDownButtons();
    }

    /**
     * Both the pressed state and the empty default state use the same tinted arrow, so it looks
     * the same when pressed. The pressed entry is added first because a StateListDrawable takes
     * the first state that matches, and the empty set matches every state.
     */
    private void initDropDownButtons()
    {
        Drawable dawable = ColorImageHelper.colorizeStateDrawable(getContext(), R.drawable.overlay_player_dopdown_arrow, BaseApplication.getBrandColor());
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] { android.R.attr.state_pressed }, dawable);
        states.addState(new int[] { }, dawable);
        _moreButton.setImageDrawable(states);
    }

    /**
     * Passing null clears the action; onClick then does nothing for that button.
     */
    public void setButtonClickRunnable(Runnable runnable)
    {
        this._mainRunnable = runnable;
    }

    public void setDropDownButtonRunnable(Runnable runnable)
    {
        this._moreRunnable = runnable;
    }

    @Override
    public void onClick(View v)
    {
        // Compares identity against the two child buttons; clicks from any other view fall through
        // both branches.
        if (v == _mainButton)
        {
            if (this._mainRunnable != null) this._mainRunnable.run();
        }
        else if (v == _moreButton)
        {
            if (this._moreRunnable != null) this._moreRunnable.run();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the arrow takes no layout space. Example on a tablet: hidden
     * true sets the container's right padding to the dimension value, hidden false sets it back to
     * 0; on phones only the visibility changes.
     */
    public void setDropDownHidden(boolean hidden)
    {
        _moreButton.setVisibility((hidden ? View.GONE : View.VISIBLE));
        
        if(!MoxiDefaults.defaults().isPhone())
        {
            int paddingRight = getResources().getDimensionPixelOffset(R.dimen.paddig_rigth_drop_down_button_container); 
            if(hidden)
            {
                _container.setPadding(0, 0, paddingRight, 0);
            }
            else
            {
                _container.setPadding(0, 0, 0, 0);
            }
        }
    }
    
    public void setButtonText(int id) {
    	setButtonText(getContext().getResources().getString(id));
    }
    
    public void setButtonText(String text)
    {
        _mainButton.setText(text);
    }
    
    /**
     * Only restores the hidden-arrow padding; when the arrow is visible, this method leaves the
     * container padding alone.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(!MoxiDefaults.defaults().isPhone())
        {
            if(_moreButton.getVisibility() == View.GONE) {
                int paddingRight = getResources().getDimensionPixelOffset(R.dimen.paddig_rigth_drop_down_button_container); 
                _container.setPadding(0, 0, paddingRight, 0);
            }
        }
        
    }
}
