// Plain stand-in for the map library's 2D map panel (a renderer is not rebuilt): it paints the
// background colour, then the workflow elements, and draws no map content of its own.
package com.velvorix.rdf_psf_lite.renderer;

import com.velvorix.rdf_psf_lite.Map;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class MapPanel2D extends JPanel
{
	private static final long serialVersionUID = 1L;

	public MDContext renderer;

	public MapPanel2D(Map map, Logger logger, RenderSettings renderSettings)
	{
		renderer = new MDContext(this);
		setFocusable(true);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		renderer.paint((Graphics2D) g);
	}
}
