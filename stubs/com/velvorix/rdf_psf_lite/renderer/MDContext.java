// Plain stand-in for the map library's render context (a renderer is not rebuilt): it keeps the
// view of its panel (rectangle in WGS84 degrees, rotation, tilt), converts between screen and
// map, and draws the dots, lines and labels handed to it onto the panel being painted.
package com.velvorix.rdf_psf_lite.renderer;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

public class MDContext
{
	private static final double METER_PER_DEGREE = 6378137.0 * Math.PI / 180.0;

	/** degrees clockwise from north */
	public double rotation;
	/** radians */
	public double tilt;
	public final List<MapDisplayObject> clickableMapDisplayObjects = new CopyOnWriteArrayList<MapDisplayObject>();

	private final JPanel panel;
	private double left = -180, right = 180, bottom = -90, top = 90;
	private Color backgroundColor = Color.WHITE;
	private boolean drawText = true;
	private final TreeMap<Integer, List<MDWorkflowElement>> workflowElements = new TreeMap<Integer, List<MDWorkflowElement>>();
	/** the graphics of the paint in progress, null outside of it */
	private Graphics2D g;

	MDContext(JPanel panel)
	{
		this.panel = panel;
	}

	private Dimension getPanelSize()
	{
		return panel.getWidth() > 0 && panel.getHeight() > 0 ? panel.getSize() : panel.getPreferredSize();
	}

	public double getCurrentMapWidth() { return right - left; }
	public double getCurrentMapHeight() { return top - bottom; }
	public double getCurrentMapCenterX() { return (left + right) / 2; }
	public double getCurrentMapCenterY() { return (bottom + top) / 2; }

	public WgsRectangle getCurrentMapViewRect()
	{
		return new WgsRectangle(left, top, right, bottom);
	}

	public void setMapRect(double left, double right, double bottom, double top)
	{
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
	}

	/** with checkWidthIntegrity the width is fitted to the panel's aspect ratio around the centre */
	public void setMapRect(double left, double right, double bottom, double top, boolean checkWidthIntegrity)
	{
		if (checkWidthIntegrity)
		{
			Dimension d = getPanelSize();
			double halfWidth = (top - bottom) * d.width / d.height / 2;
			double centerX = (left + right) / 2;
			left = centerX - halfWidth;
			right = centerX + halfWidth;
		}
		setMapRect(left, right, bottom, top);
	}

	/** lonLat receives the map position of the screen point, the view turned by the rotation */
	public void screenToMap(int x, int y, double[] lonLat)
	{
		Dimension d = getPanelSize();
		double dx = (x - d.width / 2.0) / d.width * getCurrentMapWidth();
		double dy = (d.height / 2.0 - y) / d.height * getCurrentMapHeight();
		lonLat[0] = getCurrentMapCenterX() + dx * getRotationCosRadian() + dy * getRotationSinRadian();
		lonLat[1] = getCurrentMapCenterY() - dx * getRotationSinRadian() + dy * getRotationCosRadian();
	}

	private double[] mapToScreen(double lon, double lat)
	{
		Dimension d = getPanelSize();
		double east = lon - getCurrentMapCenterX(), north = lat - getCurrentMapCenterY();
		double dx = east * getRotationCosRadian() - north * getRotationSinRadian();
		double dy = east * getRotationSinRadian() + north * getRotationCosRadian();
		return new double[] { d.width / 2.0 + dx / getCurrentMapWidth() * d.width, d.height / 2.0 - dy / getCurrentMapHeight() * d.height };
	}

	public double getScaleYMeterPerPixel()
	{
		return getCurrentMapHeight() * METER_PER_DEGREE / getPanelSize().height;
	}

	public double getRotationSinRadian() { return Math.sin(Math.toRadians(rotation)); }
	public double getRotationCosRadian() { return Math.cos(Math.toRadians(rotation)); }
	public double getRotationDegreeNorthClockwise() { return rotation; }
	public void setRotation(double degreeClockwiseFromNorth) { rotation = degreeClockwiseFromNorth; }
	public double getTiltRadian() { return tilt; }
	public void setTiltRadian(double tiltRadian) { tilt = tiltRadian; }
	public void setDrawText(boolean on) { drawText = on; }
	public Color getBackgroundColor() { return backgroundColor; }
	public void setBackgroundColor(Color color) { backgroundColor = color; }

	public void addWorkflowElement(MDWorkflowElement e, int displayOrder)
	{
		synchronized (workflowElements)
		{
			workflowElements.computeIfAbsent(displayOrder, k -> new ArrayList<MDWorkflowElement>()).add(e);
		}
	}

	/** this stand-in keeps no textures: it draws again */
	public void flushTextureCache()
	{
		panel.repaint();
	}

	/** this stand-in has no 3D layers: it draws again */
	public void toggleStack3DLayers()
	{
		panel.repaint();
	}

	void paint(Graphics2D graphics)
	{
		Dimension d = getPanelSize();
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, d.width, d.height);
		List<MDWorkflowElement> elements = new ArrayList<MDWorkflowElement>();
		synchronized (workflowElements)
		{
			for (Map.Entry<Integer, List<MDWorkflowElement>> e : workflowElements.entrySet())
				elements.addAll(e.getValue());
		}
		g = graphics;
		try
		{
			for (MDWorkflowElement e : elements)
				e.render(this);
		}
		finally
		{
			g = null;
		}
	}

	private void drawLabel(double[] p, Color fontColor, String label, int labelMaxMeterPerPixel)
	{
		if (drawText && label != null && getScaleYMeterPerPixel() <= labelMaxMeterPerPixel)
		{
			g.setColor(fontColor);
			g.drawString(label, (float) p[0] + 5, (float) p[1] - 5);
		}
	}

	public void renderPoint(double lat, double lon, Color color, Color fontColor, Stroke stroke, String label, int labelMaxMeterPerPixel, Image icon)
	{
		if (g == null)
			return;
		double[] p = mapToScreen(lon, lat);
		if (icon != null)
			g.drawImage(icon, (int) p[0], (int) p[1], null);
		else
		{
			g.setColor(color);
			g.fillOval((int) p[0] - 4, (int) p[1] - 4, 9, 9);
		}
		drawLabel(p, fontColor, label, labelMaxMeterPerPixel);
	}

	public void renderLine(double lat1, double lon1, double z1, double lat2, double lon2, double z2, Color color, Color fontColor, Stroke stroke, String label, int labelMaxMeterPerPixel)
	{
		renderPolyLine(new double[] { lat1, lon1, z1, lat2, lon2, z2 }, color, fontColor, stroke, label, labelMaxMeterPerPixel, true, 0);
	}

	/** latLonZ holds lat, lon, z triples; the label is drawn at the vertex labelVertex when drawLabel */
	public void renderPolyLine(double[] latLonZ, Color color, Color fontColor, Stroke stroke, String label, int labelMaxMeterPerPixel, boolean drawLabel, int labelVertex)
	{
		if (g == null || latLonZ == null || latLonZ.length < 3)
			return;
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i + 1 < latLonZ.length; i += 3)
		{
			double[] p = mapToScreen(latLonZ[i + 1], latLonZ[i]);
			if (i == 0)
				path.moveTo(p[0], p[1]);
			else
				path.lineTo(p[0], p[1]);
		}
		g.setColor(color);
		g.setStroke(stroke);
		g.draw(path);
		int v = Math.min(labelVertex, latLonZ.length / 3 - 1) * 3;
		if (drawLabel)
			drawLabel(mapToScreen(latLonZ[v + 1], latLonZ[v]), fontColor, label, labelMaxMeterPerPixel);
	}
}
