/*
 * Turns numeric guide values into display labels from string arrays in shared preferences. It also
 * gives star image names and parsed station access types. labelForValue picks the preference key
 * by value type; rating keys are built from the chosen rating system. The private overload then
 * indexes that array: role values through a fixed table, other types directly by value. Access
 * types are parsed once and kept in a static list.
 */
package com.brivivik.whs.util;

import com.brivivik.whs.app.MoxiSharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class GuideLabels {
	/**
	 * Filled on the first getAccessTypes call and kept after that, even if the preference changes.
	 */
	public static List<List<String>> accessTypesList = null;
	public static final int GUIDE_VALUE_TV_RATING = 0;
	public static final int GUIDE_VALUE_MPAA_RATING = 1;
	public static final int GUIDE_VALUE_COLOR = 2;
	public static final int GUIDE_VALUE_ROLE = 3;
	public static final int GUIDE_VALUE_PREMIERE = 4;

	/**
	 * This is a regex for split, so the pipe is escaped; an unescaped "|" matches the empty string
	 * and would split between every character.
	 */
	public static final String STATION_ACCESS_STRIP_CHAR = "\\|";

	public static String labelForValue(int value, int valueType, boolean shouldRemoveFirst) {
		String label = null;
		String labelsKey;
		switch (valueType) {
		case GUIDE_VALUE_ROLE:
			labelsKey = "guide_role_labels";
			break;
		case GUIDE_VALUE_MPAA_RATING:
			String movieSystem = MoxiSharedPreferences.getInstance().getString("filters_movie_ratings_system", "mpaa");
			// With the default system "mpaa", the key is "guide_movie_mpaa_rating_labels".
			labelsKey = "guide_movie_" + movieSystem + "_rating_labels";
			break;
		case GUIDE_VALUE_TV_RATING:
			String tvSystem = MoxiSharedPreferences.getInstance().getString("filters_tv_ratings_system", "us");
			labelsKey = "guide_tv_" + tvSystem + "_rating_labels";
			break;
		case GUIDE_VALUE_COLOR:
			labelsKey = "guide_color_labels";
			break;
		case GUIDE_VALUE_PREMIERE:
			labelsKey = "guide_premiere_labels";
			break;
		// Unknown types return null without reading preferences.
		default:
			return null;
		}
		
		label = labelForValue(labelsKey, value, valueType, shouldRemoveFirst);
		return label;
	}
	
	private static String labelForValue(String key, int value, int valueType, boolean shouldRemoveFirst) {
		String label = null;
		// A missing key gives an empty array, so shouldRemoveFirst and role lookups require the
		// array to have entries at the indexes they read.
		String[] labels = MoxiSharedPreferences.getInstance().getStringArray(key, new String[] {});
		String firstGuide = null;
		
		if (shouldRemoveFirst) {
			// The first entry is kept so that a value whose label equals it gives null.
			firstGuide = labels[0];
		}
		if (valueType == GUIDE_VALUE_ROLE) {
			// Each listed role value maps to a fixed array position that does not follow the order
			// of the values; any other value gets labels[7].
			switch (value) {
			case 1:
				label = labels[0];
				break;
			case 65536:
				label = labels[1];
				break;
			case 16:
				label = labels[2];
				break;
			case 32:
				label = labels[3];
				break;
			case 2:
				label = labels[5];
				break;
			case 1048576:
				label = labels[6];
				break;
			case 4194304:
				label = labels[4];
				break;
			case 8388608:
				label = labels[8];
				break;
			case 64:
				label = labels[9];
				break;
			case 128:
				label = labels[10];
				break;
			case 2097152:
				label = labels[11];
				break;
			case 4:
				label = labels[12];
				break;
			case 16777216:
				label = labels[13];
				break;
			case 33554432:
				label = labels[15];
				break;
			default:
				label = labels[7];
				break;
			}
		} else if (value > 0 && value < labels.length) {
			label = labels[value];
			if (firstGuide != null && firstGuide.equals(label)) {
				label = null;
			}
		}
		
		return label;
	}

	public enum StarImages {
		stars_0_0,
		stars_1_0,
		stars_1_5,
		stars_2_0,
		stars_2_5,
		stars_3_0,
		stars_3_5,
		stars_4_0
	};
	
	public static String starImage(int stars) {
		StarImages[] images = StarImages.values();
		// Indexes the enum in declaration order: 3 gives "stars_2_0", and anything out of range
		// gives "".
		if (stars >= 0 && stars < images.length) {
			return images[stars].name();
		}
		return "";
	}
	
	public static List<List<String>> getAccessTypes() {
		if (accessTypesList == null) {
			accessTypesList = new ArrayList<List<String>>();
			// Each entry is split on the pipe into lowercased values, one inner list per entry; a
			// missing key leaves the list empty.
			String[] accessTypes = MoxiSharedPreferences.getInstance().getStringArray("station_access_types", null);
			if (accessTypes != null) {
				for (int i = 0; i < accessTypes.length; i++) {
					List<String> accessTypeValues = new ArrayList<String>();
					String[] accessTypeItem = accessTypes[i].split(STATION_ACCESS_STRIP_CHAR);
					for (int j = 0; j < accessTypeItem.length; j++) {
						accessTypeValues.add(accessTypeItem[j].toLowerCase());
					}
					accessTypesList.add(accessTypeValues);
				}
			}
		}
		return accessTypesList;
	}
}
