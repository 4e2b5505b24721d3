/*
 * Drives the map window through toolbar buttons, the goto field, key, mouse and wheel events sent
 * straight to the renderer panel, and the Options menu, then checks the view in MDContext terms:
 * centre, width, height, rotation, tilt and marked position. Expected values follow fixed steps:
 * pans move 40% of the view, zoom in scales the view to 0.75 and zoom out by 1.5. Result tests
 * feed a ResultRenderer and a ResultJTable with the local Result class, whose coords layout
 * depends on its type, and count pixels of the result colour in a painted image. Every test calls
 * open or starts a map itself first, which sets v and map.
 */
package com.velvorix.RDF_Viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvorix.RDF_Viewer.util.GenericResultMapObject;
import com.velvorix.RDF_Viewer.util.ResultJTable;
import com.velvorix.RDF_Viewer.util.ResultRenderer;
import com.velvorix.RDF_Viewer.util.ResultTableListener;
import com.velvorix.RDF_Viewer.util.ResultTableModel;
import com.velvorix.RDF_Viewer.util.ResultTextitem;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MapPanel3D;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

import org.junit.jupiter.api.Test;

/** Issue "Map window: navigation, Options menu, results drawn on the map". */
class MapWindowTest extends ViewerTestSupport
{
	/**
	 * Tolerance for comparing view sizes, angles and marked positions.
	 */
	private static final double EPS = 1e-6;

	private RDFViewerComponent v;
	/**
	 * The viewer's map component, set together with v.
	 */
	private MapComponent map;

	private void open() throws Exception
	{
		v = startWithMap();
		map = v.getMapComponent();
	}

	private MDContext view()
	{
		return map.getCurrentMDContext();
	}

	/**
	 * Returns the first toolbar button whose tooltip starts with the text, so a short prefix like
	 * "Pan left" is enough.
	 */
	private JButton tool(String tooltipStart)
	{
		for (Component c : v.getRdfToolBar().getComponents())
			if (c instanceof JButton && ((JButton) c).getToolTipText().startsWith(tooltipStart))
				return (JButton) c;
		throw new AssertionError("no tool " + tooltipStart);
	}

	private void press(String tooltipStart) throws Exception
	{
		onEdt(tool(tooltipStart)::doClick);
	}

	private void gotoText(String text) throws Exception
	{
		onEdt(() -> {
			v.getRdfToolBar().getGotoTextField().setText(text);
			v.getRdfToolBar().getGotoTextField().postActionEvent();
		});
	}

	private void assertCenter(double lon, double lat)
	{
		assertEquals(lon, view().getCurrentMapCenterX(), 1e-4, "lon");
		assertEquals(lat, view().getCurrentMapCenterY(), 1e-4, "lat");
	}

	/** switches to 3D, which asks to click into the display first */
	private void to3D(ThrowingRunnable action) throws Exception
	{
		later(action);
		clickLater(dialog("Please Click into the Display"), "OK");
		waitFor("3D mode", () -> map.getDisplayMode3D());
		// An empty onEdt task after the switch, so the caller continues only after that round trip
		// to the event thread.
		onEdt(() -> {});
	}

