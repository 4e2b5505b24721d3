package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;
import com.velvorix.rdf_psf_lite.renderer.MapPanel2D;
import com.velvorix.rdf_psf_lite.renderer.MapPanel3D;
import com.velvorix.rdf_psf_lite.renderer.RenderSettings;
import com.velvorix.rdf_psf_lite.util.CoordinateUtils;
import com.velvorix.rdf_psf_lite.util.ImageLoader;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * Class managing the main display component
 */
public class MapComponent implements ImageObserver, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener {
	public static final Font DEFAULT_FONT = new Font("Arial Unicode MS", Font.PLAIN, 10);

	public static final String GOTO_LAT_LON_SYNTAX = "Goto LatDegreeWGS84 / LonDegreeWGS84"
	    + " [mpp=MeterPerPixel] [tilt=TiltDegree] [rot=RotateDegree]";

	static final int SCROLL_PERCENTAGE = 40;

	/** the marked position (set e.g. on right click) and the pin icon (icons/pin.gif) used to draw it */
	public double markedPositionLon = Double.MAX_VALUE, markedPositionLat = Double.MAX_VALUE;
	public boolean showMarkedPosition = false;
	public BufferedImage markedLocationIcon;
	public int markedLocationXOffset, markedLocationYOffset;

	RDFViewerComponent mainComponent;

	/** Clock time of last time display update */
	private long lastRepaintTimeStamp = 0;

	/** flag wether the top-left display is a 2D or 3D display */
	private boolean displayMode3D = false;

	/** the 2D mapPanel (Swing) */
	private MapPanel2D mapPanel2D;

	/** the 3D mapPanel (OpenGL) */
	private MapPanel3D mapPanel3D;

	/** the current dragging rectangle (for zooming functionality using the mouse) */
	public double draggingRectLonMin = Integer.MAX_VALUE;
	public double draggingRectLonMax = Integer.MAX_VALUE;
	public double draggingRectLatMin = Integer.MAX_VALUE;
	public double draggingRectLatMax = Integer.MAX_VALUE;

	// for moving the mouse:
	private int draggingStartX;
	private int draggingStartY;
	private boolean dragging;

	private int draggingCurrX;
	private int draggingCurrY;

	private boolean m_bCtrlKeyPressed;
	private boolean m_bShiftKeyPressed;

	/** Stores the map's maximum display boundaries */
	private WgsRectangle m_ptrMapBoundaryWgs;

	/** Stores the display positions */
	private ArrayList<double[]> positions = new ArrayList<double[]>();
	private int positionIndex = -1;

	public MapComponent(RDFViewerComponent mainComponent) throws Exception {
		this.mainComponent = mainComponent;

		markedLocationIcon = ImageLoader.readImage("icons/pin.gif");
		markedLocationXOffset = 2;
		markedLocationYOffset = markedLocationIcon.getHeight(this) - 1;

		m_ptrMapBoundaryWgs = new WgsRectangle(-180, 90, 180, -90);
		// World Complete L: -180.00000000 T: 90.00000000 R: 180.00000000 B: -90.00000000

		UIManager.put("TextField.font", DEFAULT_FONT);
		// These UIManager defaults are global and apply to Swing components created afterwards,
		// not only to this map.
		UIManager.put("Label.font", DEFAULT_FONT);
		UIManager.put("TextArea.font", DEFAULT_FONT);
		UIManager.put("Table.font", DEFAULT_FONT);

		// Both panels share this one RenderSettings instance.
		final RenderSettings renderSettings = new RenderSettings();
		renderSettings.isRDF = mainComponent.map.getDbIsRdf();
		renderSettings.mode3D = getDisplayMode3D();

		mapPanel2D = new MapPanel2D(mainComponent.map, mainComponent.logger, renderSettings);
		mapPanel2D.setPreferredSize(new Dimension(500, 380));
		mapPanel2D.addMouseListener(this);
		mapPanel2D.addMouseMotionListener(this);
		mapPanel2D.addMouseWheelListener(this);
		mapPanel2D.addKeyListener(this);

		try {
			mapPanel3D = new MapPanel3D(mainComponent.map, mainComponent.logger, renderSettings);
			mapPanel3D.setPreferredSize(new Dimension(500, 380));
			mapPanel3D.addMouseListener(this);
			mapPanel3D.addMouseMotionListener(this);
			mapPanel3D.addMouseWheelListener(this);
			mapPanel3D.addKeyListener(this);
		} catch (Throwable t) {
			// Any failure is only reported and leaves mapPanel3D null, so only 2D display works.
			showMessageBox("Error opening OpenGL window.\nOnly 2D display will be avialable.", t);
		}
	}

