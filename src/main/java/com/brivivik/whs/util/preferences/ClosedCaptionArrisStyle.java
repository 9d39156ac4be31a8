/*
 * Resolves a closed-caption style from a set of selection indexes. Each index picks one entry from
 * a resource array that is loaded when the object is built, and each IClosedCaptionStyle getter
 * returns that entry, converted where needed. Colors come back as the stored ints, and text size
 * is parsed from a string entry. Opacity entries pass through checkOpacity to become fractions.
 * The edge type is returned without any lookup, and the font family is a free string given to
 * setFontFamily rather than read through the font-family index. The setters can change an index at
 * any time, and the change shows up on the next getter call.
 */
package com.brivivik.whs.util.preferences;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class ClosedCaptionArrisStyle implements IClosedCaptionStyle {

    /**
     * Selection indexes into the arrays below. Each getter reads its array at the current index,
     * so an index past an array's bounds makes that getter throw ArrayIndexOutOfBoundsException.
     * The font-family index is stored and exposed, but no getter here reads it.
     */
    private int _index_fontFamily;
    private int _index_textSize;
    private int _index_textColor;
    private int _index_textOpacity;
    private int _index_edgeType;
    private int _index_edgeColor;
    private int _index_backgroundColor;
    private int _index_backgroundOpacity;
    private int _index_textHColor;
    private int _index_textHOpacity;

    /**
     * Read from the application context's resources once per instance, in the constructors.
     * Nothing here reloads them, so a new instance is needed to see other resource values.
     */
    private int[] _arrayTextColors;
    private int[] _arrayTextOpacity;
    private String[] _arrayTextSize;
    private int[] _arrayEdgeColors;
    private int[] _arrayBackgroundColors;
    private int[] _arrayBackgroundOpacity;
    private int[] _arrayTHColors;
    private int[] _arrayTHOpacity;

    /**
     * Raw opacity values that checkOpacity matches exactly; the opacity resource entries are
     * compared against these.
     */
    private static final int OPACITY_25 = 25,
                            OPACITY_50 = 50,
                            OPACITY_75 = 75,
                            OPACITY_100= 100;

    /**
     * Null until setFontFamily is called, and getFontFamily returns it unchanged.
     */
    private String _fontFamilySelected;

    /**
     * Every index keeps the int default of 0, so each getter returns the first entry of its array
     * until a setter changes it.
     */
    public ClosedCaptionArrisStyle(){
        _arrayTextColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_color);
        _arrayTextOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_opacity);
        _arrayTextSize = BaseApplication.getAppContext().getResources().getStringArray(R.array.pref_cc_array_real_text_size);
        _arrayEdgeColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_edge_color);
        _arrayBackgroundColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_color);
        _arrayBackgroundOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
        _arrayTHColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_highlight_color);
        _arrayTHOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
    }

    /**
     * The arguments are positions in the resource arrays, not colors or sizes, and they are taken
     * in field order. The edge type argument is later returned unchanged by getEdgeType.
     */
    public ClosedCaptionArrisStyle(int _fontFamily,int _textSize, int _textColor, int _textOpacity, int _edgeType, int _edgeColor,
                                    int _backgroundColor, int _backgroundOpacity, int _textHColor, int _textHOpacity){
        this._index_fontFamily = _fontFamily;
        this._index_textSize = _textSize;
        this._index_textColor = _textColor;
        this._index_textOpacity = _textOpacity;
        this._index_edgeType = _edgeType;
        this._index_edgeColor = _edgeColor;
        this._index_backgroundColor = _backgroundColor;
        this._index_backgroundOpacity = _backgroundOpacity;
        this._index_textHColor = _textHColor;
        this._index_textHOpacity = _textHOpacity;

        _arrayTextColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_color);
        _arrayTextOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_opacity);
        _arrayTextSize = BaseApplication.getAppContext().getResources().getStringArray(R.array.pref_cc_array_real_text_size);
        _arrayEdgeColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_edge_color);
        _arrayBackgroundColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_color);
        _arrayBackgroundOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
        _arrayTHColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_highlight_color);
        _arrayTHOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
    }

    public int get_index_fontFamily() {
        return _index_fontFamily;
    }

    public void set_index_fontFamily(int _index_fontFamily) {
        this._index_fontFamily = _index_fontFamily;
    }

    public int get_index_textSize() {
        return _index_textSize;
    }

    public void set_index_textSize(int _index_textSize) {
        this._index_textSize = _index_textSize;
    }

    public int get_index_textColor() {
        return _index_textColor;
    }

    public void set_index_textColor(int _index_textColor) {
        this._index_textColor = _index_textColor;
    }

    public int get_index_textOpacity() {
        return _index_textOpacity;
    }

    public void set_index_textOpacity(int _index_textOpacity) {
        this._index_textOpacity = _index_textOpacity;
    }

    public int get_index_edgeType() {
        return _index_edgeType;
    }

    public void set_index_edgeType(int _index_edgeType) {
        this._index_edgeType = _index_edgeType;
    }

    public int get_index_edgeColor() {
        return _index_edgeColor;
    }

    public void set_index_edgeColor(int _index_edgeColor) {
        this._index_edgeColor = _index_edgeColor;
    }

    public int get_index_backgroundColor() {
        return _index_backgroundColor;
    }

    public void set_index_backgroundColor(int _index_backgroundColor) {
        this._index_backgroundColor = _index_backgroundColor;
    }

    public int get_index_backgroundOpacity() {
        return _index_backgroundOpacity;
    }

    public void set_index_backgroundOpacity(int _index_backgroundOpacity) {
        this._index_backgroundOpacity = _index_backgroundOpacity;
    }

    public int get_index_textHColor() {
        return _index_textHColor;
    }

    public void set_index_textHColor(int _index_textHColor) {
        this._index_textHColor = _index_textHColor;
    }

    public int get_index_textHOpacity() {
        return _index_textHOpacity;
    }

    public void set_index_textHOpacity(int _index_textHOpacity) {
        this._index_textHOpacity = _index_textHOpacity;
    }

    public void setFontFamily(String fontFamily){
        _fontFamilySelected = fontFamily;
    }

    /**
     * Turns a raw percentage from an opacity array into a fraction. For example, 75 gives 0.75f
     * and 100 gives 1f.
     */
    private float checkOpacity(int opacity){
        switch(opacity){
            case OPACITY_25:
                return 0.25f;
            case OPACITY_50:
                return 0.5f;
            case OPACITY_75:
                return 0.75f;
            case OPACITY_100:
                return 1f;
            // Any value other than the four listed, such as 0 or 30, yields 0f, which is fully
            // transparent.
            default:
                return 0f;
        }
    }

    /**
     * Returns the stored color int from the background array, with no opacity applied; opacity
     * comes from its own getter.
     */
    @Override
    public int getBackgroundColor() {
        return _arrayBackgroundColors[_index_backgroundColor];
    }

    @Override
    public float getBackgroundOpacity() {
        // For example, if the entry at the chosen index is 50, the method returns 0.5f.
        int opacity = _arrayBackgroundOpacity[_index_backgroundOpacity];
        return checkOpacity(opacity);
    }

    @Override
    public int getTextColor() {
        return _arrayTextColors[_index_textColor];
    }

    @Override
    public float getTextOpacity() {
        int opacity = _arrayTextOpacity[_index_textOpacity];
        return checkOpacity(opacity);
    }

    @Override
    public float getTextSize() {
        // The size array holds strings, so the entry is parsed here. An entry of "1.25" gives
        // 1.25f, and a non-numeric entry throws NumberFormatException.
        return Float.parseFloat(_arrayTextSize[_index_textSize]);
    }

    @Override
    public String getFontFamily() {
        return _fontFamilySelected;
    }

    @Override
    public int getEdgeType() {
        // No array lookup happens here: the stored index is itself the edge type value given to
        // callers.
        return get_index_edgeType();
    }

    @Override
    public int getEdgeColor() {
        return _arrayEdgeColors[_index_edgeColor];
    }

    @Override
    public int getTextHighlightColor() {
        return _arrayTHColors[_index_textHColor];
    }

    @Override
    public float getTextHighlightOpacity() {
        // Highlight opacity uses the same percentage-to-fraction conversion as text and background
        // opacity.
        int opacity = _arrayTHOpacity[_index_textHOpacity];
        return checkOpacity(opacity);
    }

}
