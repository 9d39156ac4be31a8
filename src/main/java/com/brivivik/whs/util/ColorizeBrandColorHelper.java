/*
 * Applies the brand color to views and drawables: the text of a TextView found by id, a view's
 * background, and layer 0 of a layered drawable resource. setSwitchThumbDrawable builds a
 * checked/unchecked state list, so only the checked thumb carries the brand color.
 */
package com.brivivik.whs.util;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class ColorizeBrandColorHelper {
	
	public static void setBrandColorText(int textViewId, View view){
		TextView txtView = (TextView)view.findViewById(textViewId);
		// If no view has the id, the call does nothing.
		if (txtView != null) {
			txtView.setTextColor(BaseApplication.getBrandColor());
		}
	}
	
	public static void setSwitchThumbDrawable(Switch mySwitch){
		LayerDrawable focusedDrawableList = (LayerDrawable) BaseApplication.getAppContext().getResources().getDrawable(R.drawable.switch_on);
		// The switch_on resource must be a LayerDrawable whose layer 0 is a GradientDrawable, or a
		// cast throws ClassCastException; setColor fills that shape with the brand color.
		GradientDrawable drawable1 = (GradientDrawable) focusedDrawableList.getDrawable(0);
		drawable1.setColor(BaseApplication.getBrandColor());
		
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] {android.R.attr.state_checked }, focusedDrawableList);
		// The unchecked state uses switch_off as loaded, without any brand color.
		states.addState(new int[] { -android.R.attr.state_checked }, BaseApplication.getAppContext().getResources().getDrawable(R.drawable.switch_off));
		mySwitch.setThumbDrawable(states);
	}
	
	public static void setBackgroundColor(View view){
		
		view.setBackgroundColor(BaseApplication.getBrandColor());
	}
	
	public static LayerDrawable getLayerDrawableWithBrandColor(int drawableID){
		LayerDrawable focusedDrawableList = (LayerDrawable) BaseApplication.getAppContext().getResources().getDrawable(drawableID);
		// Any resource passed here has the same rule: a LayerDrawable whose first layer is a
		// GradientDrawable. That layer is recolored in place and the layered drawable is returned.
		GradientDrawable drawable1 = (GradientDrawable) focusedDrawableList.getDrawable(0);
		drawable1.setColor(BaseApplication.getBrandColor());
		return focusedDrawableList;
	}
}
