// Stand-in for the map library's clickable map object (outside code that can't be had).
package com.velvorix.rdf_psf_lite.map_object;

public class MapDisplayObject
{
	public String name;
	/** lat, lon, z triples */
	public double[] latLonZ;
	private final MapDisplayObjectClickListener clickListener;

	public MapDisplayObject(String name, double[] latLonZ, MapDisplayObjectClickListener clickListener)
	{
		this.name = name;
		this.latLonZ = latLonZ;
		this.clickListener = clickListener;
	}

	/** true when the point lies in the bounding box of the object's points */
	public boolean isPointInBBox(double lon, double lat)
	{
		double minLat = Double.MAX_VALUE, maxLat = -Double.MAX_VALUE, minLon = Double.MAX_VALUE, maxLon = -Double.MAX_VALUE;
		for (int i = 0; i + 1 < latLonZ.length; i += 3)
		{
			minLat = Math.min(minLat, latLonZ[i]);
			maxLat = Math.max(maxLat, latLonZ[i]);
			minLon = Math.min(minLon, latLonZ[i + 1]);
			maxLon = Math.max(maxLon, latLonZ[i + 1]);
		}
		return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
	}

	public MapDisplayObjectClickListener getClickListener()
	{
		return clickListener;
	}
}
