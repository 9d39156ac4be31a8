package com.brivivik.whs.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

/**
 * Layout that shows either an image or a text, depending on the given content
 */
public class ImageTextComponent extends LinearLayout
{

   ImageView _imageView;

   TextView _textView;

   LinearLayout _containerImageView;

   private boolean _onlyText = false;

   public ImageTextComponent(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      inflate(context, R.layout.image_text_component_layout, this);
      _containerImageView = (LinearLayout) findViewById(R.id.image_text_component_image_view_container);
      _textView = (TextView) findViewById(R.id.image_text_component_text_view_title);
      // The brand color is applied once here; later brand color changes do not reach an existing
      // instance.
      _textView.setTextColor(BaseApplication.getBrandColor());
      _imageView = (ImageView) findViewById(R.id.image_text_component_image_view);

   }

   /**
    * Hide text view and show the image view in the layout
    */
   private void hideTextView()
   {
      _textView.setVisibility(View.GONE);
      _containerImageView.setVisibility(View.VISIBLE);
      // The hidden text is cleared so it does not linger once the image is displayed.
      _textView.setText("");
   }

   /**
    * Show text view and hide image view in the layout
    * 
    * @param text
    *           : text content to set that on text view
    */
   private void showTextView(String text)
   {
      _containerImageView.setVisibility(View.GONE);
      _textView.setText(text);
      _textView.setVisibility(View.VISIBLE);
   }

   /**
    * 
    * @param onlyText
    *           : Set if only text view to show with content
    */
   public void setOnlyText(Boolean onlyText)
   {
      // A null argument counts as true; only Boolean.FALSE turns text-only mode off.
      this._onlyText = !Boolean.FALSE.equals(onlyText);

   }

   /**
    * Set value in the layout
    * 
    * @param text
    *           : Text to set on text view
    * @param iconId
    *           : Icon to set on the image view
    * @param colorizeColor
    *           : color that need to be set for the icon
    */
   public void setValue(String text, int iconId, int colorizeColor)
   {
      // In text-only mode iconId and colorizeColor are ignored and the text is always shown.
      if (!_onlyText)
      {
         // An iconId of 0 means no icon, so the text is shown in its place.
         if (iconId != 0)
         {
            Drawable icon = BaseApplication.getAppContext().getResources().getDrawable(iconId);
            ColorImageHelper.colorize(icon, colorizeColor);
            _imageView.setImageDrawable(icon);
            hideTextView();
         }
         else
         {
            showTextView(text);

         }
      }
      else
      {
         showTextView(text);
      }

   }

}
