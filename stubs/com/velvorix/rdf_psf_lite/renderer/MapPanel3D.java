// Plain stand-in for the map library's OpenGL map panel (a renderer is not rebuilt): it draws
// like the 2D stand-in.
package com.velvorix.rdf_psf_lite.renderer;

import com.velvorix.rdf_psf_lite.Map;

import org.apache.log4j.Logger;

public class MapPanel3D extends MapPanel2D
{
	private static final long serialVersionUID = 1L;

	public MapPanel3D(Map map, Logger logger, RenderSettings renderSettings)
	{
		super(map, logger, renderSettings);
	}
}