	@Test
	void toolbarPansZoomsRotatesTiltsSwitchesModeAndUndoes() throws Exception
	{
		open();
		// Latitude comes first in the goto text: this centres on longitude 10, latitude 50, with
		// no tilt or rotation, so pans move along the axes.
		gotoText("50 / 10 mpp=100 tilt=0 rot=0");
		double w = view().getCurrentMapWidth(), h = view().getCurrentMapHeight();

		press("Pan left");
		// A pan moves by 40% of the view: with width w, Pan left puts the centre at 10 - 0.4w.
		assertCenter(10 - 0.4 * w, 50);
		press("Pan right");
		press("Pan up");
		assertCenter(10, 50 + 0.4 * h);
		press("Pan down");
		assertCenter(10, 50);
		press("Zoom in");
		// Zoom in scales the width to 0.75; Zoom out then multiplies by 1.5, giving 0.75 × 1.5 =
		// 1.125 of the original width.
		assertEquals(0.75 * w, view().getCurrentMapWidth(), EPS);
		press("Zoom out");
		assertEquals(1.125 * w, view().getCurrentMapWidth(), EPS);
		press("view world");
		WgsRectangle r = map.getCurrentMapRectangle();
		assertEquals(List.of(-180.0, 180.0, -90.0, 90.0), List.of(r.left, r.right, r.bottom, r.top));

		press("Rotate left");
		// Angles wrap into 0 to 360: one Rotate right from north gives 358.
		assertEquals(3, map.getRotationDegreeNorthClockwise(), EPS);
		press("Rotate North");
		assertEquals(0, map.getRotationDegreeNorthClockwise(), EPS);
		press("Rotate right");
		assertEquals(358, map.getRotationDegreeNorthClockwise(), EPS);
		press("Tilt more");
		press("Tilt more");
		// Each Tilt more adds 1 degree; Tilt less after Reset tilt stays at 0.
		assertEquals(2, map.getTiltDegree(), EPS);
		press("Reset tilt");
		press("Tilt less");
		assertEquals(0, map.getTiltDegree(), EPS);

		JButton mode = tool("switch between 2D");
		// The mode button's icon is replaced on each switch, so the checks use identity.
		Icon icon2D = mode.getIcon();
		to3D(mode::doClick);
		assertTrue(map.getRendererPanel() instanceof MapPanel3D);
		Icon icon3D = mode.getIcon();
		assertNotSame(icon2D, icon3D);
		onEdt(mode::doClick);
		assertFalse(map.getDisplayMode3D());
		assertNotSame(icon3D, mode.getIcon());

		gotoText("50 / 10 mpp=100 tilt=0 rot=0");
		w = view().getCurrentMapWidth();
		h = view().getCurrentMapHeight();
		press("Pan left");
		press("Pan up");
		press("undo");
		// Undo steps back one view per press and redo replays them, so two redos restore both
		// pans.
		assertCenter(10 - 0.4 * w, 50);
		press("undo");
		assertCenter(10, 50);
		press("redo");
		press("redo");
		assertCenter(10 - 0.4 * w, 50 + 0.4 * h);
	}

	@Test
	void gotoFieldCentresMarksAndShowsThePosition() throws Exception
	{
		open();
		gotoText("52.52 / 13.40 mpp=50 tilt=30 rot=90");
		assertCenter(13.40, 52.52);
		assertEquals(50, view().getScaleYMeterPerPixel(), 1e-6);
		assertEquals(30, map.getTiltDegree(), EPS);
		assertEquals(90, map.getRotationDegreeNorthClockwise(), EPS);
		assertEquals(13.40, map.getMarkedPositionLon(), EPS);
		assertEquals(52.52, map.getMarkedPositionLat(), EPS);
		String shown = v.getRdfToolBar().getGotoTextField().getText();
		// The field echoes the view with latitude first and mpp as a decimal.
		assertTrue(shown.matches("52\\.52\\d* / 13\\.4\\d* mpp=50\\.0 tilt=30 rot=90"), shown);

		press("Zoom out");
		press("Pan left");
		assertNotSame(shown, v.getRdfToolBar().getGotoTextField().getText());
		// Typing back the earlier text restores both centre and scale.
		gotoText(shown);
		assertCenter(13.40, 52.52);
		assertEquals(50, view().getScaleYMeterPerPixel(), 1e-6);

		gotoText("somewhere");
		dialog("Invalid WGS84 coordinate used for setting mapview.");
		gotoText("52 / 13 mpp=5 zoom=2");
		// An unknown key such as zoom= brings up the syntax help rather than the
		// invalid-coordinate dialog.
		dialog(MapComponent.GOTO_LAT_LON_SYNTAX);
	}