	/** move the view by percentage of current screen size */
	void scroll(double forwardPortion, double rightPortion, double percentageOfScreenSize) {
		// This turns forward/right steps on the rotated screen into shifts along the map axes. At
		// rotation 0, forward gives shiftX 0 and shiftY 1 (north); at 90 degrees it gives shiftX 1
		// and shiftY 0.
		double shiftX = forwardPortion * getRenderer().getRotationSinRadian() + rightPortion
		    * getRenderer().getRotationCosRadian();
		double shiftY = forwardPortion * getRenderer().getRotationCosRadian() - rightPortion
		    * getRenderer().getRotationSinRadian();

		// X scales with the map width and Y with the height, each by the percentage. With
		// SCROLL_PERCENTAGE 40 and width 10, the view moves 4 units.
		shiftX *= (getRenderer().getCurrentMapWidth() * percentageOfScreenSize / 100);
		shiftY *= (getRenderer().getCurrentMapHeight() * percentageOfScreenSize / 100);

		WgsRectangle ptrCurrentMapView = this.getRenderer().getCurrentMapViewRect();

		getRenderer().setMapRect(ptrCurrentMapView.left + shiftX, ptrCurrentMapView.right + shiftX,
		    ptrCurrentMapView.bottom + shiftY, ptrCurrentMapView.top + shiftY);
		repaint(true);
	}

	/** zoom in at the screen center */
	public void zoomIn() {
		zoomAtScreenCenter(0.75);
		repaint(true);
	}

	/** zoom out at the screen center */
	public void zoomOut() {
		zoomAtScreenCenter(1.5);
		repaint(true);
	}

	/**
	 * zooms the screen resolution (increases or decreases the resolution)<br>
	 * Resolution is increased or decresed relative to current resolution. This means when resolution 0.1m/pix is
	 * zoomed with meterPerPixelRelativeIncrease of 0.5 resolution wll be decreased to be 0.05m/pix
	 * 
	 * @param meterPerPixelRelativeIncrease if greater than 1 more meters become visible (zoom out), if less than 1
	 *          fewer meters become visible (zoom in)
	 */
	private void zoomAtScreenCenter(double meterPerPixelRelativeIncrease) {
		final double mapWidth = getRenderer().getCurrentMapWidth();
		final double mapHeight = getRenderer().getCurrentMapHeight();

		// A factor of 0.75 shrinks the visible extent (zoom in) and 1.5 enlarges it; width 8
		// becomes 6 or 12.
		final double newMapWidth = mapWidth * meterPerPixelRelativeIncrease;
		final double newMapHeight = mapHeight * meterPerPixelRelativeIncrease;

		final double centerX = getRenderer().getCurrentMapCenterX();
		final double centerY = getRenderer().getCurrentMapCenterY();

		double dNewMapLeft = centerX - (newMapWidth / 2.0);
		double dNewMapRight = centerX + (newMapWidth / 2.0);
		double dNewMapBottom = centerY - (newMapHeight / 2.0);
		double dNewMapTop = centerY + (newMapHeight / 2.0);

		// Each edge is clamped on its own, so near the boundary the result is narrower than
		// requested and no longer centered. Example: center 178, width 10 and factor 1.5 give
		// 170.5..185.5, which is clamped to 170.5..180.
		if (dNewMapLeft < m_ptrMapBoundaryWgs.left)
			dNewMapLeft = m_ptrMapBoundaryWgs.left;
		if (dNewMapRight > m_ptrMapBoundaryWgs.right)
			dNewMapRight = m_ptrMapBoundaryWgs.right;
		if (dNewMapBottom < m_ptrMapBoundaryWgs.bottom)
			dNewMapBottom = m_ptrMapBoundaryWgs.bottom;
		if (dNewMapTop > m_ptrMapBoundaryWgs.top)
			dNewMapTop = m_ptrMapBoundaryWgs.top;

		// This is reached only when the view lay wholly outside the boundary on one side. Example:
		// center lon 200 and new width 10 give 195..205. Right is clamped to 180, left 195 then
		// exceeds it and is reset to -180, so the whole boundary width is shown.
		if (dNewMapLeft > dNewMapRight)
			dNewMapLeft = m_ptrMapBoundaryWgs.left;
		if (dNewMapRight < dNewMapLeft)
			dNewMapRight = m_ptrMapBoundaryWgs.right;
		if (dNewMapBottom > dNewMapTop)
			dNewMapBottom = m_ptrMapBoundaryWgs.bottom;
		if (dNewMapTop < dNewMapBottom)
			dNewMapTop = m_ptrMapBoundaryWgs.top;

		getRenderer().setMapRect(dNewMapLeft, dNewMapRight, dNewMapBottom, dNewMapTop);
	}

