package com.brivivik.whs.views.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;
import com.brivivik.whs.util.preferences.ClosedCaption;
import com.brivivik.whs.util.preferences.IClosedCaptionStyle;

/**
 * Category that shows a closed caption preview, styled from the current ClosedCaption settings.
 */
public class CCPreferenceCategory extends PreferenceCategory {

    /* Data Members */
    private CCMockTextView _ccText;
    private LinearLayout _box;
    
	public CCPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
	    super.onBindView(view);
	    
	    
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
	     //Get the inflated view
	     View view = super.onCreateView(parent);
	     
	     //In case that the view has been inflated properly we get the _ccText
	     _ccText = (CCMockTextView)view.findViewById(R.id.prf_closed_caption_example_text);
	     // The inflated layout must contain both ids, or the next line throws
	     // NullPointerException.
	     _box    = (LinearLayout)view.findViewById(R.id.prf_closed_caption_text_box);
	     _ccText.setMyBox(_box);
	     // The style is applied right after inflation, so the preview never shows unstyled.
	     updateView();
	     
	     return view;
	 }
	
	public void updateView() {
	    IClosedCaptionStyle mySettings;
	    // The custom style is used only once it has changed. Otherwise the defaults are used.
	    if (ClosedCaption.getInstance().isStyleChanged()) {
	        mySettings = ClosedCaption.getInstance().getCustomStatus();
	    }else {
	        mySettings = ClosedCaption.getInstance().getDefaultStatus();
	    }
	    
	    // With no settings, the preview keeps its inflated look.
	    if (mySettings != null ) {
	        appalyTextFilters(mySettings);
	        applyEdgeFilters(mySettings);
	        applyBackgroundFilters(mySettings);
	        applyTHFilters(mySettings);
	    }
	}
	
	private void appalyTextFilters(IClosedCaptionStyle customStyle) {
	    //We set the text color
	    _ccText.setTextColor(customStyle.getTextColor());
	    
	    //The position of the items on the array, should match with the position
	    // on array of sizes.
	    int[] arrayTextSize = BaseApplication.getAppContext()
                .getResources().getIntArray(R.array.pref_cc_array_text_size);
	    
	    //We get the size of the text
	    float sizeText = customStyle.getTextSize();
	    
	    //We get the index of the size text
	    int index = getIndexSelected(sizeText);
	    
	    //We get the appropriate size
	    int size = arrayTextSize[index];
	    
	    // Sizes from the resource array are read as scaled pixels.
	    _ccText.setTextSize(TypedValue.COMPLEX_UNIT_SP,size);
	    
	    String fontFamily = customStyle.getFontFamily();
	    // A NORMAL font leaves the current typeface as it is. Any other value is used as a family
	    // name.
	    if (!IClosedCaptionStyle.ClosedCaptionFontStyle.NORMAL.getLabel().equals(fontFamily)) {
	        _ccText.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
	    }
	}
	
	/**
	 * Method that gives the number that corresponds for the updated text size.
	 */
	private int getIndexSelected(float sizeSelected) {
	    // A size with no exact float match in the array falls back to index 0, the first size.
	    int ret = 0;
	    
	    //The order of the items here in the array should match with the previous
	    // array.
	    String[] arrayRealTextSize = BaseApplication.getAppContext()
                .getResources().getStringArray(R.array.pref_cc_array_real_text_size);
	    
	    for (int i = 0; i < arrayRealTextSize.length; i++) {
	        float aux = Float.parseFloat(arrayRealTextSize[i]);
	        if (sizeSelected == aux){
	            ret = i;
	            break;
	        }
	    }
	    return ret;
	}
	
	private void applyEdgeFilters(IClosedCaptionStyle customStyle) {
	    // Edge type 1 draws an outline through the mock view, and type 2 draws a shadow built from
	    // resource integers. Any other type adds no edge. The edge of an earlier type is cleared
	    // first, so only the current one is drawn.
	    _ccText.setStrokeStyleColor(Color.TRANSPARENT);
	    _ccText.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
	    switch (customStyle.getEdgeType()) {
	        case 1:
	            _ccText.setStrokeStyleColor(customStyle.getEdgeColor());
	            break;
	        case 2:
	            _ccText.setShadowLayer(BaseApplication.getAppContext().getResources().getInteger(R.integer.CC_shadowRadius),
	                    BaseApplication.getAppContext().getResources().getInteger(R.integer.CC_shadowDx),
	                    BaseApplication.getAppContext().getResources().getInteger(R.integer.CC_shadowDy),
	                    customStyle.getEdgeColor());
	            break;
	        default:
	            break;
	    }    
	}
	
	private void applyBackgroundFilters(IClosedCaptionStyle customstyle) {
	    // An opacity of exactly 0 gives a transparent box. Otherwise the box gets the color, and
	    // the opacity is applied as view alpha.
	    if (customstyle.getBackgroundOpacity() == 0.0F ) {
            _box.setAlpha(1.0F);
            _box.setBackgroundColor(Color.TRANSPARENT);
        }else {
            _box.setBackgroundColor(customstyle.getBackgroundColor());
            _box.setAlpha(customstyle.getBackgroundOpacity());
        }
	}
	
	private void applyTHFilters(IClosedCaptionStyle customstyle) {
	    // View alpha applies to everything this view draws, so a nonzero highlight opacity also
	    // fades the caption text itself.
	    if (customstyle.getTextHighlightOpacity() == 0.0F) {
            _ccText.setAlpha(1.0F);
            _ccText.setBackgroundColor(Color.TRANSPARENT);
        }else {
            _ccText.setAlpha(customstyle.getTextHighlightOpacity());
            _ccText.setBackgroundColor(customstyle.getTextHighlightColor());
        }
	}
}
