/*
 * Recolors the background selectors of preference rows with the app's brand color. The focused,
 * pressed and pressed-plus-focused items of a row's StateListDrawable are LayerDrawables whose
 * first layer is a GradientDrawable filled with that color. getFocusedDrawable builds a selector
 * that shows the branded focused item in every state.
 */
package com.brivivik.whs.views.utils.settings;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class HelperMoxiPreferences {


    /**
     * The background must be a StateListDrawable with at least five items, where items 2 to 4 are
     * LayerDrawables. Otherwise the casts or indexes throw.
     */
    public static void updateCustomLayoutWithCorrectBrandColor(View customLayout) {
        Drawable[] children = getChildrenDrawables(customLayout);

        // indexes of the focused, pressed and pressed+focused items in the background selector
        LayerDrawable focusedItem = (LayerDrawable) children[2];
        LayerDrawable pressedItem = (LayerDrawable) children[3];
        LayerDrawable pressedFocusedItem = (LayerDrawable) children[4];
        applyBrandColor(focusedItem);
        applyBrandColor(pressedItem);
        applyBrandColor(pressedFocusedItem);
    }

    private static Drawable[] getChildrenDrawables(View customLayout) {
        StateListDrawable stateListDrawable = (StateListDrawable) customLayout.getBackground();
        Drawable.ConstantState constantState = stateListDrawable.getConstantState();
        DrawableContainer.DrawableContainerState castedConstantState = (DrawableContainer.DrawableContainerState) constantState;
        // The children come from the selector's container state, in the order its items were
        // declared.
        Drawable[] children = castedConstantState.getChildren();
        return children;
    }

    private static void applyBrandColor(LayerDrawable layer) {
        GradientDrawable drawable = (GradientDrawable) layer.getDrawable(0);
        // The brand color is read on every call, so calling again later applies its current value.
        drawable.setColor(BaseApplication.getBrandColor());
    }


    public static StateListDrawable getFocusedDrawable() {
        LayerDrawable focusedItem = (LayerDrawable) BaseApplication.getAppContext().getResources().getDrawable(R.drawable.focused_backgound_preference);
        applyBrandColor(focusedItem);

        StateListDrawable selector = new StateListDrawable();
        // WILD_CARD matches every view state, so the focused look shows in every state.
        selector.addState(StateSet.WILD_CARD, focusedItem);

        return selector;
    }


    public enum SelectorState {
        FOCUSED, DEFAULT, PRESSED
    }

}