	/** zooms the screen (increases or decreases the resolution) at the given screen position. */
	private void zoomAtScreenPos(double meterPerPixelRelativeIncrease, int iScreenXPos, int iScreenYPos) {
		// get current mouse position in world coordinates
		double[] dWorldMousePos = new double[2];
		getRenderer().screenToMap(iScreenXPos, iScreenYPos, dWorldMousePos);

		double dx = getRenderer().getCurrentMapCenterX() - dWorldMousePos[0];
		double dy = getRenderer().getCurrentMapCenterY() - dWorldMousePos[1];

		final double oldScaleYmpp = getRenderer().getScaleYMeterPerPixel();
		// First move the view so the point under the cursor becomes the center (center - dx is the
		// mouse position). This step stores no history and does not repaint.
		centerMap(getRenderer().getCurrentMapCenterX() - dx, getRenderer().getCurrentMapCenterY() - dy, false,
		    false);
		zoomAtScreenCenter(meterPerPixelRelativeIncrease);

		// This is the ratio of new to old resolution. Clamping in zoomAtScreenCenter can make it
		// differ from the requested factor.
		final double scaleDiff = getRenderer().getScaleYMeterPerPixel() / oldScaleYmpp;

		// Shift the center back by the scaled offset so the same world point stays under the
		// cursor. Example: offset 4 and factor 0.75 put the new center 3 units from that point.
		// Only this call stores the view and repaints.
		centerMap(getRenderer().getCurrentMapCenterX() + (dx * scaleDiff), getRenderer()
		    .getCurrentMapCenterY()
		    + (dy * scaleDiff), false, true);
	}

	/** method for scrolling in coordinates */
	public void scrollPixel(int oldX, int newX, int oldY, int newY) {
		double[] dWorldPoints = new double[2];
		getRenderer().screenToMap(oldX, oldY, dWorldPoints);
		double dOldX = dWorldPoints[0];
		double dOldY = dWorldPoints[1];

		getRenderer().screenToMap(newX, newY, dWorldPoints);
		// This is the world offset from the new mouse point to the old one. Moving the view by it
		// keeps the grabbed point under the cursor after the drag.
		double dx = dOldX - dWorldPoints[0];
		double dy = dOldY - dWorldPoints[1];

		WgsRectangle ptrCurrentMapView = this.getRenderer().getCurrentMapViewRect();

		getRenderer().setMapRect(ptrCurrentMapView.left + dx, ptrCurrentMapView.right + dx,
		    ptrCurrentMapView.bottom + dy, ptrCurrentMapView.top + dy);
		repaint(true);
	}

	/** Centers the screen display to the given lon/lat location, keeping the current map size */
	public void centerMap(double dLon, double dLat, boolean markCenter, boolean repaint) {
		double halfWidth = getRenderer().getCurrentMapWidth() / 2.0;
		double halfHeight = getRenderer().getCurrentMapHeight() / 2.0;
		// Width and height are kept. Unlike zooming, the new rectangle is not clamped to the map
		// boundary.
		getRenderer().setMapRect(dLon - halfWidth, dLon + halfWidth, dLat - halfHeight, dLat + halfHeight);

		if (markCenter)
			setMarkedPosition(dLon, dLat, false);

		if (repaint)
			repaint(true);
	}

	public void showMessageBox(String text, Throwable ex) {
		if (ex != null)
			mainComponent.showErrorMessageBox(text, ex);
		else
			mainComponent.showInfoMessageBox(text);
	}

	public WgsRectangle getCurrentMapRectangle() {
		return getRenderer().getCurrentMapViewRect();
	}

	public double getMapCenterLatWgs() {
		return getRenderer().getCurrentMapCenterY();
	}

	public double getMapCenterLonWgs() {
		return getRenderer().getCurrentMapCenterX();
	}

	/**
	 * Sets the map rectangle of the view
	 */
	public void setMapRectangle(double left, double right, double bottom, double top) {
		getRenderer().setMapRect(left, right, bottom, top);
		repaint(true);
	}

	/**
	 * Sets the map rectangle of the view in WGS84
	 */
	public void setMapRectangleWgs(double left, double right, double bottom, double top,
	    boolean bCheckWidthIntegrity) {
		getRenderer().setMapRect(left, right, bottom, top, bCheckWidthIntegrity);
		repaint(true);
	}

	/**
	 * Sets the map rectangle of the view in WGS84 from the given map object
	 */
	public void setMapRectangleWgs(MapDisplayObject ptrMapRectangle) {
		getRenderer().setMapRect(ptrMapRectangle.latLonZ[1], ptrMapRectangle.latLonZ[4],
		    ptrMapRectangle.latLonZ[3], ptrMapRectangle.latLonZ[0]);
		repaint(true);
	}

