// Stand-in for the map library's click listener of map objects (outside code that can't be had).
package com.velvorix.rdf_psf_lite.map_object;

import java.awt.event.MouseEvent;

public interface MapDisplayObjectClickListener
{
	void mouseClicked(MapDisplayObject obj, double lon, double lat, MouseEvent e);
}