	private void dispatchKey(int type, int code)
	{
		JPanel p = map.getRendererPanel();
		p.dispatchEvent(new KeyEvent(p, type, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	private void key(int type, int code) throws Exception
	{
		onEdt(() -> dispatchKey(type, code));
	}

	private void keyStroke(int code) throws Exception
	{
		key(KeyEvent.KEY_PRESSED, code);
		key(KeyEvent.KEY_RELEASED, code);
	}

	private void mouse(int id, int x, int y, int button) throws Exception
	{
		JPanel p = map.getRendererPanel();
		// A drag carries its button in the modifier mask and reports button 0; other events carry
		// the button itself.
		int mask = id == MouseEvent.MOUSE_DRAGGED ? InputEvent.getMaskForButton(button) : 0;
		onEdt(() -> p.dispatchEvent(new MouseEvent(p, id, System.currentTimeMillis(), mask, x, y, 1, false, id == MouseEvent.MOUSE_DRAGGED ? 0 : button)));
	}

	private void wheel(int x, int y, int notches) throws Exception
	{
		JPanel p = map.getRendererPanel();
		// Unit scrolling by one unit per notch; a negative notch count zooms in, as the tests
		// expect.
		onEdt(() -> p.dispatchEvent(new MouseWheelEvent(p, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, x, y, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, notches)));
	}

	private double[] lonLatAt(int x, int y)
	{
		double[] lonLat = new double[2];
		// screenToMap writes longitude to index 0 and latitude to index 1.
		view().screenToMap(x, y, lonLat);
		return lonLat;
	}

	@Test
	void keysAndMouseNavigateTheFocusedMap() throws Exception
	{
		open();
		// Entering the panel gives it focus, which key events need to reach the map.
		mouse(MouseEvent.MOUSE_ENTERED, 10, 10, MouseEvent.NOBUTTON);
		waitFor("focus on the map", () -> map.getRendererPanel().isFocusOwner());
		gotoText("50 / 10 mpp=100 tilt=10 rot=20");
		double h = view().getCurrentMapHeight();
		keyStroke(KeyEvent.VK_PAGE_UP);
		// PAGE_UP zooms in to 0.75, PAGE_DOWN out by 1.5, leaving 1.125 of the height.
		assertEquals(0.75 * h, view().getCurrentMapHeight(), EPS);
		keyStroke(KeyEvent.VK_PAGE_DOWN);
		assertEquals(1.125 * h, view().getCurrentMapHeight(), EPS);
		// Key 0 resets both rotation and tilt.
		keyStroke(KeyEvent.VK_0);
		assertEquals(0, map.getRotationDegreeNorthClockwise(), EPS);
		assertEquals(0, map.getTiltDegree(), EPS);
		double lat = view().getCurrentMapCenterY();
		keyStroke(KeyEvent.VK_UP);
		assertEquals(lat + 0.4 * view().getCurrentMapHeight(), view().getCurrentMapCenterY(), EPS);
		double lon = view().getCurrentMapCenterX();
		keyStroke(KeyEvent.VK_RIGHT);
		assertEquals(lon + 0.4 * view().getCurrentMapWidth(), view().getCurrentMapCenterX(), EPS);
		to3D(() -> dispatchKey(KeyEvent.KEY_PRESSED, KeyEvent.VK_3));
		keyStroke(KeyEvent.VK_2);
		assertFalse(map.getDisplayMode3D());

		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT);
		wheel(10, 10, -1);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT);
		// Shift plus one wheel notch rotates by 3 degrees; Ctrl plus two notches tilts by 2.
		assertEquals(3, map.getRotationDegreeNorthClockwise(), EPS);
		key(KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL);
		wheel(10, 10, -2);
		key(KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL);
		assertEquals(2, map.getTiltDegree(), EPS);
		// Reset before the wheel-zoom check so the screen-to-map mapping is untilted.
		keyStroke(KeyEvent.VK_0);

		double[] under = lonLatAt(100, 80);
		h = view().getCurrentMapHeight();
		wheel(100, 80, -1);
		assertEquals(0.75 * h, view().getCurrentMapHeight(), EPS);
		double[] still = lonLatAt(100, 80);
		// Wheel zoom keeps the point under the cursor fixed: the location at (100, 80) matches
		// before and after to 1e-9.
		assertEquals(under[0], still[0], 1e-9);
		assertEquals(under[1], still[1], 1e-9);

		double[] clicked = lonLatAt(120, 90);
		mouse(MouseEvent.MOUSE_CLICKED, 120, 90, MouseEvent.BUTTON1);
		// A left click centres on the clicked point and marks it.
		assertCenter(clicked[0], clicked[1]);
		assertEquals(clicked[0], map.getMarkedPositionLon(), EPS);

		clicked = lonLatAt(60, 70);
		// A right click marks the point and opens the viewer's popup menu.
		mouse(MouseEvent.MOUSE_CLICKED, 60, 70, MouseEvent.BUTTON3);
		assertEquals(clicked[0], map.getMarkedPositionLon(), EPS);
		assertEquals(clicked[1], map.getMarkedPositionLat(), EPS);
		assertTrue(v.getRightClickPopupMenu().isVisible());
		onEdt(() -> v.getRightClickPopupMenu().setVisible(false));

		double[] from = lonLatAt(100, 100), to = lonLatAt(150, 120);
		lon = view().getCurrentMapCenterX();
		lat = view().getCurrentMapCenterY();
		mouse(MouseEvent.MOUSE_PRESSED, 100, 100, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_DRAGGED, 150, 120, MouseEvent.BUTTON1);
		mouse(MouseEvent.MOUSE_RELEASED, 150, 120, MouseEvent.BUTTON1);
		// A left drag moves the centre by the map distance from press to release, so the grabbed
		// point follows the cursor.
		assertCenter(lon + from[0] - to[0], lat + from[1] - to[1]);

		WgsRectangle before = map.getCurrentMapRectangle();
		mouse(MouseEvent.MOUSE_PRESSED, 100, 100, MouseEvent.BUTTON3);
		mouse(MouseEvent.MOUSE_DRAGGED, 103, 150, MouseEvent.BUTTON3);
		mouse(MouseEvent.MOUSE_RELEASED, 103, 150, MouseEvent.BUTTON3);
		// A right drag only 3 pixels wide is not taken as a zoom box; the left edge stays.
		assertEquals(before.left, map.getCurrentMapRectangle().left, EPS);
		double[] topLeft = lonLatAt(100, 100), bottomRight = lonLatAt(180, 150);
		mouse(MouseEvent.MOUSE_PRESSED, 100, 100, MouseEvent.BUTTON3);
		mouse(MouseEvent.MOUSE_DRAGGED, 180, 150, MouseEvent.BUTTON3);
		mouse(MouseEvent.MOUSE_RELEASED, 180, 150, MouseEvent.BUTTON3);
		WgsRectangle r = map.getCurrentMapRectangle();
		// A right drag from (100, 100) to (180, 150) zooms to exactly that box.
		assertEquals(List.of(topLeft[0], bottomRight[0], bottomRight[1], topLeft[1]), List.of(r.left, r.right, r.bottom, r.top));
	}

	private BufferedImage paintMap() throws Exception
	{
		JPanel p = map.getRendererPanel();
		// An image of the panel's size, painted on the event thread, so pixels can be read
		// afterwards.
		BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
		onEdt(() -> p.paint(img.getGraphics()));
		return img;
	}

	@Test
	void optionsMenuSwitchesModeTogglesPinReloadsAndSetsTheBackground() throws Exception
	{
		Path db = sqliteMap("RDF_NODE", "RDF_LINK", "RDFPL_LINK");
		v = start("-d", db.toString());
		waitForMap(v);
		map = v.getMapComponent();

		to3D(menuItem(v, "Options", "2D/3D Display (= keys 2/3)")::doClick);
		onEdt(menuItem(v, "Options", "2D/3D Display (= keys 2/3)")::doClick);
		assertFalse(map.getDisplayMode3D());

		boolean pin = map.showMarkedPosition;
		onEdt(menuItem(v, "Options", "Show/Hide Pin")::doClick);
		assertEquals(!pin, map.showMarkedPosition);

		assertFalse(v.getMap().tableExists("RDF_ADMIN"));
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db))
		{
			c.createStatement().execute("CREATE TABLE RDF_ADMIN(ID INTEGER)");
		}
		onEdt(menuItem(v, "Options", "Reload Display/Attribute Layers")::doClick);
		// After Reload the table created behind the viewer's back is found, here by its lower-case
		// name.
		assertTrue(v.getMap().tableExists("rdf_admin"));