	/**
	 * will open the right-click popupmenu
	 */
	public void openRightClickPopupMenu(int x, int y) {
		mainComponent.openRightClickPopupMenu(getRendererPanel(), x, y);
	}

	public void centerMap(String latSlashLonPlusOptional) throws Exception {
		double[] dLatLon = CoordinateUtils.getLatLonOutOfInputText(latSlashLonPlusOptional);
		if (dLatLon == null) {
			showMessageBox("Invalid WGS84 coordinate used for setting mapview.", null);
			return;
		}

		// Options are read only from the first "mpp" onwards. Tilt or rot given without an mpp
		// before them are not applied.
		int iIndexOfMpp = latSlashLonPlusOptional.indexOf("mpp");
		if (iIndexOfMpp != -1) {
			String strCuttedLatLon = latSlashLonPlusOptional.substring(iIndexOfMpp).trim();
			// Double.MAX_VALUE marks an option as not given.
			double mpp = Double.MAX_VALUE, tilt = Double.MAX_VALUE, rot = Double.MAX_VALUE;
			if (strCuttedLatLon != null && strCuttedLatLon.length() > 0) {
				// Splitting on space and '=' gives alternating name and value tokens: "mpp=2
				// tilt=30" yields mpp, 2, tilt, 30. A trailing name without a value is ignored. An
				// unknown name throws the syntax text, and a bad number throws
				// NumberFormatException.
				final String[] opts = strCuttedLatLon.trim().split("[ =]");
				String currName = null;
				for (int o = 0; o < opts.length; o++) {
					String s = opts[o].trim();
					if (s.isEmpty())
						continue;
					if (currName == null)
						currName = s; // opt name
					else if (currName.equalsIgnoreCase("mpp")) {
						mpp = Double.parseDouble(s);
						currName = null;
					} else if (currName.equalsIgnoreCase("tilt")) {
						tilt = Double.parseDouble(s);
						currName = null;
					} else if (currName.equalsIgnoreCase("rot")) {
						rot = Double.parseDouble(s);
						currName = null;
					} else {
						throw new Exception(GOTO_LAT_LON_SYNTAX);
					}
				}
			}

			// Resolution is applied before centering, because the final centerMap keeps whatever
			// map size is current then.
			if (mpp != Double.MAX_VALUE) {
				setResolutionYMeterPerPixel(mpp, false);
			}

			if (tilt != Double.MAX_VALUE)
				getRenderer().setTiltRadian(tilt * Math.PI / 180.0);

			if (rot != Double.MAX_VALUE)
				getRenderer().setRotation(rot);
		}

		// this centers the map AND flushes the screen:
		centerMap(dLatLon[1], dLatLon[0], true, true);
	}

	/**
	 * repaints the map, optionally storing the current view in the undo/redo history
	 */
	public void repaint(boolean storePoints) {
		if (storePoints) {
			double centerX = this.getRenderer().getCurrentMapCenterX();
			double centerY = this.getRenderer().getCurrentMapCenterY();
			double scaleYMeterPerPixel = this.getRenderer().getScaleYMeterPerPixel();
			double tilt = this.getTiltDegree();
			double rot = this.getRotationDegreeNorthClockwise();

			double[] pos = null;
			if (positionIndex != -1) {
				pos = positions.get(positionIndex);
			}

			// A view is recorded only if it differs from the current entry in center, resolution,
			// tilt or rotation. Repeated repaint(true) calls within one gesture therefore add a
			// single entry.
			if (pos == null || pos[0] != centerX || pos[1] != centerY || pos[2] != scaleYMeterPerPixel
			    || pos[3] != tilt || pos[4] != rot) {
				// The new view goes right after the current index. Entries already after it stay
				// in the list, so redo can still step into them.
				positionIndex++;
				positions.add(positionIndex, new double[] { centerX, centerY, scaleYMeterPerPixel, tilt, rot });
			}
		}
		repaint();
	}

	/**
	 * shows the current position and repaints the display panel
	 */
	public void repaint() {
		mainComponent.showCurrentPosition(getRenderer().getCurrentMapCenterX(), getRenderer()
		    .getCurrentMapCenterY(), getRenderer().getScaleYMeterPerPixel(), getTiltDegree(),
		    getRotationDegreeNorthClockwise());
		getRendererPanel().repaint();
	}

