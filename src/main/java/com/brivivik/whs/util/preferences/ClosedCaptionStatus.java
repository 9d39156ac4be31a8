/*
 * Holds caption style choices as indexes and resolves them through getters named ...ToExample. It
 * works much like ClosedCaptionArrisStyle, but it does not implement IClosedCaptionStyle and has
 * no text opacity choice. Each getter reads, at its current index, a resource array loaded at
 * construction. Opacity entries are turned into fractions by checkOpacity, and the edge type index
 * is returned as it is. Text size comes from an int array, with no parsing. The font family string
 * is set and read separately from its index.
 */
package com.brivivik.whs.util.preferences;

import com.brivivik.whs.R;
import com.brivivik.whs.app.BaseApplication;

public class ClosedCaptionStatus {

    /**
     * These zero defaults mean that, with the no-arg constructor, every getter resolves the first
     * entry of its array.
     */
    private int _index_fontFamily = 0;
    private int _index_textSize = 0;
    private int _index_textColor = 0;
    private int _index_edgeType = 0;
    private int _index_edgeColor = 0;
    private int _index_backgroundColor = 0;
    private int _index_backgroundOpacity = 0;
    private int _index_textHColor = 0;
    private int _index_textHOpacity = 0;

    /**
     * Loaded once per instance from the application context. An index past an array's end makes
     * the matching getter throw ArrayIndexOutOfBoundsException.
     */
    private int[] _arrayTextColors;
    /**
     * An int array, unlike the string array that ClosedCaptionArrisStyle parses for text size.
     */
    private int[] _arrayTextSize;
    private int[] _arrayEdgeColors;
    private int[] _arrayBackgroundColors;
    private int[] _arrayBackgroundOpacity;
    private int[] _arrayTHColors;
    private int[] _arrayRHOpacity;

    private static final int OPACITY_25 = 25,
                            OPACITY_50 = 50,
                            OPACITY_75 = 75,
                            OPACITY_100= 100;

    private String _fontFamilySelected;

    /**
     * Only the arrays are loaded; the indexes keep their zero initial values.
     */
    public ClosedCaptionStatus(){
        _arrayTextColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_color);
        _arrayTextSize = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_size);
        _arrayEdgeColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_edge_color);
        _arrayBackgroundColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_color);
        _arrayBackgroundOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
        _arrayTHColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_highlight_color);
        _arrayRHOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
    }

    /**
     * The arguments are array positions given in field order. Unlike the ClosedCaptionArrisStyle
     * constructor, this one takes no text opacity argument.
     */
    public ClosedCaptionStatus(int _fontFamily,int _textSize, int _textColor, int _edgeType, int _edgeColor,
                               int _backgroundColor, int _backgroundOpacity, int _textHColor, int _textHOpacity){
        this._index_fontFamily = _fontFamily;
        this._index_textSize = _textSize;
        this._index_textColor = _textColor;
        this._index_edgeType = _edgeType;
        this._index_edgeColor = _edgeColor;
        this._index_backgroundColor = _backgroundColor;
        this._index_backgroundOpacity = _backgroundOpacity;
        this._index_textHColor = _textHColor;
        this._index_textHOpacity = _textHOpacity;

        _arrayTextColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_color);
        _arrayTextSize = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_size);
        _arrayEdgeColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_edge_color);
        _arrayBackgroundColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_color);
        _arrayBackgroundOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
        _arrayTHColors = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_text_highlight_color);
        _arrayRHOpacity = BaseApplication.getAppContext().getResources().getIntArray(R.array.pref_cc_array_background_opacity);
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

    /**
     * Stored independently of the font-family index; getFontFamily returns null until this is
     * called.
     */
    public void setFontFamily(String fontFamily){
        _fontFamilySelected = fontFamily;
    }

    public String getFontFamily(){
        return _fontFamilySelected;
    }

    /**
     * Returns the stored color int from the text color array at the current index.
     */
    public int getTextColorToExample(){
        return _arrayTextColors[_index_textColor];
    }

    /**
     * Returns the int entry directly, with no parsing, so the text-size resource must be an
     * integer array.
     */
    public int getTextSizeToExample(){
        return _arrayTextSize[_index_textSize];
    }

    public int getEdgeColorToExample(){
        return _arrayEdgeColors[_index_edgeColor];
    }

    public int getBackgroundColorToExample(){
        return _arrayBackgroundColors[_index_backgroundColor];
    }

    /**
     * For example, a stored entry of 50 yields 0.5f, while an entry other than 25, 50, 75 or 100
     * yields 0f.
     */
    public float getBackgroundOpacityToExample(){
        int opacity = _arrayBackgroundOpacity[_index_backgroundOpacity];
        return checkOpacity(opacity);
    }

    public int getTextHColorToExample(){
        return _arrayTHColors[_index_textHColor];
    }

    /**
     * Reads the highlight opacity index against its own loaded array, then applies the same
     * fraction conversion.
     */
    public float getTextHOpacityToExample(){
        int opacity = _arrayRHOpacity[_index_textHOpacity];
        return checkOpacity(opacity);
    }


    /**
     * Uses the same mapping as ClosedCaptionArrisStyle: exact matches on 25, 50, 75 and 100 give
     * 0.25f through 1f, and every other value gives 0f.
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
            default:
                return 0f;
        }
    }

    /**
     * Returns the stored index itself rather than an array entry.
     */
    public int getEdgeTypeToExample(){
        return get_index_edgeType();
    }
}