		onEdt(menuItem(v, "Options", "Reload Textures")::doClick);
		onEdt(menuItem(v, "Options", "Stack 3D Layers")::doClick);

		later(menuItem(v, "Options", "Background Color")::doClick);
		JDialog chooser = dialog("Choose Background Color");
		onEdt(() -> find(chooser, JColorChooser.class).setColor(new Color(10, 200, 30)));
		clickLater(chooser, "OK");
		waitFor("background colour", () -> new Color(10, 200, 30).equals(map.getBackgorundColor()));
		// The corner pixel at (3, 3) shows the chosen background colour.
		assertEquals(new Color(10, 200, 30).getRGB(), paintMap().getRGB(3, 3));
		assertNull(shownDialog("Error"));
	}

	/** a result row that can also be drawn */
	static class Result extends GenericResultMapObject implements ResultTextitem
	{
		final int type;
		/**
		 * Layout by type: a point takes lat, lon; a straight takes lat, lon, lat, lon; polylines
		 * take lat, lon, z triples.
		 */
		final double[] coords;

		Result(String label, int type, double... coords)
		{
			super(label);
			this.type = type;
			this.coords = coords;
		}

		public double getLatWgs() { return type == TYPE_POINT ? coords[0] : 0; }
		public double getLonWgs() { return type == TYPE_POINT ? coords[1] : 0; }
		public double[] getLats() { return type == TYPE_STRAIGHT ? new double[] { coords[0], coords[2] } : null; }
		public double[] getLons() { return type == TYPE_STRAIGHT ? new double[] { coords[1], coords[3] } : null; }
		public double[] getLatLonZ() { return type == TYPE_POLYLINE ? coords : null; }
		/**
		 * The second part is one degree south and west of the first point: coords 50, 10 give 49,
		 * 9, 0.
		 */
		public List<double[]> getLatLonZList() { return type == TYPE_MULTIPOLYLINE ? List.of(coords, new double[] { coords[0] - 1, coords[1] - 1, 0 }) : null; }
		public int getType() { return type; }
		public String getContentAsText(String lineSeparator) { return getLabel() + lineSeparator + type; }
		/**
		 * A Result built without coords has no geometry, which the result table greys out.
		 */
		public boolean hasGeometry() { return coords.length > 0; }
	}

	private int velvetPixels(BufferedImage img)
	{
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == new Color(230, 0, 172).getRGB())
					n++;
		return n;
	}

	private void assertRect(double left, double right, double bottom, double top)
	{
		WgsRectangle r = map.getCurrentMapRectangle();
		assertEquals(List.of(left, right, bottom, top), List.of(r.left, r.right, r.bottom, r.top));
	}

	@Test
	void resultsAreDrawnAndShownAtTheirBox() throws Exception
	{
		open();
		ResultRenderer results = new ResultRenderer(v);
		results.add(new Result("point", GenericResultMapObject.TYPE_POINT, 50, 10));
		results.add(new Result("line", GenericResultMapObject.TYPE_STRAIGHT, 50, 10, 51, 11));
		onEdt(() -> results.showResult());
		// The box holds lon 10 to 11 and lat 50 to 51; the view adds half the extent on each side:
		// 10 - 0.5 = 9.5, 11 + 0.5 = 11.5, and 49.5 to 51.5 for lat.
		assertRect(9.5, 11.5, 49.5, 51.5);
		assertTrue(velvetPixels(paintMap()) > 50);

		results.clear();
		results.addAll(List.of(new Result("polyline", GenericResultMapObject.TYPE_POLYLINE, 50, 10, 0, 52, 14, 0)));
		onEdt(() -> results.showResult());	// shown at its box before any render
		// Lon 10 to 14 and lat 50 to 52 gain 2 and 1 on each side: 8 to 16 and 49 to 53.
		assertRect(8, 16, 49, 53);
		assertTrue(velvetPixels(paintMap()) > 50);

		results.clear();
		results.addAll(Set.of(new Result("multi", GenericResultMapObject.TYPE_MULTIPOLYLINE, 50, 10, 0, 52, 14, 0)));
		onEdt(() -> results.showResult());
		// The second part adds lon 9 and lat 49: lon 9 to 14 gains 2.5 (6.5 to 16.5), lat 49 to 52
		// gains 1.5 (47.5 to 53.5).
		assertRect(6.5, 16.5, 47.5, 53.5);

		results.clear();
		results.add(new Result("no coordinates", GenericResultMapObject.TYPE_POINT, 0, 0));
		onEdt(() -> results.showResult());	// the view stays
		assertRect(6.5, 16.5, 47.5, 53.5);

		onEdt(() -> map.setMapRectangle(8, 9, 48, 49));
		// BBOX lists bottom, left, top, right with lat before lon; PROX gives the centre's lat and
		// lon, then 500.
		assertEquals("BBOX=48.0,8.0,49.0,9.0,", results.getBBoxForCurrentView());
		assertEquals("PROX=48.5,8.5,500", results.getPROXcurrentMapPosition());
	}

	@Test
	void resultTableGreysRowsWithoutGeometryAndCentresOnSelection() throws Exception
	{
		open();
		// The first row has no coords, hence no geometry.
		List<Result> rows = List.of(new Result("no geometry", GenericResultMapObject.TYPE_POINT), new Result("Berlin", GenericResultMapObject.TYPE_POINT, 52.5, 13.4));
		class Model extends AbstractTableModel implements ResultTableModel
		{
			private static final long serialVersionUID = 1L;
			public int getRowCount() { return rows.size(); }
			public int getColumnCount() { return 1; }
			public Object getValueAt(int row, int col) { return rows.get(row).getLabel(); }
			public ResultTextitem getValueAtRow(int row, JTable tab) { return rows.get(row); }
		}
		ResultJTable table = new ResultJTable(new Model());
		ResultRenderer results = new ResultRenderer(v);
		table.getSelectionModel().addListSelectionListener(new ResultTableListener(table, results));
		Color grey = UIManager.getColor("TextField.inactiveBackground");
		onEdt(() -> {
			table.setAutoCreateRowSorter(true);
			// Sorting by label puts Berlin first, so view rows are the reverse of model rows, and
			// the greying must follow each view row's own item.
			table.getRowSorter().toggleSortOrder(0);	// view rows: Berlin, no geometry
			assertNotSame(grey, table.prepareRenderer(table.getCellRenderer(0, 0), 0, 0).getBackground());
			assertEquals(grey, table.prepareRenderer(table.getCellRenderer(1, 0), 1, 0).getBackground());
			table.setRowSelectionInterval(0, 0);
		});
		// The tooltip is the item's text with "<br />" as separator: label, then type, 0 here.
		assertEquals("<html>Berlin<br />0</html>", table.getToolTipText());
		// Selecting the row centres the map on its point, marks it, and logs its text.
		assertCenter(13.4, 52.5);
		assertEquals(13.4, map.getMarkedPositionLon(), EPS);
		assertContains(find(v, javax.swing.JTextArea.class).getText(), "Berlin\n0\n");
		onEdt(() -> {
			table.setRowSelectionInterval(0, 1);
			// A selected row takes the selection background even without geometry.
			assertEquals(table.getSelectionBackground(), table.prepareRenderer(table.getCellRenderer(1, 0), 1, 0).getBackground());
		});
	}

	@Test
	void clickableMapObjectsShowTheHandAndCallTheirListener() throws Exception
	{
		open();
		gotoText("50 / 10 mpp=100");
		List<String> clicks = new ArrayList<>();
		double[] at = lonLatAt(200, 200);
		double d = 0.001;
		// The object's corners are lat, lon, z triples, so at[1], the latitude, comes first; the
		// box spans 0.001 degrees around the point under (200, 200).
		view().clickableMapDisplayObjects.add(new MapDisplayObject("junction A", new double[] { at[1] - d, at[0] - d, 0, at[1] + d, at[0] + d, 0 },
				(obj, lon, lat, e) -> clicks.add(obj.name)));

		mouse(MouseEvent.MOUSE_MOVED, 200, 200, MouseEvent.NOBUTTON);
		// Hovering over a clickable object sets the hand cursor on the viewer, and leaving it
		// restores the default.
		assertEquals(Cursor.HAND_CURSOR, v.getCursor().getType());
		mouse(MouseEvent.MOUSE_MOVED, 20, 20, MouseEvent.NOBUTTON);
		assertEquals(Cursor.DEFAULT_CURSOR, v.getCursor().getType());

		mouse(MouseEvent.MOUSE_CLICKED, 200, 200, MouseEvent.BUTTON1);
		assertEquals(List.of("junction A"), clicks);

		view().clickableMapDisplayObjects.add(new MapDisplayObject("junction B", new double[] { at[1] - d, at[0] - d, 0, at[1] + d, at[0] + d, 0 },
				(obj, lon, lat, e) -> clicks.add(obj.name)));
		// With two objects under the click a popup asks which one, placed at the click point; its
		// second item is the object added second.
		mouse(MouseEvent.MOUSE_CLICKED, 200, 200, MouseEvent.BUTTON1);
		JPopupMenu choice = shownPopup();
		onEdt(() -> {
			Point at200 = map.getRendererPanel().getLocationOnScreen();
			at200.translate(200, 200);
			assertEquals(at200, choice.getLocationOnScreen());
		});
		JMenuItem b = (JMenuItem) choice.getComponent(1);
		assertEquals("junction B", b.getText());
		onEdt(b::doClick);
		assertEquals(List.of("junction A", "junction B"), clicks);
	}
}