	/**
	 * repaints only if at least the given number of seconds passed since the last repaint done here
	 */
	public void repaintButNotTooFrequently(int minSecsSinceLastRedisplay) {
		long now = System.currentTimeMillis();
		// This compares milliseconds with a strict greater-than: with 2 seconds, a repaint needs
		// more than 2000 ms since the last one made here. The timestamp starts at 0, so the first
		// call always repaints. Other repaint calls do not update it.
		if (now - lastRepaintTimeStamp > (minSecsSinceLastRedisplay * 1000)) {
			repaint();
			lastRepaintTimeStamp = now;
		}
	}

	public void addWorkflowElement(MDWorkflowElement e, int displayOrder) {
		// Elements go to both renderers so switching between 2D and 3D keeps the same content. The
		// 3D renderer gets them only if it exists.
		if (mapPanel3D != null)
			mapPanel3D.renderer.addWorkflowElement(e, displayOrder);
		mapPanel2D.renderer.addWorkflowElement(e, displayOrder);
	}

	/**
	 * Sets the rotation of the display.
	 */
	public void setRotation(double degreeClockwiseFromNorth) {
		getRenderer().setRotation(degreeClockwiseFromNorth);
		repaint(true);
	}

	/**
	 * Sets the rotation of the display.
	 */
	private void setRotation(double degreeClockwiseFromNorth, boolean repaint) {
		getRenderer().setRotation(degreeClockwiseFromNorth);
		if (repaint)
			repaint(true);
	}

	/**
	 * Returns the rotation of the display.
	 */
	public double getRotationDegreeNorthClockwise() {
		return getRenderer().getRotationDegreeNorthClockwise();
	}

	/**
	 * Sets the tilt of the display.
	 */
	public void setTiltDegree(double degree) {
		getRenderer().setTiltRadian(degree * Math.PI / 180.0);
		repaint(true);
	}

	/**
	 * Sets the tilt of the display.
	 */
	private void setTiltDegree(double degree, boolean repaint) {
		getRenderer().setTiltRadian(degree * Math.PI / 180.0);
		if (repaint)
			repaint(true);
	}

	/**
	 * Returns the tilt of the display.
	 */
	public double getTiltDegree() {
		return getRenderer().getTiltRadian() * 180.0 / Math.PI;
	}

	public void setZoomToMapBoundaries() {
		getRenderer().setMapRect(m_ptrMapBoundaryWgs.left, m_ptrMapBoundaryWgs.right, m_ptrMapBoundaryWgs.bottom,
		    m_ptrMapBoundaryWgs.top);
		repaint(true);
	}

	/**
	 * zooms at a given rectangle (usually comes from the mouse selection)
	 */
	public void zoomToScreenRect(int left, int top, int right, int bottom) {
		double[] mapPos = new double[2];
		this.getRenderer().screenToMap(left, top, mapPos);
		double dNewleft = mapPos[0];
		double dNewtop = mapPos[1];
		this.getRenderer().screenToMap(right, bottom, mapPos);
		double dNewright = mapPos[0];
		double dNewbottom = mapPos[1];

		// in case mouse in moved in opposite direction:
		if (dNewleft > dNewright) {
			double t = dNewleft;
			dNewleft = dNewright;
			dNewright = t;
		}

		if (dNewbottom > dNewtop) {
			double t = dNewbottom;
			dNewbottom = dNewtop;
			dNewtop = t;
		}

		getRenderer().setMapRect(dNewleft, dNewright, dNewbottom, dNewtop);
		repaint(true);
	}

	public double getMarkedPositionLat() {
		return markedPositionLat;
	}

	public double getMarkedPositionLon() {
		return markedPositionLon;
	}

	public boolean isMarkedPositionSet() {
		// Only the longitude is checked against the Double.MAX_VALUE sentinel.
		return markedPositionLon != Double.MAX_VALUE;
	}

	/** set the given point as marked position */
	public void setMarkedPosition(double lon, double lat, boolean redraw) {
		markedPositionLon = lon;
		markedPositionLat = lat;
		showMarkedPosition = true;
		if (redraw)
			repaint(true);
	}

	/**
	 * Should all text be drawn in the display
	 */
	public void setDrawText(boolean on) {
		getRenderer().setDrawText(on);
		repaint(true);
	}

	/**
	 * set the meter per pixel resolution
	 * 
	 * @see MapComponent#zoomAtScreenCenter(double)
	 */
	public void setResolutionYMeterPerPixel(double mppY, boolean repaint) {
		final double oldScaleYmpp = getRenderer().getScaleYMeterPerPixel();
		// The factor is target over current resolution: current 2 m/px and target 1 m/px give 0.5.
		// Boundary clamping may leave the result coarser than requested.
		zoomAtScreenCenter(mppY / oldScaleYmpp);
		if (repaint)
			repaint(true);
	}

