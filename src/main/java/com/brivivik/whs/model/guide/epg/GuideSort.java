package com.brivivik.whs.model.guide.epg;

/**
 * Orders in which the guide lists its stations. The value is the one stored under the
 * "station_sort" preference; Undefined means it has not been read yet.
 */
public enum GuideSort {
	GuideSortStationsUndefined(-1),
	GuideSortStationsByNumber(0),
	GuideSortStationsByName(1),
	GuideSortStationsLikeMoxi(2);

	private final int _value;

	GuideSort(int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * The sort with the given value; an unknown value sorts by number.
	 */
	public static GuideSort fromInteger(int value) {
		for (GuideSort sort : values()) {
			if (sort._value == value) {
				return sort;
			}
		}
		return GuideSortStationsByNumber;
	}
}
