// Stand-in for the map library's coordinate helpers (outside code that can't be had).
package com.velvorix.rdf_psf_lite.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoordinateUtils
{
	private static final String NUMBER = "([-+]?\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?)";
	private static final Pattern LAT_SLASH_LON = Pattern.compile("\\s*" + NUMBER + "\\s*/\\s*" + NUMBER + "(?:\\s.*)?");

	/**
	 * Reads "LAT / LON" from the start of the text, options may follow after a blank.
	 * @return {lat, lon}, or null when the text holds no such pair within range
	 */
	public static double[] getLatLonOutOfInputText(String text)
	{
		Matcher m = LAT_SLASH_LON.matcher(text);
		if (!m.matches())
			return null;
		double lat = Double.parseDouble(m.group(1));
		double lon = Double.parseDouble(m.group(2));
		if (Math.abs(lat) > 90 || Math.abs(lon) > 180)
			return null;
		return new double[] { lat, lon };
	}
}
