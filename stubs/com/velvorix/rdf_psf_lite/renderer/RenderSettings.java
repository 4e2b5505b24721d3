// Stand-in for the map library's render settings (outside code that can't be had).
package com.velvorix.rdf_psf_lite.renderer;

public class RenderSettings
{
	public boolean isRDF;
	public boolean mode3D;
}
