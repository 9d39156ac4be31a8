package com.brivivik.whs.util.preferences;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

/**
 *
 * IClosedCaptionStyle it is used for getting style settings.
 */
public interface IClosedCaptionStyle {


    /**
     * @return   Font Size
     * @see ClosedCaptionFontSize
     */
    float getTextSize();
    /**
     * @return  Font Family
     * @see ClosedCaptionFontStyle
     */
    String getFontFamily();

    /**
     * @return   Background color
     * @see ClosedCaptionColor
     */
    int getBackgroundColor();

    /**
     * @return   Background Opacity
     * @see ClosedCaptionOpacity
     */
    float getBackgroundOpacity();
    /**
     * @return   Text Color
     * @see ClosedCaptionColor
     */
    int getTextColor();
    /**
     * @return   Text opacity
     * @see ClosedCaptionOpacity
     */
    float getTextOpacity();

    /**
     * @return   Edge Type
     * @see IClosedCaptionStyle.ClosedCaptionEdgeType
     */
    int getEdgeType();
    /**
     * @return   Edge color
     * @see ClosedCaptionColor
     */
    int getEdgeColor();

    /**
     * @return   Text Highlight Color
     * @see ClosedCaptionColor
     */
    int getTextHighlightColor();
    /**
     * @return   Text Highlight opacity
     * @see ClosedCaptionOpacity
     */
    float getTextHighlightOpacity();

    /**
     * Multipliers relative to NORMAL (1f): VERYSMALL is a quarter of it and VERYLARGE double.
     */
    public enum ClosedCaptionFontSize{
        VERYSMALL(0.25f),
        SMALL(0.5f),
        NORMAL(1f),
        LARGE( 1.25f),
        VERYLARGE(2f);

        float _size = 0;
        ClosedCaptionFontSize(float size){
            _size = size;
        }

        public float getValue(){
            return _size;
        }
    }

    /**
     * Enum color selection
     * It is used for getting colors  available for CC styles
     */

    public enum ClosedCaptionColor{
        /**
         * Colors are resolved from resources when the enum class first loads, so it must not be
         * touched before the application context exists.
         */
        WHITE(R.color.white),
        CYAN(R.color.CC_cyan_color),
        BLUE(R.color.blue),
        GREEN(R.color.green),
        YELLOW(R.color.yellow),
        MAGENTA(R.color.CC_magenta_color),
        RED(R.color.red),
        BLACK(R.color.black);

        int _color;
        ClosedCaptionColor(int color){
            _color = BaseApplication.getAppContext().getResources().getColor(color);
        }

        public int getColor(){
            return _color;
        }
    }

    /**
     * Enum opacity selection
     * It is used for getting opacity available for CC styles
     */

    public enum ClosedCaptionOpacity{
        /**
         * Declared from opaque to transparent, so ordinal 0 is 1f and ordinal 4 is 0f.
         */
        FULL(1),
        PARTIAL_75(0.75f),
        PARTIAL_50(0.5f),
        PARTIAL_25(0.25f),
        TRANSPARENT(0);

        float _opacity = 0;
        ClosedCaptionOpacity(float opacity){
            _opacity = opacity;
        }

        public float getOpacity(){
            return _opacity;
        }
    }
    public enum ClosedCaptionEdgeType{
        /**
         * Type numbers equal the ordinals, so the raw index returned by getEdgeType can be
         * compared with getType directly.
         */
        NONE(0),
        OUTLINE(1),
        DROPSHADOW(2);

        int _type = 0;
        ClosedCaptionEdgeType(int type){
            _type=type;
        }
        public int getType(){
            return _type;
        }
    }

    public enum ClosedCaptionFontStyle{
        NORMAL("normal"),
        SERIF("serif"),
        SANS_SERIF("sans-serif"),
        SANS_SERIF_CONDENSED("sans-serif-condensed"),
        MONOSPACE("monospace");

        private String _label = null;

        ClosedCaptionFontStyle(String label){
            _label = label;
        }

        public String getLabel(){
            return _label;
        }
    }

}
