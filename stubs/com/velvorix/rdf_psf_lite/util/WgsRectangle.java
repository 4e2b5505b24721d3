// Stand-in for the map library's WGS84 rectangle (outside code that can't be had).
package com.velvorix.rdf_psf_lite.util;

public class WgsRectangle
{
	public double left, top, right, bottom;

	public WgsRectangle(double left, double top, double right, double bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
