package com.brivivik.whs.model.guide.filters;

/**
 * Base of the guide filter choices: the name shown in the picker, a short name for the current
 * selection, an optional drawable (0 for none) and the colour it is tinted with (0 for none).
 */
public abstract class GuideFilter implements IGuideFilter {

    private final String _name;
    private final String _shortName;
    private final int _iconResourceId;
    private final int _color;

    protected GuideFilter(String name, String shortName, int iconResourceId, int color) {
        _name = name;
        _shortName = shortName;
        _iconResourceId = iconResourceId;
        _color = color;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getShortName() {
        return _shortName;
    }

    @Override
    public int getIconResourceId() {
        return _iconResourceId;
    }

    @Override
    public int getColor() {
        return _color;
    }
}
