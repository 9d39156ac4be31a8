/*
 * Builds station icon URLs from a template given to setUrl by replacing $stationId$, $width$ and
 * $height$, and returns null when no template is set. The major channel number is used as the
 * station icon id.
 */
package com.brivivik.whs.views.guide.jsinterface.helpers;

import com.brivivik.whs.model.guide.img.IStationIconRequestFormatter;

public class UrlStationIconRequestFormatter extends IStationIconRequestFormatter {
	private static final int ICON_WIDTH = 55;
	private static final int ICON_HEIGHT = 55;
	private String _url;
	
	public void setUrl(String url) {
		_url = url;
	}
	
	@Override
	public String getIconUrl(String identity, String preferredVariant) {
		// Width and height are both always 55.
		return _url != null ? _url.replace("$stationId$", identity).replace("$width$", String.valueOf(ICON_WIDTH)).replace("$height$", String.valueOf(ICON_HEIGHT)) : null; 
	}

    @Override
    public String getStationIconId(String callLetters, String majorChannel) {
        return majorChannel;
    }
}