	// implementation of java.awt.image.ImageObserver

	@Override
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
		// Returning true tells the image source that further updates are wanted.
		return true;
	}

	/**
	 * returns wether the top-left display is in a 3D mode
	 */
	public boolean getDisplayMode3D() {
		return displayMode3D;
	}

	/**
	 * set the top-left display mode to 3D (with OpenGL enabling) or 2D (without OpenGL enabling)
	 */
	public void setDisplayMode3D(boolean on) throws Exception {
		if (on == this.displayMode3D) {
			return;
		}
		// mapPanel3D is null when the OpenGL panel could not be created in the constructor.
		if (on && mapPanel3D == null) {
			showMessageBox("OpenGL display is not available.", null);
			return;
		}
		try {
			// State is read from the current renderer before the flag flips, because getRenderer
			// picks its renderer from displayMode3D. The values are then applied to the other
			// renderer.
			final double tilt = getRenderer().tilt;
			final double rotation = getRenderer().rotation;
			final WgsRectangle r = getRenderer().getCurrentMapViewRect();

			this.displayMode3D = on;
			getRenderer().setTiltRadian(tilt);
			getRenderer().setRotation(rotation);
			getRenderer().setMapRect(r.left, r.right, r.bottom, r.top);

			mainComponent.setMainLeftPane(getRendererPanel());
			repaint();

			if (displayMode3D) {
				JOptionPane
				    .showMessageDialog(
				        mainComponent,
				        "Please click into the display to activate it.\nWhenever the textures turn white, use \"Options\" -> \"Reload Textures\"",
				        "Please Click into the Display", JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception e) {
			String msg = "Error switching 2D/3D mode";
			Logger.getLogger(getClass()).error(msg, e);
			showMessageBox(msg, e);
		}
	}

	/**
	 * get the renderer context currently used in top-left display
	 */
	private MDContext getRenderer() {
		// This falls back to the 2D renderer when the 3D panel was never created, even if the flag
		// is set.
		return (displayMode3D && mapPanel3D != null) ? mapPanel3D.renderer : mapPanel2D.renderer;
	}

	public JPanel getRendererPanel() {
		return (displayMode3D && mapPanel3D != null) ? mapPanel3D : mapPanel2D;
	}

	public Color getBackgorundColor() {
		return getRenderer().getBackgroundColor();
	}

	public void setBackgroundColor(Color color) throws Exception {
		getRenderer().setBackgroundColor(color);
		repaint();
	}

	public MDContext getCurrentMDContext() {
		return getRenderer();
	}

	// listeners for navigation:

	/**
	 * set a rectangular selection in the display by translation the given coordinates in lat/lon coordinates<br>
	 * use Integer.MAX_VALUE for all parameters to remove the selection
	 */
	public void setDraggingRectangle(int draggingStartX, int draggingStartY, int draggingCurrX, int draggingCurrY) {
		// Integer.MAX_VALUE in the first argument clears the selection, and the other arguments
		// are then not read.
		if (draggingStartX == Integer.MAX_VALUE) {
			draggingRectLonMin = draggingRectLonMax = draggingRectLatMin = draggingRectLatMax = Integer.MAX_VALUE;
		} else {
			double[] lonLat = new double[2];
			getRenderer().screenToMap(Math.min(draggingStartX, draggingCurrX),
			    Math.min(draggingStartY, draggingCurrY), lonLat);
			draggingRectLonMin = lonLat[0];
			draggingRectLatMin = lonLat[1];
			getRenderer().screenToMap(Math.max(draggingStartX, draggingCurrX),
			    Math.max(draggingStartY, draggingCurrY), lonLat);
			draggingRectLonMax = lonLat[0];
			draggingRectLatMax = lonLat[1];
		}
		repaint();
	}

	public void setMapBoundary(double iMapLeft, double iMapRight, double iMapBottom, double iMapTop) {
		// This changes in place the rectangle used by zoom clamping and setZoomToMapBoundaries. No
		// repaint follows.
		m_ptrMapBoundaryWgs.left = iMapLeft;
		m_ptrMapBoundaryWgs.right = iMapRight;
		m_ptrMapBoundaryWgs.bottom = iMapBottom;
		m_ptrMapBoundaryWgs.top = iMapTop;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		dragging = false;
		double[] lonLat = new double[2];
		getRenderer().screenToMap(e.getX(), e.getY(), lonLat);
		final double lon = lonLat[0];
		final double lat = lonLat[1];
		final List<MapDisplayObject> clickedMapObjects = new ArrayList<MapDisplayObject>();

		// The comparison is exact: a click counts only with button 1 alone and no modifier keys
		// held. The same holds for button 3 below.
		if (e.getModifiers() == (MouseEvent.BUTTON1_MASK)) {
			for (MapDisplayObject obj : getRenderer().clickableMapDisplayObjects) {
				if (obj.isPointInBBox(lon, lat)) {
					clickedMapObjects.add(obj);
				}
			}
			if (clickedMapObjects.isEmpty()) {
				// nothing selected? Center map:
				centerMap(lon, lat, true, true);
			} else if (clickedMapObjects.size() == 1) {
				// one object selected? Show the detail dialog:
				final MapDisplayObject obj = clickedMapObjects.get(0);
				obj.getClickListener().mouseClicked(obj, lon, lat, e);
			} else {
				// multiple objects selected. Show the selection dialog:
				final JPopupMenu selectPopup = new JPopupMenu();
				for (final MapDisplayObject obj : clickedMapObjects) {
					final JMenuItem menuItem = new JMenuItem(obj.name);
					menuItem.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent ev) {
							try {
								obj.getClickListener().mouseClicked(obj, lon, lat, e);
							} catch (Exception e1) {
								String msg = "Error viewing junction";
								Logger.getLogger(getClass()).error(msg, e1);
								showMessageBox(msg, e1);
							}
						}
					});
					selectPopup.add(menuItem);
				}
				selectPopup.show(e.getComponent(), e.getX(), e.getY());
			}
		} else if (e.getModifiers() == (MouseEvent.BUTTON3_MASK)) {
			setMarkedPosition(lon, lat, false);
			openRightClickPopupMenu(e.getX(), e.getY());
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mouseEntered(MouseEvent e) {
		// take over focus
		getRendererPanel().requestFocusInWindow();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// dragging is set only by mouseDragged, so a plain click neither scrolls nor zooms here.
		if (!dragging)
			return;

		dragging = false;

		if (e.getModifiers() == (MouseEvent.BUTTON1_MASK)) {
			// A left drag moves the map once, on release, by the whole distance; mouseDragged only
			// tracks the position.
			scrollPixel(draggingStartX, e.getX(), draggingStartY, e.getY());
		} else if (e.getModifiers() == (MouseEvent.BUTTON3_MASK)) {
			// mouse dragging is finished
			int width = Math.abs(e.getX() - draggingStartX);
			int height = Math.abs(e.getY() - draggingStartY);
			int x = Math.min(e.getX(), draggingStartX);
			int y = Math.min(e.getY(), draggingStartY);

			// remove selection
			setDraggingRectangle(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);

			// The limit applies per axis, so a rectangle 100 px wide but 4 px high is ignored as
			// well.
			if (width < 5 || height < 5)
				return; // mouse dragging rectangle is too
			// small (perhaps the user just accidently
			// moved the mouse

			// now zoom to rectangle
			zoomToScreenRect(x, y, x + width, y + height);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		draggingStartX = e.getX();
		draggingStartY = e.getY();
		draggingCurrX = draggingStartX;
		draggingCurrY = draggingStartY;

		// take over focus
		getRendererPanel().requestFocusInWindow();
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// check if hit on any clickable object:
		boolean hitOnClickableObj = false;
		double[] lonLat = new double[2];
		getRenderer().screenToMap(e.getX(), e.getY(), lonLat);
		final double lon = lonLat[0];
		final double lat = lonLat[1];
		for (MapDisplayObject obj : getRenderer().clickableMapDisplayObjects) {
			if (obj.isPointInBBox(lon, lat)) {
				hitOnClickableObj = true;
				break;
			}
		}
		if (hitOnClickableObj)
			mainComponent.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		else
			mainComponent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		dragging = true;

		if (e.getModifiers() == (MouseEvent.BUTTON1_MASK)) {
			draggingCurrX = e.getX();
			draggingCurrY = e.getY();
		} else if (e.getModifiers() == (MouseEvent.BUTTON3_MASK)) {
			draggingCurrX = e.getX();
			draggingCurrY = e.getY();

			setDraggingRectangle(draggingStartX, draggingStartY, draggingCurrX, draggingCurrY);
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		int notches = e.getWheelRotation();
		boolean zoomIn = notches < 0;
		if (notches < 0) {
			notches = -notches;
		}
		for (int i = 0; i < notches; i++) {
			// Neither or both of Shift and Ctrl zoom; Ctrl alone tilts; Shift alone rotates.
			// Negative notches zoom in and increase tilt and rotation.
			if ((!m_bShiftKeyPressed && !m_bCtrlKeyPressed) || (m_bShiftKeyPressed && m_bCtrlKeyPressed)) {
				zoomAtScreenPos(zoomIn ? 0.75 : 1.5, e.getX(), e.getY()); // zoom in or out by one
				repaint(true);
			} else if (m_bCtrlKeyPressed) {
				// Tilt changes by one degree per notch and is kept within 0..90. At a limit
				// nothing is set or stored.
				double newTilt = getTiltDegree() + (zoomIn ? 1 : -1);
				if (newTilt < 0)
					newTilt = 0;
				if (newTilt > 90.0)
					newTilt = 90.0;
				if (newTilt != getTiltDegree()) {
					setTiltDegree(newTilt);
				}
			} else if (m_bShiftKeyPressed) {
				// Math.round rounds halves up, so the steps are uneven. Upward goes 0 -> 3 -> 6
				// (2.5 rounds to 3, 5.5 to 6); downward goes 6 -> 4 -> 2 (3.5 rounds to 4, 1.5 to
				// 2).
				double newRotation = Math.round(getRotationDegreeNorthClockwise() + (zoomIn ? 2.5 : -2.5));

				// mod 360:
				while (newRotation < 0) {
					newRotation += 360;
				}
				while (newRotation > 360) {
					newRotation -= 360;
				}
				if (newRotation != getRotationDegreeNorthClockwise()) {
					setRotation(newRotation);
				}
			}
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
		try {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_PAGE_UP:
				zoomIn();
				break;
			case KeyEvent.VK_PAGE_DOWN:
				zoomOut();
				break;

			case KeyEvent.VK_UP:
				scroll(1, 0, SCROLL_PERCENTAGE);
				break;
			case KeyEvent.VK_DOWN:
				scroll(-1, 0, SCROLL_PERCENTAGE);
				break;
			case KeyEvent.VK_LEFT:
				scroll(0, -1, SCROLL_PERCENTAGE);
				break;
			case KeyEvent.VK_RIGHT:
				scroll(0, 1, SCROLL_PERCENTAGE);
				break;

			case KeyEvent.VK_0:
			case KeyEvent.VK_NUMPAD0:
				setRotation(0);
				setTiltDegree(0);
				break;

			case KeyEvent.VK_2:
			case KeyEvent.VK_NUMPAD2:
				setDisplayMode3D(false);
				break;

			case KeyEvent.VK_3:
			case KeyEvent.VK_NUMPAD3:
				setDisplayMode3D(true);
				break;

			case KeyEvent.VK_SHIFT:
				// These flags change only through key events on the focused panel. mouseEntered
				// and mousePressed request focus for it.
				m_bShiftKeyPressed = true;
				break;
			case KeyEvent.VK_CONTROL:
				m_bCtrlKeyPressed = true;
				break;
			}
		} catch (Throwable t) {
			// Any failure, including Errors, is shown with an empty text.
			showMessageBox("", t);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		switch (e.getKeyCode()) {
		case KeyEvent.VK_SHIFT:
			m_bShiftKeyPressed = false;
			break;
		case KeyEvent.VK_CONTROL:
			m_bCtrlKeyPressed = false;
			break;
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {}

	public void flushTextureCache() {
		// This requires the 3D panel, and mapPanel3D is null when it could not be created.
		mapPanel3D.renderer.flushTextureCache();
	}

	public void toggleStack3DLayers() {
		mapPanel3D.renderer.toggleStack3DLayers();
	}

	/**
	 * navigates back to the previous map view (position, resolution, tilt and rotation)
	 */
	public void undo() {
		// Index 0 is the oldest view, so undo stops there. With no history the index is -1 and
		// nothing happens.
		if (positionIndex > 0) {
			positionIndex--;
			if (positions.get(positionIndex) != null) {
				resetMapViewToPositionParams();
			}
		}
	}

	/**
	 * navigates forwards to the next map view (position, resolution, tilt and rotation)
	 */
	public void redo() {
		// This stops when the current entry is the last one. With an empty history, -1 + 1 equals
		// the size 0, so nothing happens.
		if (positionIndex + 1 != positions.size()) {
			positionIndex++;
			if (positions.get(positionIndex) != null) {
				resetMapViewToPositionParams();
			}
		}
	}

	/**
	 * Every step passes repaint=false, and the final plain repaint() stores nothing, so moving
	 * through the history never adds entries. Centering comes first because
	 * setResolutionYMeterPerPixel zooms around the current center.
	 */
	private void resetMapViewToPositionParams() {
		final double[] pos = positions.get(positionIndex);
		this.centerMap(pos[0], pos[1], false, false);
		this.setResolutionYMeterPerPixel(pos[2], false);
		this.setTiltDegree(pos[3], false);
		this.setRotation(pos[4], false);
		this.repaint();
	}
}
