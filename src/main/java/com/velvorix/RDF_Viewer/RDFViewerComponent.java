/*
 * Builds and runs the viewer's main window for map databases. The constructor loads per-user
 * session properties, routes log4j output to the console and to an in-window log panel, builds the
 * menu bar, and puts a map-connection chooser on the left of a split layout. When a connection is
 * opened, mapLoaded stores the map and, on the Swing event thread, replaces the chooser with the
 * map renderer, adds a toolbar and loads the configured plugins. Plugin panels are registered by
 * name into a menu and move between three states: listed only in a menu, shown as a tab in the
 * right-hand tabbed pane, or shown in their own frame. Update checks read version listings over
 * HTTP, using proxy settings from the session, and hand the chosen download to an external copy
 * process, while shutdown writes map history, window geometry and the current view back to the
 * session file and then exits.
 */
package com.velvorix.RDF_Viewer;

import com.velvorix.RDF_Viewer.rdf_map_opener.ConnectionDialog;
import com.velvorix.RDF_Viewer.rdf_map_opener.MapConnectData;
import com.velvorix.clipper.gui.ClipperPanel;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.w3c.dom.Element;

/**
 * Top-level frame. It owns the session Properties, the plugin window list and the right-click
 * popup menu, which other components reach through the public getters and the pluginWindow*
 * methods.
 */
public class RDFViewerComponent extends JFrame
{
	/**
	 * Menu titles used as lookup keys. getMenu compares them case-insensitively with the texts of
	 * the menus on the bar, so callers of pluginWindowRegister must pass one of these titles for a
	 * menu that the constructor actually created.
	 */
	public static final String			FILE_MENU							= "File";
	public static final String			OPTIONS_MENU						= "Options";
	public static final String			VISUALS_MENU						= "Visuals";
	public static final String			RDFCONTENT_MENU						= "RDF Content";
	public static final String			SERVICES_MENU						= "Live Services";
	public static final String			TOOLS_MENU							= "Tools";
	public static final String			OTHER_MENU							= "Other";
	public static final String			POIXML_MENU	= "Poi Xml";

	private static final long			serialVersionUID					= 1L;
	/**
	 * Days between automatic update checks. The code converts them to milliseconds as
	 * 1000L*60*60*24*30 = 2,592,000,000, which only fits because the leading 1000L makes the
	 * product a long rather than an int.
	 */
	private static final long			UPDATE_CHECK_PERIOD_DAYS			= 30;
	/**
	 * Session key under which setDbListServerUrl stores the resolved catalog URL, so the value
	 * survives to the next start.
	 */
	private static final String			MAP_DB_CATALOG_URL_PROPERTY			= "map_db_catalog_url";
	/**
	 * Compared with the "nlp_app_code" session property in the constructor to set isInternalUser.
	 */
	private static final String			HERE_INTERNAL_USER_KEY				= "YOUR_INTERNAL_USER_KEY";
	/**
	 * Catalog URL used when neither the caller of setDbListServerUrl nor the session supplies one.
	 */
	static final String					DEFAULT_MAP_DB_CATALOG_URL			= "http://catalog-server.example:10808/map-db-catalog/getcached.jsp";
	
	/**
	 * Path of the session properties file in the user's home directory. The constructor reads it
	 * and saveSessionState overwrites it.
	 */
	private String userSessionStateFilePath;
	private JMenuBar menuBar;
	private RDFViewerToolbar navBar;
	protected MapComponent mapComponent;
	private JSplitPane leftRightSplit;	// left/right split
	private JSplitPane upperLowerSplit;	// upper/lower split: plugin tabs | log panel
	/**
	 * Holds docked plugin panels. pluginWindowShow, pluginWindowHide and the undocked frame's
	 * close handler add and remove tabs here, and each tab header is a PluginsTabPanelLabel.
	 */
	JTabbedPane rightUpperTabbedPane;
	private JPanel logPanel;
	/**
	 * Line limit handed to the log panel appender. The Set button parses the text field into both
	 * this field and the appender.
	 */
	private int logTextMaxLines = 10000;
	private JTextField logLimitTextField;
	/**
	 * Flipped by the "lock" toggle button and copied into the log panel appender, which stops
	 * auto-scrolling while it is set.
	 */
	private boolean scrollLocked = false;
	/**
	 * Current GUI log threshold, read from "log-level-gui". setLogLevel and setLogfile compare it
	 * with a newly chosen level to decide whether logger levels must be lowered.
	 */
	private Level logLevel = Level.DEBUG;
	private JButton selectLogFile;
	final Logger logger = Logger.getLogger(getClass());
	private RDFLogPanelAppender logPanelAppender;
	private ConsoleAppender consoleAppender;
	/**
	 * Open map connection. It is null until mapLoaded sets it, and it is set before the renderer,
	 * toolbar and plugins are built.
	 */
	public Map map;
	Plugins plugins;
	/**
	 * Registered plugin panels, each with its display state and, when undocked, its frame. Lookups
	 * are linear scans by container name, and pluginWindowRegister rejects duplicate names.
	 */
	private List<PluginWindowListELement> pluginWindowList;
	private JPopupMenu rightClickPopupMenu;
	/**
	 * Position of the most recent openRightClickPopupMenu call, kept so popup menu actions can ask
	 * where the click happened.
	 */
	private int rightClickPopupMenuX;
	private int rightClickPopupMenuY;
	/**
	 * Popup submenus by group name, so getRightClickPopupMenu(group) creates each group's submenu
	 * only once.
	 */
	private HashMap<String, JMenu> menuHM = new HashMap<String, JMenu>();

	//following variables are used for RDFViewerComponent.checkForUpdates()
	private String version;
	/**
	 * Build time in epoch milliseconds, shown as a Date in the About box and in the update dialog.
	 */
	private long buildTime;
	/**
	 * Update sites tried in list order by getUrlsDatesAndTextForUpdate, which stops at the first
	 * site that answers.
	 */
	private List<String> updateUrl;
	/**
	 * Epoch milliseconds after which delayedUpdateCheck starts a background check.
	 */
	private long nextUpdateCheck;
	/**
	 * Proxy settings loaded from the session in the constructor, where an empty string means unset
	 * and the port defaults to 80. httpRequestPart1 uses them, and doRdfViewerUpdate passes them
	 * to the updater process.
	 */
	String httpProxyHost = "";
	int httpProxyPort = 80;
	public String httpProxyUsername = "";
	String httpProxyPassword = "";

	/**
	 * Optional start-up file describing a database to open immediately. The constructor treats
	 * null, an empty string and the text "null" alike, as no file.
	 */
	public String initialLoadDatabaseFilePath;
	public RDFViewerProperties userSessionState;
	private String pluginConfigFilePath;
	public MapConfigPanel mapConfigPanel;
	/**
	 * Catalog URL resolved by setDbListServerUrl and passed to the ConnectionDialog.
	 */
	String dbListServerUrl;
	private String m_strShowThisPlugin;//specify to open a specific window instead of the last open one
	private String m_strShowThisPosition;// position given on the command line
	private boolean isInternalUser;
	private ConnectionDialog chooseMapPanel;
	private String additionalForeignKeysFilePath;
	private ClipperPanel clipperPanel;


	/**
	 * ctor.
	 * @param initialLoadDatabaseFilePath	optional, can be null
	 * @param strShowThisPlugin 			specify to open a specific window instead of the last open one
	 * @param strShowThisPosition 			position given on the command line
	 * @throws Exception
	 */
	public RDFViewerComponent(String appVersion, long appBuildTime, List<String> appUpdateUrl, 
			String initialLoadDatabaseFilePath, String pluginConfigFilePath, String additionalForeignKeysFilePath, 
			String strShowThisPlugin, String strShowThisPosition, boolean bUpdateNow) throws Exception 
	{
		// The order below matters. Session properties must be loaded before the proxy, catalog
		// URL, log level and window geometry are read from them. The console appender must be
		// attached before the update-only fast path returns, so the progress of that path is
		// visible.
		version = appVersion;
		buildTime = appBuildTime;
		updateUrl = appUpdateUrl;
		this.initialLoadDatabaseFilePath = initialLoadDatabaseFilePath;
		this.pluginConfigFilePath = pluginConfigFilePath;
		this.additionalForeignKeysFilePath = additionalForeignKeysFilePath;
        m_strShowThisPlugin = strShowThisPlugin;
        m_strShowThisPosition = strShowThisPosition;
		pluginWindowList = new ArrayList<PluginWindowListELement>();
		
		// The session file is RDFViewerSession.properties in the directory named by the user.home
		// system property.
		userSessionStateFilePath = System.getProperties().getProperty("user.home") + "/RDFViewerSession.properties";
		userSessionState = new RDFViewerProperties();
		try
		{
			// A missing or unreadable session file is ignored. The property set then stays empty,
			// and each later lookup falls back to its own default.
			try (Reader in = new InputStreamReader(new FileInputStream(userSessionStateFilePath)))
			{	userSessionState.load(in);
			}
		}
		catch (IOException e)
		{}

		// http proxy parameters
		httpProxyHost = userSessionState.getProperty("httpProxyHost");
		if (httpProxyHost == null) httpProxyHost = "";
		String httpProxyPortS = userSessionState.getProperty("httpProxyPort");
		// A stored port that is not a number makes Integer.parseInt throw NumberFormatException,
		// and that exception leaves the constructor.
		if (httpProxyPortS != null)	httpProxyPort = Integer.parseInt(httpProxyPortS);
		httpProxyUsername = userSessionState.getProperty("httpProxyUsername");
		if (httpProxyUsername == null) httpProxyUsername = "";
		httpProxyPassword = userSessionState.getProperty("httpProxyPassword");
		if (httpProxyPassword == null) httpProxyPassword = "";
		
		// url of list of available database 
		setDbListServerUrl(null);
		
		// check whether the user is an internal user
		String intKey = userSessionState.getProperty("nlp_app_code");
		// A missing property gives null, which makes the flag false.
		isInternalUser =  (intKey != null && intKey.equals(HERE_INTERNAL_USER_KEY)); 

		// logging / console
		logLevel = Level.toLevel(userSessionState.getProperty("log-level-gui"), Level.DEBUG);
		Logger.getRootLogger().setLevel(Level.WARN);
		Logger.getRootLogger().setAdditivity(true);
		Logger.getLogger("com.velvorix").setLevel(logLevel);
		Logger.getLogger("com.nokia").setLevel(logLevel);
		PatternLayout logLayout = new PatternLayout("%d{yy-MM-dd HH:mm:ss}[%c{1}]%-5p: %m%n");
		consoleAppender = new ConsoleAppender(logLayout, "System.out");
		consoleAppender.setThreshold(logLevel);
		Logger.getLogger("com.velvorix").addAppender(consoleAppender);
		Logger.getLogger("com.nokia").addAppender(consoleAppender);
		// the console shows what the update fast path logs, too
		if (bUpdateNow)
		{// fast path - only do the update. do not launch the swing UI.
			quietUpdateRdfViewer();
			return;
		}


		// The panel appender is attached to the same two package loggers, with the same threshold
		// as the console appender. Its text area is wrapped in a scroll pane further down.
		logPanelAppender = new RDFLogPanelAppender(
					logTextMaxLines);
		logPanelAppender.setThreshold(logLevel);
		Logger.getLogger("com.velvorix").addAppender(logPanelAppender);
		Logger.getLogger("com.nokia").addAppender(logPanelAppender);
		logPanel = new JPanel(new BorderLayout());

		JPanel logTitlePanel = new JPanel(new BorderLayout());
		logTitlePanel.add(new JLabel("Log"), BorderLayout.WEST);
		
		JPanel logTitlePanelCenter = new JPanel();
		logTitlePanelCenter.add(new JLabel("Max lines: "));
		logLimitTextField = new JTextField(Integer.toString(logTextMaxLines), 6);
		logLimitTextField.setToolTipText("Maximum log text size (number characters) shown in this window");
		logTitlePanelCenter.add(logLimitTextField);
		JButton setMaxButton = new JButton("Set");
		setMaxButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Text that is not a number throws inside this listener, and in that case neither
				// limit is changed.
				logTextMaxLines = Integer.parseInt(logLimitTextField.getText());
			    logPanelAppender.logTextMaxLines = logTextMaxLines;
			}
		});
		logTitlePanelCenter.add(setMaxButton);
		JButton clearButton = new JButton("Clear");
		clearButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{   logPanelAppender.clearLogArea();
			}
		});
		logTitlePanelCenter.add(clearButton);
		
		JPanel logTitlePanelEast = new JPanel(new BorderLayout());
		selectLogFile = new JButton("log to file");
		selectLogFile.setToolTipText("Select a log file...");
		selectLogFile.addActionListener(new ActionListener()
		{ 
			public void actionPerformed(ActionEvent e)
			{   setLogfile(e);
			}
		});
		logTitlePanelCenter.add(selectLogFile, BorderLayout.WEST);
		JComboBox logLevelChooser = new JComboBox(new String[]{
			Level.ALL.toString(),	Level.TRACE.toString(),
			Level.DEBUG.toString(),	Level.INFO.toString(),
			Level.WARN.toString(),	Level.ERROR.toString(),
			Level.FATAL.toString(),	Level.OFF.toString()});
		logLevelChooser.setToolTipText("Set the level of verbosity for the log messages\nin the log area below.");
		logLevelChooser.addItemListener(new ItemListener()
		{ 
			public void itemStateChanged(ItemEvent e)
			{   setLogLevel(e);
			}
		});
		// The combo box starts with its first entry, ALL, selected. Selecting the stored level
		// after the listener is attached therefore fires setLogLevel when that level differs from
		// ALL, and setLogLevel re-applies the level, logs it and writes it back to the session.
		logLevelChooser.setSelectedItem(logLevel.toString());
		logTitlePanelCenter.add(logLevelChooser, BorderLayout.CENTER);
		logTitlePanel.add(logTitlePanelCenter, BorderLayout.CENTER);
		
		JToggleButton scrollLock = new JToggleButton("lock");
		scrollLock.setToolTipText("Click to stop automatic scrolling to the newest line");
		scrollLock.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				scrollLocked = !scrollLocked;
				logPanelAppender.setScrollLocked(scrollLocked);
			}
		});
		logTitlePanelEast.add(scrollLock, BorderLayout.EAST);
		
		logTitlePanel.add(logTitlePanelEast, BorderLayout.EAST);
		logPanel.add(logTitlePanel, BorderLayout.NORTH);

		// The version is appended to the title only when one was supplied. mapLoaded later appends
		// the map name and may replace "RDF" with "LDM".
		setTitle("Exampleco RDF Viewer" + ((version == null) ? "" : (" " + version)));
		setIconImage(ImageLoader.readImage("icons/viewer_logo.png"));
		
		// Menus are added to the bar in the order below. getMenu finds them by title, so plugin
		// registration can only target the menus created in this constructor.
		menuBar = new JMenuBar();
	    setJMenuBar(menuBar);

		JMenu filemenu = new JMenu(FILE_MENU);
		filemenu.setMnemonic('F');

		JMenuItem exitItem = new JMenuItem("Exit");
		exitItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e){
				shutdown();
			}
		});
		filemenu.add(exitItem);
		filemenu.addSeparator();
		menuBar.add(filemenu);
		
		JMenu optionMenu = new JMenu(OPTIONS_MENU);
		optionMenu.setMnemonic('O');
		menuBar.add(optionMenu);

		// options menu: global app settings
		//
		JMenuItem settingsItem = new JMenuItem("Settings");
		settingsItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e){
				showConfigDialog();
			}
		});
		optionMenu.add(settingsItem);

		// menu option: toggle 2D/3D display
		JMenuItem toggle2D3D = new JMenuItem("2D/3D Display (= keys 2/3)");
		toggle2D3D.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e){
				try
				{	getMapComponent().setDisplayMode3D(!getMapComponent().getDisplayMode3D());
				}
				catch (Throwable t)
				{
					String msg = "Error toggling 2D/3D display";
					logger.error(msg, t);
					showErrorMessageBox(msg, t);
				}
			}
		});
		optionMenu.add(toggle2D3D);

		// menu option: show / hide pin
		JMenuItem hidePinMenu = new JMenuItem("Show/Hide Pin");
		hidePinMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e){
				// Flips the renderer's flag for showing the marked position, then repaints the
				// frame so the change is visible.
				getMapComponent().showMarkedPosition = !getMapComponent().showMarkedPosition;
				repaint();
			}
		});
		optionMenu.add(hidePinMenu);

		// option menu: clear map tile in-memory cache
		JMenuItem clearCacheMenu = new JMenuItem("Reload Display/Attribute Layers");
		clearCacheMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e){
				// Drops the map's in-memory tile cache, so display and attribute layers are
				// fetched again on the next repaint.
				map.clearTileCache();
				repaint();
			}
		});
		optionMenu.add(clearCacheMenu);

		// option menu: reload textures
		JMenuItem reloadTexturesMenu = new JMenuItem("Reload Textures");
		reloadTexturesMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e){
				getMapComponent().flushTextureCache();
				repaint();
			}
		});
		optionMenu.add(reloadTexturesMenu);

		// option menu: stack 3d layers on top of each other rather than next to each other
		JMenuItem toggleStack3DLayersMenu = new JMenuItem("Stack 3D Layers");
		toggleStack3DLayersMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e){
				getMapComponent().toggleStack3DLayers();
				repaint();
			}
		});
		optionMenu.add(toggleStack3DLayersMenu);
		
		// option menu: set background color
		JMenuItem bgColorMenu = new JMenuItem("Background Color");
		bgColorMenu.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e){
				try
				{	Color curCol = getMapComponent().getBackgorundColor();
					// showDialog returns null when the user cancels, and in that case the
					// background color is left unchanged.
					Color newColor = JColorChooser.showDialog(RDFViewerComponent.this, "Choose Background Color", curCol);
					if (newColor != null)
						getMapComponent().setBackgroundColor(newColor);
				}
				catch (Throwable t)
				{
					String msg = "Error setting background color";
					logger.error(msg, t);
					showErrorMessageBox(msg, t);
				}
			}
		});
		optionMenu.add(bgColorMenu);
		
		JMenu rdfContent = new JMenu(RDFCONTENT_MENU);
		rdfContent.setMnemonic('R');
		menuBar.add(rdfContent);
		
		JMenu visualsMenu = new JMenu(VISUALS_MENU);
		visualsMenu.setMnemonic('V');
		menuBar.add(visualsMenu);
		
		JMenu poiXmlMenu = new JMenu(POIXML_MENU);
		poiXmlMenu.setMnemonic('P');
		menuBar.add(poiXmlMenu);
		
		JMenu servicesMenu = new JMenu(SERVICES_MENU);
		servicesMenu.setMnemonic('S');
		menuBar.add(servicesMenu);
		
		JMenu otherMenu = new JMenu(OTHER_MENU);
		otherMenu.setMnemonic('E');
		menuBar.add(otherMenu);
		
		JMenu toolsMenu = new JMenu(TOOLS_MENU);
		toolsMenu.setMnemonic('t');
		menuBar.add(toolsMenu);

		// The clipper panel shares the session properties. It is hidden and registered under
		// Tools, so it appears only as a menu entry until the user chooses it.
		clipperPanel = new ClipperPanel(userSessionState);
		clipperPanel.setName("Create RDF Clip");
		clipperPanel.setSize(500, 350);
		clipperPanel.setVisible(false);
		pluginWindowRegister(clipperPanel, TOOLS_MENU);
		
		JMenu helpmenu = new JMenu("Help");
		helpmenu.setMnemonic('H');

		// doc menu item
		JMenuItem docItem = new JMenuItem("Documentation");
		docItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{   showDoc();
			}
		});
		helpmenu.add(docItem);

		menuBar.add(helpmenu);

		// about menu item
		JMenuItem aboutItem = new JMenuItem("About RDFViewer...");
		aboutItem.addActionListener(new ActionListener()
		{ public void actionPerformed(ActionEvent e){
			Calendar cal= Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			JOptionPane.showMessageDialog(RDFViewerComponent.this, 
					"RDFViewer\n" + 
					"(C) EXAMPLECO 2008-" + cal.get(Calendar.YEAR) + "\n" + 
					"Version " + version + "\n" + 
					"Build " + new Date(buildTime),
							"About RDFViewer", JOptionPane.INFORMATION_MESSAGE);
		}
		});
		helpmenu.add(aboutItem);

		// update menu item
		JMenuItem updateItem = new JMenuItem("Update RDFViewer...");
		updateItem.addActionListener(new ActionListener()
		{ public void actionPerformed(ActionEvent e){
			try
			{
				// Passing true marks the check as requested by the user, so the version dialog
				// opens even when the newest listed version is already installed.
				checkForUpdates(true);
			}
			catch (Exception e1)
			{
				String msg =  "Error checking for updates";
				logger.error(msg, e1);
				showErrorMessageBox(msg, e1);
			}
		}
		});
		helpmenu.add(updateItem);

		// release notes menu item
		JMenuItem releaseNotesItem = new JMenuItem("Release Notes");
		releaseNotesItem.addActionListener(new ActionListener()
		{ public void actionPerformed(ActionEvent e){
				showReleaseNotes();
		}
		});
		helpmenu.add(releaseNotesItem);
		helpmenu.addSeparator();
		menuBar.add(helpmenu);
		
		// upper tabbed pane contains enabled plugin panels as right-docked panels (map is the "left" panel)
		rightUpperTabbedPane = new JTabbedPane();

		// The right side of the main split is a tabbed pane for plugins above the log panel. Both
		// the divider and the resize weight are 0.75, so the upper pane gets three quarters of any
		// extra height.
		JScrollPane logScrollPane = new JScrollPane(logPanelAppender.getLogArea(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		logPanel.add(logScrollPane, BorderLayout.CENTER);
		upperLowerSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, false, rightUpperTabbedPane, logPanel);
		upperLowerSplit.setDividerLocation(0.75);
		upperLowerSplit.setResizeWeight(0.75);
		upperLowerSplit.setDividerSize(10);
		upperLowerSplit.setBorder(null);
		upperLowerSplit.setOneTouchExpandable(true);

		// The map list panel and the chooser are built before the optional initial load, because
		// that load goes through chooseMapPanel.openMap.
		mapConfigPanel = new MapConfigPanel(this, "Available Maps", userSessionState);
		// Creates leftRightSplit for the first time, with the chooser as its left component.
		createChooseMapPanel();

		//initial load of a db at start
		if (initialLoadDatabaseFilePath != null && !initialLoadDatabaseFilePath.equalsIgnoreCase("null") && (initialLoadDatabaseFilePath.length() > 0))
		{
			logger.info("Loading database '" + initialLoadDatabaseFilePath + "' immediately...");
			try
			{
				MapConnectData newConn = null;
				try (FileInputStream inputStream = new FileInputStream(initialLoadDatabaseFilePath))
				{
					// Reads up to 10000 bytes. A file that starts with the ASCII bytes "SQLite" is
					// opened as an SQLite database through its absolute path. Any other file is
					// treated as text: trim strips the trailing NUL bytes of the unused buffer,
					// and the first two space-separated tokens are passed in swapped order, so the
					// text "A B" gives MapConnectData("B", "A", ...). Text with fewer than two
					// tokens throws, and that error is caught below.
					byte[] buf = new byte[10000];
					inputStream.read(buf);
					if (buf[0]=='S' && buf[1]=='Q' && buf[2]=='L' && buf[3]=='i' && buf[4]=='t' && buf[5]=='e')
						newConn = new MapConnectData("jdbc:sqlite:/"+new File(initialLoadDatabaseFilePath).getAbsolutePath(), "", null, null, null);
					else
					{
						String[] db = new String(buf).trim().split(" ");
						newConn = new MapConnectData(db[1], db[0], null, null, null);
					}
				}
				// Failures while reading the file or opening the connection are logged and shown
				// in an info box, and start-up continues with the chooser.
				chooseMapPanel.openMap(newConn);
			}
			catch (Exception ex)
			{
				String msg = "Error looking up database description from file path '" + initialLoadDatabaseFilePath + "'";
				logger.error(msg, ex);
				showInfoMessageBox(msg);
			}
		}

		// add 'create empty database + user' option
		JPanel dbAdminPanel = new JPanel();
		dbAdminPanel.setName("Create empty Database + User for RDF");

		// The admin panel receives the chooser and this frame, and is registered hidden under
		// Tools like the clipper panel.
		dbAdminPanel.add(new CreateDatabaseAndUserPanel(userSessionState, chooseMapPanel, this));

		dbAdminPanel.setSize(500, 350);
		dbAdminPanel.setVisible(false);
		pluginWindowRegister(dbAdminPanel, TOOLS_MENU);

		rightClickPopupMenu = new JPopupMenu();
		
		// Closing the window runs shutdown. Shutdown saves the session and ends the VM when saving
		// succeeds; otherwise the window stays open.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{   shutdown();
			}
		});
		
		// pack computes preferred sizes first. setWindowPositionAndSize then replaces the location
		// and size with the values saved in the session.
		pack();
		setWindowPositionAndSize();
		doLayout();
		validate();
		
		setVisible(true);

		// show available map list
		pluginWindowRegister(mapConfigPanel, FILE_MENU);
		pluginWindowShow(mapConfigPanel.getName());

		// check if new versions are available
		delayedUpdateCheck();
	}


	/**
	 * Exchanges the main left pane of the main window.
	 * @param leftComp	The new left component the main window should show.
	 */
	public void setMainLeftPane(Component leftComp)
	{
		// Default divider position and resize weight, used when the split is first created. Later
		// calls keep the user's divider position as a fraction of the width: a divider at 900
		// pixels in a 1200-pixel split gives 0.75.
		double divLoc = 0.75;
		double resWgt = 0.75;
		if (leftRightSplit != null)
		{
			// a map opened with -d can arrive before the window is laid out, when the split has no
			// width or divider yet: the default stays then
			double currentDivLoc = (double) leftRightSplit.getDividerLocation() / leftRightSplit.getWidth();
			// When the width is 0, the double division gives NaN or Infinity, which fails this
			// range test and leaves the 0.75 default.
			if (currentDivLoc >= 0 && currentDivLoc <= 1)
				divLoc = currentDivLoc;
			resWgt = leftRightSplit.getResizeWeight();
			// Emptying the old split releases the previous left component and the shared
			// upperLowerSplit, which becomes the right component of the new split.
			leftRightSplit.removeAll();
			getContentPane().remove(leftRightSplit);
		}
		leftRightSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false, leftComp, upperLowerSplit);
		leftRightSplit.setDividerLocation(divLoc);
		leftRightSplit.setResizeWeight(resWgt);
		leftRightSplit.setBorder(null);
		leftRightSplit.setOneTouchExpandable(true);
		leftRightSplit.setDividerSize(10);
		getContentPane().add(leftRightSplit, BorderLayout.CENTER);
		// The content pane is laid out again so the new split replaces the old one on screen.
		doLayout();
		validate();
	}


	/**
	 * @param map  the new database connection the RDFViewerComponent is working with now.
	 * @throws Exception
	 */
	public void mapLoaded(Map map) throws Exception
	{
		// Loads extra foreign-key definitions from the path given at construction. This runs
		// before the title, icon or map field change, so an exception reaches the caller with the
		// window unchanged.
		map.addForeignKeysFromConfig(additionalForeignKeysFilePath);
		setTitle(getTitle() + " - " + map.toString());
		if (map.getDbIsRdf())
			setIconImage(ImageLoader.readImage("icons/viewer_logo.png"));
		else
		{
			// For a non-RDF database, every "RDF" in the title is replaced, so "X RDF Viewer 2.1 -
			// db" becomes "X LDM Viewer 2.1 - db".
			setTitle(getTitle().replaceAll("RDF", "LDM"));
			setIconImage(ImageLoader.readImage("icons/viewer_logo_ldm.png"));
		}
		// The map field is set before the deferred work is queued, because mapLoaded2 and the
		// plugin setup read it.
		this.map = map;
		// Building the renderer, toolbar and plugins is queued on the Swing event thread instead
		// of running in the caller's thread.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				mapLoaded2();
			}
		});
	}

	
	/**
	 * this is called, typically, by EventQueue.invokeLater(), via mapLoaded()
	 */
	private void mapLoaded2()
	{
		// A failure to build the renderer or the toolbar returns early and leaves the chooser as
		// the left pane. A plugin failure is only reported, and the remaining steps still run.
		try
		{ mapComponent = new MapComponent(this);	// map panel (where the map and stuff is rendered)
		}
		catch (Exception e2)
		{
			String message = "Error creating map window: " + e2.getMessage();
			logger.error(message, e2);
			showErrorMessageBox(message, e2);
			return;
		}
		try
		{ navBar = new RDFViewerToolbar(mapComponent);	//window top
		}
		catch (IOException e1)
		{
			String msg =  "Error creating toolbar: " + e1.getMessage();
			logger.error(msg, e1);
			showErrorMessageBox(msg, e1);
			return;
		}
		getContentPane().add(navBar, BorderLayout.NORTH);
		// Replaces the chooser with the renderer panel. setMainLeftPane keeps the divider position
		// the user had.
		setMainLeftPane(mapComponent.getRendererPanel());

		// load the configured plugins
		try
		{	plugins = new Plugins(userSessionState, this, pluginConfigFilePath);
			// init2 receives the freshly loaded map after the Plugins object has been built with
			// the session and this frame.
			plugins.init2(map);
		}
		catch (Throwable e)
		{
			String msg = "Error initializing plugins";
			logger.error(msg, e);
			showErrorMessageBox(msg, e);
		}

		// open the window we were working previously with
		String showPlugin = userSessionState.getProperty("rdfLastSelectedPlugin");
		if (showPlugin == null || showPlugin.length() == 0) showPlugin = "RDF Display";
		if (m_strShowThisPlugin != null && m_strShowThisPlugin.length() > 0)
			showPlugin = m_strShowThisPlugin;	//overwrite by cmandline specified plugin
		if (!map.rdfFullyLoaded)
			showPlugin = "RDF Installer";
		else if (!map.databaseContainsCompiledTables)
			showPlugin = "Compiler";
		try {	pluginWindowShow(showPlugin);
		} catch (Exception e)
		{
			// For names starting with "Query." the failure is not shown in a dialog. In every
			// failure case the "Queries" panel is tried as a fallback.
			if (!showPlugin.startsWith("Query."))
				showErrorMessageBox("Error showing last recently used plugin window '" + showPlugin + "'", e);
			try {	pluginWindowShow("Queries");	// show queries if no other plugin could be loaded
			} catch (Exception e2) {  showErrorMessageBox("Error showing last recently used plugin window 'Queries'", e2); }
		}
		// Hides the map list tab now that a map is open. A failure here is only logged as a
		// warning.
		try { pluginWindowHide(mapConfigPanel.getName());
		} catch (Exception e) { logger.warn("Error hiding panel with available maps", e); }

		// warn about outdated pre-compiled layer tables
		try {
			// The old table's presence is logged at error level, padded with blank lines, so the
			// warning stands out in the log panel.
			if (map.tableExists("RDFPL_CARTO_AREA_BUILDINGS"))
				logger.error("\r\n\r\n\r\n\r\n\r\n\t\tWarning: Old pre-compiled layer tables detected.\n\t\tSome carto polygons (e.g. hospitals) will not be displayed.\n\t\tPlease recompile the carto layers.\r\n\r\n\r\n\r\n\r\n");
		} catch (Exception e) { e.printStackTrace(); }
	}



	/**
	 * "Help>Documentation" menu item: opens the doc folder in the local file system
	 */
	private void showDoc()
	{
		// docLoc is used only in the error text. The code opens the relative "doc" folder of the
		// working directory in the desktop file browser, and Throwable is caught because Desktop
		// can fail on platforms without that support.
		String docLoc = "explorer doc";
		try
		{	Desktop.getDesktop().open(new File("doc"));
		}
		catch (Throwable e)
		{
			String msg = "Error opening " + docLoc;
			logger.error(msg, e);
			showErrorMessageBox(msg, e);
		}
	}


	/**
	 * "Help>Release Notes" menu item: Shows release notes txt files in doc/
	 */
	private void showReleaseNotes()
	{
		// The window is created only for its visible effect, listing the three release-note files
		// under doc/.
		try
		{	new ReleaseNotesWindow("Release Notes", new String[]{"doc/ReleaseNotes_Base.txt", "doc/ReleaseNotes_Viewer.txt", "doc/ReleaseNotes_Tools.txt"});
		}
		catch (Exception e1)
		{
			String msg = "Error showing release notes";
			logger.error(msg, e1);
			showErrorMessageBox(msg, e1);
		}
	}

	/**
	 * Fetches the available versions and, unless a start-up check finds the newest entry already
	 * installed, lets the user pick a version and starts the external updater. The next automatic
	 * check is moved 30 days ahead first, so a failed or cancelled check also waits a full period;
	 * that time stays in memory until saveSessionState writes the file.
	 */
	private void checkForUpdates(boolean userAskedForUpdate) throws Exception
	{
		// delay all updates for 30 days.
		userSessionState.setProperty("nextupdatecheck", Long.toString(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * UPDATE_CHECK_PERIOD_DAYS));

		List<String> dates = new ArrayList<String>();
		List<String> urls = new ArrayList<String>();
		List<String> texts = new ArrayList<String>();
		String url = getUrlsDatesAndTextForUpdate(dates, urls, texts);
		if (url == null)
		{
			showErrorMessageBox("No url available.", null);
			return;
		}
		if (texts.size() == 0)
		{
			showErrorMessageBox("No versions available at " + url, null);
			return;
		}

		// we found possible versions to update - now ask the user which one to choose
		String[] options = texts.toArray(new String[0]);
		// texts are sorted newest date first, so options[0] is the newest listing. The check
		// compares only the end of the text: "[date]  1.2.3" matches an installed version of
		// "1.2.3". When the user asked for the update, the dialog opens either way.
		if (options[0].endsWith(version.trim()))
			if (!userAskedForUpdate)
			{// update check at startup: if still on the latest version, by default do NOT show update load screen
				logger.info("RDF Viewer already up to date.");
				return;
			}

		// The combo-style input dialog offers every listed version with the newest preselected. It
		// returns null when the user cancels.
		String chosen = (String) JOptionPane.showInputDialog(
				this,
				"You currently use\nVersion " + version + " Build " + new Date(buildTime) + "\n" +
						"Select a version from \n" + url + "\n" +
						"THIS WILL CLOSE THE APPLICATION!\n" +
						(userAskedForUpdate ? "" : "Alternatively update via Help > update RDFViewer"),
						"Update RDFViewer",
						JOptionPane.QUESTION_MESSAGE,
						null,
						options,
						options[0]);

		// may be cancelled by the user
		if (chosen == null || chosen.length() == 0) return;

		// Finds the index of the chosen label in texts, so the matching relative href can be read
		// from urls at the same position.
		int chosenI = 0;
		while (chosenI < texts.size() && !chosen.equals(texts.get(chosenI)))
			chosenI++;

		// the update itself is done by an external process
		doRdfViewerUpdate(url + '/' + urls.get(chosenI), false);
	}


	/**
	 * Fills three parallel lists from the first update site that answers and returns that site's
	 * URL, or returns null when every site fails. Each usable line has a date token, a space, and
	 * an anchor whose href starts with RDFViewer_. For example, the line D <a
	 * href="RDFViewer_1.2.zip">RDFViewer_1.2.zip</a> yields the date D, the url RDFViewer_1.2.zip
	 * and the text "[D]  1.2". Lines missing any part are skipped.
	 */
	private String getUrlsDatesAndTextForUpdate(List<String> dates, List<String> urls, List<String> texts)
		throws Exception
	{
		String url;
		Iterator<String> ui = updateUrl.iterator();
		// One-element array that httpRequest fills with the response content type. It is not read
		// afterwards.
		String[] responseContentType = new String[1];
		while (ui.hasNext())
		{
			url = ui.next();
			try (BufferedReader in = httpRequest(url, null, null, responseContentType))
			{
				String line;
				while ((line = in.readLine()) != null)
				{
					line = line.trim();
					System.out.println(line);
					// The date token is everything before the first space, so a line with no space
					// cannot carry a date and is skipped.
					int dateEnd = line.indexOf(" ");
					if (dateEnd < 0 ) continue;
					int hrefStart = line.indexOf("<a href=\"RDFViewer_");
					if (hrefStart < 0 ) continue;
					// 19 is the length of the prefix <a href="RDFViewer_, so the search for the
					// closing quote starts after the prefix. The url substring further down starts
					// at hrefStart + 9, right after <a href=", which keeps RDFViewer_ in the
					// stored href.
					int hrefEnd = line.indexOf("\"", hrefStart + 19);
					if (hrefEnd < 0 ) continue;
					int tagClose = line.indexOf(">", hrefEnd);
					if (tagClose < 0 ) continue;
					int anchorEnd = line.indexOf("</a>", tagClose);
					if (anchorEnd < 0 ) continue;
					String text = line.substring(tagClose + 1, anchorEnd);
					// 10 is the length of "RDFViewer_" and 4 is the length of ".zip". Both are
					// removed from the label shown in the dialog, so "RDFViewer_1.2.zip" is shown
					// as "1.2".
					if (text.startsWith("RDFViewer_")) text = text.substring(10);
					if (text.toLowerCase().endsWith(".zip")) text = text.substring(0, text.length() - 4);
					String date = line.substring(0, dateEnd);
					// insert sorted by date
					int pos = 0;
					while (pos < dates.size() && date.compareTo(dates.get(pos)) < 0)
						pos++;
					urls.add(pos, line.substring(hrefStart + 9, hrefEnd));
					texts.add(pos, "[" + date + "]  " + text);
					dates.add(pos, date);
				}
				// Returns after the first site that answered, even when no line matched. In that
				// case the callers report that no versions are available.
				return url;
			}
			catch (Exception e)
			{
				// log the error and try the next update site
				logger.error("Error connecting to " + url + ": " + e.getMessage() + "\n" + 
						"Probably you have no Internet connection.\nCannot check for software updates");			
			}
		}
		return null;
	}

	/**
	 * calls the filecopy tool to update the RDF Viewer to the latest version without user interaction
	 * 
	 * @throws Exception
	 */
	private void quietUpdateRdfViewer() throws Exception
	{
		// Same lookup as checkForUpdates, but with no dialog and no change to the next-check time.
		// It installs the newest listed entry unless that entry ends with the installed version.
		// Unlike checkForUpdates, the version is compared without trimming.
		List<String> dates = new ArrayList<String>();
		List<String> urls = new ArrayList<String>();
		List<String> texts = new ArrayList<String>();
		String url = getUrlsDatesAndTextForUpdate(dates, urls, texts);
		if (url == null)
		{
			logger.error("No update url available.");
			return;
		}
		if (texts.size() == 0)
		{
			logger.error("No versions available at " + url);
			return;
		}

		String[] options = texts.toArray(new String[0]);
		if (options[0].endsWith(version))
		{// already on the latest version
			logger.info("RDF Viewer already up to date.");
			return;
		}

		// the update itself is done by an external process
		doRdfViewerUpdate(url + '/' + urls.get(0), true);
	}


	/**
	 * Starts a separate JVM that runs FileCopy. Its arguments are the download URL, the proxy
	 * host, port, user and password, and the quiet flag, with empty proxy values passed as the
	 * text "null". The method reads the child's output, and once that output contains "EXIT" it
	 * calls shutdown, which normally ends this VM.
	 */
	private void doRdfViewerUpdate(String strUpdateUrl, boolean bQuietUpdate) throws Exception
	{
		// The classpath lists two possible jar locations joined by the platform's path separator,
		// ";" on Windows and ":" elsewhere. If the property is unset, ";" is used.
		String pathSep = System.getProperty("path.separator", ";");
		
		// to FileCopy not only pass the URL but also the proxy data
		String[] execArgs = new String[] {"java", "-cp",
				"lib" + "/velvorix-rdf-viewer/" + "filecopy-SNAPSHOT.jar" + pathSep +
				"lib/" + "filecopy-SNAPSHOT.jar", 
				"com.velvorix.filecopy.FileCopy", 
				strUpdateUrl, 
				(httpProxyHost.isEmpty() ? "null" : httpProxyHost), 
				Integer.toString(httpProxyPort), 
				(httpProxyUsername.isEmpty() ? "null" : httpProxyUsername), 
				(httpProxyPassword.isEmpty() ? "null" : httpProxyPassword),
				(bQuietUpdate ? "true" : "false")
		};
		
		// the proxy password (argument 8) is masked in the printed command line
		String argStr = ""; for (int a = 0; a < execArgs.length; a++) argStr += (argStr.isEmpty() ? "" : " ") + ((a == 8 && !httpProxyPassword.isEmpty()) ? "****" : execArgs[a]);
		System.out.println(argStr);
		Process p = Runtime.getRuntime().exec(execArgs);
		int nread = 0;
		int exitState = 0;
		byte[] ib = new byte[50000];
		String o = "";
		// Standard output is read to its end before the error stream, and both are appended to o
		// for the exception message.
		BufferedInputStream is = new BufferedInputStream(p.getInputStream());
		BufferedInputStream es = new BufferedInputStream(p.getErrorStream());

		while (true)
		{
			nread = is.read(ib);
			if (nread < 0)
				break;
			o += new String(ib, 0, nread);
			// The whole accumulated output is searched after each read, so an "EXIT" marker split
			// across two reads is still found.
			if (o.indexOf("EXIT") >= 0)
			{
				System.out.println("Successfully launched updater process.");
				// shutdown exits the VM once the session is saved. If saving fails, it returns and
				// this loop keeps reading.
				shutdown();		// just in case - this will set the status to exit(0)
			}
		}
		while (true)
		{
			nread = es.read(ib);
			if (nread < 0)
				break;
			o += new String(ib, 0, nread);
		}
		try
		{
			exitState = p.waitFor();
		}
		catch (InterruptedException e)
		{
		}

		// Reaching this point means the child finished without this VM exiting, so both outcomes
		// are reported as exceptions carrying the captured output.
		if (exitState != 0)
			throw new Exception("Update process aborted with status " + exitState + ": " + o);
		else
			throw new Exception("Update process did not work correctly: " + o);
	}

	
	
	/**
	 * Linear, case-insensitive search of the menu bar by menu text. It returns null when no menu
	 * matches, and pluginWindowRegister calls it on each pass of its insertion loop.
	 */
	public JMenu getMenu(String menuTitle)
	{
		for(int i = 0; i < menuBar.getComponentCount(); i++)
		{
			JMenu m = menuBar.getMenu(i);
			if (m.getText().equalsIgnoreCase(menuTitle))
				return m;
		}
		return null;
	}

	/**
	 * add pluginPanel to the list of panels that may be selected for docking in the main RDFViewer window (via the given menu)
	 * @param pluginPanel
	 * @param menuName is the Menu name: one of the Menu Title strings defined by
	 * RDFViewerComponent.FILE_MENU,
	 * RDFViewerComponent.OPTIONS_MENU,
	 * RDFViewerComponent.VISUALS_MENU,
	 * RDFViewerComponent.RDFCONTENT_MENU,
	 * RDFViewerComponent.SERVICES_MENU,
	 * RDFViewerComponent.TOOLS_MENU,
	 * RDFViewerComponent.OTHER_MENU,
	 * RDFViewerComponent.POIXML_MENU
	 * @throws Exception
	 */
	public void pluginWindowRegister(final Container pluginPanel, String menuName)
		throws Exception
	{
		// The panel's component name is the key for every later show, hide and undock call, so a
		// null or empty name is rejected.
		final String name = pluginPanel.getName();
		if (name == null || name.isEmpty())
		{
			Exception exc = new Exception("Plugin window cannot be registered with null or empty name");
			logger.debug(exc.getMessage(), exc);
			throw exc;
		}

		// A second panel with the same name is rejected, because the lookups by name would only
		// ever find the first one.
		Iterator<PluginWindowListELement> i = pluginWindowList.iterator();
		while (i.hasNext())
		{
			PluginWindowListELement e = i.next();
			if (e.container.getName().equals(name))
			{
				Exception exc = new Exception("Plugin window with name '" + name + "' regstered twice");
				logger.debug(exc.getMessage(), exc);
				throw exc;
			}
		}
		pluginWindowList.add(new PluginWindowListELement(pluginPanel));
		
		JMenuItem menuItem = new JMenuItem(name);
		
		// insert menu item alphabetically
		boolean added = false;
		// The item is inserted before the first entry whose text sorts after the name, ignoring
		// case. Separators return null and are skipped. For example, the items "Alpha" and "Gamma"
		// with the new name "Beta" give index 1. If no entry sorts after the name, the item is
		// appended at the end.
		for (int i2 = 0; (!added && i2  < getMenu(menuName).getItemCount()); i2++)
		{
			JMenuItem currItem = getMenu(menuName).getItem(i2);	// null for a separator
			if (currItem != null && currItem.getText().compareToIgnoreCase(name) > 0) 
			{
				getMenu(menuName).add(menuItem, i2);
				added = true;
			}
		}
		if (!added)
			getMenu(menuName).add(menuItem);
		
		// The listener captures the final name. Choosing the menu item runs pluginWindowShow,
		// which selects the tab, raises the frame, or opens the panel as a new tab.
		menuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ex)
			{
				try
				{	pluginWindowShow(name);
				}
				catch (Exception e)
				{
					String message = "Error showing plugin window '" + name + "'";
					logger.error(message, e);
					mapComponent.showMessageBox(message, e);
				}
			}
		});
	}

	/**
	 * Moves a registered panel into its own 350x650 frame and raises that frame if it is already
	 * undocked. Closing the frame docks the panel back as the last tab and keeps the tab that was
	 * selected before. An unknown name throws.
	 */
	public void pluginWindowShowUndocked(String pluginName)
		throws Exception
	{
		Iterator<PluginWindowListELement> i = pluginWindowList.iterator();
		while (i.hasNext())
		{
			final PluginWindowListELement e = i.next();
			if (e.container.getName().equals(pluginName))
			{
				if (e.state == PluginWindowListELement.STATE_UNDOCKED)
				{   // already open
					e.frame.toFront();
					return;
				}

				if (e.state == PluginWindowListELement.STATE_IN_TABBED_PANE)
					rightUpperTabbedPane.remove(e.container);	// remove from rightupperTabbedPane (where it is currently shown)

				// open in own window
				e.frame = new JFrame(pluginName);
				e.frame.addWindowListener(new WindowAdapter()
				{
					public void windowClosing(WindowEvent ev)
					{
						// dock back into main window
						Component currentlyVisibleComp = rightUpperTabbedPane.getSelectedComponent();
						e.frame.dispose();

						rightUpperTabbedPane.addTab(null, e.container);
						rightUpperTabbedPane.setTabComponentAt(rightUpperTabbedPane.getTabCount() -1,  new PluginsTabPanelLabel(e.container, RDFViewerComponent.this));

						if (currentlyVisibleComp != null)
							rightUpperTabbedPane.setSelectedComponent(currentlyVisibleComp);

						e.state = PluginWindowListELement.STATE_IN_TABBED_PANE;
					}
				});
				e.state = PluginWindowListELement.STATE_UNDOCKED;
				// The panel may have been registered hidden, for example the clipper and
				// database-admin panels, so it is made visible before it becomes the frame's
				// content.
				e.container.setVisible(true);	// was hidden before
				e.frame.setIconImage(getIconImage());
				e.frame.setContentPane(e.container);
				e.frame.setSize(350, 650);
				e.frame.doLayout();
				e.frame.setVisible(true);
				return;
			}
		}
		throw new Exception("Plugin '" + pluginName + "' not found in list");
	}


	/**
	 * shows the plugin window with the given name: brings its undocked window to front, or opens / selects its tab
	 * @param pluginName	the name of the window to be opened / moved to front.
	 * @throws Exception
	 */
	public void pluginWindowShow(String pluginName)
		throws Exception
	{
		// Handles the three states: an undocked frame is raised, an existing tab is selected, and
		// a panel listed only in a menu is added as the last tab with a PluginsTabPanelLabel
		// header and then selected. An unknown name throws.
		Iterator<PluginWindowListELement> i = pluginWindowList.iterator();
		while (i.hasNext())
		{
			PluginWindowListELement e = i.next();
			if (e.container.getName().equals(pluginName))
			{
				if (e.state == PluginWindowListELement.STATE_UNDOCKED)   // container opened in undocked window; e.frame points to that window
				{
					e.frame.toFront();
					return;
				}
				if (e.state == PluginWindowListELement.STATE_IN_TABBED_PANE) // container opened in tab => activate tab
				{
					rightUpperTabbedPane.setSelectedComponent(e.container);
					return;
				}
				
				if (e.state == PluginWindowListELement.STATE_ONLY_IN_MENU_BAR)  // container not yet opened at all    >> open as a tab (add to tab list)
				{
					rightUpperTabbedPane.addTab(null, e.container);
					rightUpperTabbedPane.setTabComponentAt(rightUpperTabbedPane.getTabCount() -1,  new PluginsTabPanelLabel(e.container, this));
					rightUpperTabbedPane.setSelectedComponent(e.container);
				}
				// After this method the panel counts as a tab, including for any state value not
				// matched above.
				e.state = PluginWindowListELement.STATE_IN_TABBED_PANE; // container opened in tab
				return;
			}
		}
		throw new Exception("Plugin '" + pluginName + "' not found in list");
	}


	/**
	 * Returns a panel to the menu-only state by removing its tab or disposing its frame. An
	 * unknown name throws.
	 */
	void pluginWindowHide(String pluginName)
		throws Exception
	{
		Iterator<PluginWindowListELement> i = pluginWindowList.iterator();
		while (i.hasNext())
		{
			PluginWindowListELement e = i.next();
			if (e.container.getName().equals(pluginName))
			{   // currently show as tab >> remove from tabbed window
				if (e.state == PluginWindowListELement.STATE_IN_TABBED_PANE)
					rightUpperTabbedPane.remove(e.container);
				if (e.state == PluginWindowListELement.STATE_UNDOCKED)
					e.frame.dispose();
				e.state = PluginWindowListELement.STATE_ONLY_IN_MENU_BAR;
				return;
			}
		}
		throw new Exception("Plugin '" + pluginName + "' not found in list");
	}


	public MapComponent getMapComponent()
	{
		return mapComponent;
	}

	public RDFViewerToolbar getRdfToolBar()
	{
		return navBar;
	}
	
	/**
	 * navBar exists only after mapLoaded2 has run. validate makes the toolbar lay out the added
	 * component.
	 */
	public void addNavBarComponent(Component component)
	{
		navBar.add(component);
		navBar.validate();
	}

	public void showErrorMessageBox(String text, Throwable ex)
	{
		// The error is logged before the dialog is built, and the MessageBox is created only for
		// its visible effect.
		logger.error(text, ex);
		new MessageBox(this, text, ex);
	}


	public void showInfoMessageBox(String text)
	{
		new MessageBox(this, text);
	}


	/**
	 * Shuts down the plugins and the clipper, rewrites the map history, records the selected tab,
	 * saves the session, and then calls System.exit(0). If saving throws IOException, the error is
	 * shown and the application keeps running.
	 */
	public void shutdown()
	{
		System.out.println("Shutting down...");

		// shut down plugins and clipper before closing the application
		if (plugins != null) plugins.shutdown();		
		if (clipperPanel != null) clipperPanel.shutdown();

		try
		{   // store current map in session state
			// Every key starting with "map.currentmap" is removed first, so a shorter history
			// leaves no old entries behind. The keys are collected before removal because removing
			// them while iterating the entry set would throw ConcurrentModificationException.
			if (chooseMapPanel != null)
			{
				// delete existing db list and redefine new list
				List<Object> listObjectsToDelete = new ArrayList<>();
				Iterator<java.util.Map.Entry<Object, Object>> setSessStateNodes = userSessionState.entrySet().iterator();
				while (setSessStateNodes.hasNext())
				{	java.util.Map.Entry<Object, Object> set = setSessStateNodes.next();
					if (set.getKey().toString().startsWith("map.currentmap"))
					{	listObjectsToDelete.add(set.getKey());
					}
				}
				for (Object ptrObjectToDelete : listObjectsToDelete)
					userSessionState.remove(ptrObjectToDelete);

				// copy database list into user session state
				for (int n = 0; n < chooseMapPanel.mapLoadHistoryList.size(); n++)
				{
					MapConnectData conn = chooseMapPanel.mapLoadHistoryList.get(n);
					String ns = Integer.toString(n);
					// Indexes are padded to two digits: 0 becomes "00" and 12 stays "12", which
					// keeps the stored keys in order for up to 100 entries.
					if (ns.length() == 1) ns = "0" + ns;
					userSessionState.setProperty("map.currentmap" + ns + ".jdbcurl", conn.jdbcUrl);
					if (conn.dbType != 4 && conn.user != null && conn.pass != null)
					{   // user / pass are not stored for database type 4
						userSessionState.setProperty("map.currentmap" + ns + ".username", conn.user);
						userSessionState.setProperty("map.currentmap" + ns + ".password", conn.pass);
					}
				}
			}

			// The selected tab's name is stored as rdfLastSelectedPlugin, which mapLoaded2 reads
			// to reopen the same panel.
			if (rightUpperTabbedPane != null)
			{
				Component selectedComp = rightUpperTabbedPane.getSelectedComponent();
				if (selectedComp != null)
					userSessionState.setProperty("rdfLastSelectedPlugin", selectedComp.getName());
			}

			saveSessionState();
			System.out.println("Shutdown completed.");
			System.exit(0);
		}
		catch (IOException e)
		{
			showErrorMessageBox("Error saving session state", e);
		}
	}

	/**
	 * Records the frame location and size and, when a map is shown, the four edges of the current
	 * map view, then writes the whole property set to the session file.
	 */
	private void saveSessionState()
		throws IOException
	{
		if (userSessionState != null)
		{
			Point pointLastPos = this.getLocation();
			String strLastPosLeft = Integer.toString(pointLastPos.x);
			String strLastPosTop = Integer.toString(pointLastPos.y);
			userSessionState.setProperty("lastpos.left", strLastPosLeft);
			userSessionState.setProperty("lastpos.top", strLastPosTop);

			Dimension ptrDimension = this.getSize();
			String strLastWidth = Integer.toString(ptrDimension.width);
			String strLastHeight = Integer.toString(ptrDimension.height);
			userSessionState.setProperty("lastpos.width", strLastWidth);
			userSessionState.setProperty("lastpos.height", strLastHeight);
		}

		if (mapComponent != null)
		{
			userSessionState.setProperty("rdfmapdisplay.currentview.left",Double.toString(mapComponent.getCurrentMapRectangle().left));
			userSessionState.setProperty("rdfmapdisplay.currentview.right", Double.toString(mapComponent.getCurrentMapRectangle().right));
			userSessionState.setProperty("rdfmapdisplay.currentview.bottom",Double.toString(mapComponent.getCurrentMapRectangle().bottom));
			userSessionState.setProperty("rdfmapdisplay.currentview.top", Double.toString(mapComponent.getCurrentMapRectangle().top));
		}

		// The file is rewritten in full from the in-memory properties, so any key removed earlier
		// from userSessionState disappears from disk.
		try (Writer out = new OutputStreamWriter(new FileOutputStream(userSessionStateFilePath)))
		{	userSessionState.store(out, ""); // don't add comments to the session file
		}
	}

	public Properties getUserSessionState()
	{
		return userSessionState;
	}

	/**
	 * The coordinates are kept so that menu actions can later read where the popup was opened.
	 */
	public void openRightClickPopupMenu(Component parentWindow, int x, int y)
	{
		rightClickPopupMenuX = x;
		rightClickPopupMenuY = y;
		rightClickPopupMenu.show(parentWindow, x, y);
	}

	/**
	 * Creates the submenu for a group on first request, adds it to the popup, and returns the same
	 * instance on later calls.
	 */
	public JMenu getRightClickPopupMenu(String group)
	{	
		JMenu menu = menuHM.get(group);
		if (menu == null)
		{
			menu = new JMenu(group, true);
			rightClickPopupMenu.add(menu);
			menuHM.put(group, menu);
		}
		return menu;
	}
	
	public JPopupMenu getRightClickPopupMenu()
	{
		return rightClickPopupMenu;
	}

	public int getRightClickPopupMenuX()
	{
		return rightClickPopupMenuX;
	}
	
	public int getRightClickPopupMenuY()
	{
		return rightClickPopupMenuY;
	}



	/**
	 * Integer coordinates are scaled by 100000, so a latitude of 5212345 is shown as 52.12345.
	 * Latitude comes first. mpp is rounded to two decimals (1.23456 gives 1.23), and tilt and
	 * rotation are rounded to whole numbers.
	 */
	public void showCurrentPosition(int lon, int lat, double mpp, double tilt, double rot)
	{
		navBar.getGotoTextField().setText(lat/100000.0 + " / " + lon/100000.0 +
				" mpp=" + (Math.round(mpp*100.0)/100.0) +
				" tilt=" + Math.round(tilt) +
				" rot=" + Math.round(rot));
	}

	/**
	 * Same text layout as the integer overload, but with coordinates that are already unscaled.
	 */
	public void showCurrentPosition(double lon, double lat, double mpp, double tilt, double rot)
	{
		navBar.getGotoTextField().setText(lat + " / " + lon +
				" mpp=" + (Math.round(mpp*100.0)/100.0) +
				" tilt=" + Math.round(tilt) +
				" rot=" + Math.round(rot));
	}


	public void addPlugin(String name, Plugin newPlugin, Element ptrElementConfig)
		throws Exception
	{
		// plugins is created only in mapLoaded2, so plugins can be added only after a map has been
		// loaded.
		plugins.addPlugin(name, newPlugin, ptrElementConfig);
	}


	public Plugin getPluginByName(String name)
	{
		return plugins.getPluginInstance(name);
	}


	/**
	 * requestHeader holds name/value pairs that are sent with the GET. The caller reads the
	 * returned body stream.
	 */
	public InputStream httpRequest(String url, String username, String password,
			String[] responseContentType, String[] responseCharset, String[] requestHeader)
		throws Exception
	{
		GetMethod method = httpRequestPart1(url, username, password, responseContentType, responseCharset, requestHeader);
		return method.getResponseBodyAsStream();
	}


	public InputStream httpRequest(String url, String username, String password,
			String[] responseContentType, String[] responseCharset)
		throws Exception
	{
		GetMethod method = httpRequestPart1(url, username, password, responseContentType, responseCharset);
		return method.getResponseBodyAsStream();
	}


	/**
	 * The body is decoded with the charset that the response reports through responseCharset.
	 */
	public BufferedReader httpRequest(String url, String username, String password,
			String[] responseContentType)
		throws Exception
	{
		String[] responseCharset = new String[1];
		InputStream is = httpRequest(url, username, password, responseContentType, responseCharset);
		return new BufferedReader(new InputStreamReader(is, responseCharset[0]));
	}


	/**
	 * Returns the whole response body as one byte array in memory, instead of a stream.
	 */
	public byte[] httpRequest_ByteArray(String url, String username, String password,
			String[] responseContentType, String[] responseCharset)
		throws Exception
	{
		GetMethod method = httpRequestPart1(url, username, password, responseContentType, responseCharset);
		return method.getResponseBody();
	}


	private GetMethod httpRequestPart1(String url, String username, String password,
			String[] responseContentType, String[] responseCharset)
		throws Exception
	{
		return httpRequestPart1(url, username, password, responseContentType, responseCharset, null);
	}

	
	/**
	 * Creates a new HttpClient on each call. The proxy from the session fields is applied only
	 * when a host is set, with proxy credentials only when a password is also set. Server
	 * credentials are sent preemptively and registered for any host, both as normal credentials
	 * and as proxy credentials. Only status 200 is accepted; any other status releases the
	 * connection and throws.
	 */
	private GetMethod httpRequestPart1(String url, String username, String password,
			String[] responseContentType, String[] responseCharset, String[] requestHeader)
		throws Exception
	{
		// set up proxy if necessary
		HttpClient httpClient = new HttpClient();
		if (httpProxyHost != null && !httpProxyHost.isEmpty())
		{
			httpClient.getHostConfiguration().setProxy(httpProxyHost, httpProxyPort);
			if (httpProxyPassword != null && !httpProxyPassword.isEmpty())
			{
				Credentials credentials = new UsernamePasswordCredentials(httpProxyUsername, httpProxyPassword);
				AuthScope authScope = new AuthScope(httpProxyHost, httpProxyPort);
				httpClient.getState().setProxyCredentials(authScope, credentials);
			}
		}
		
		// maybe we have to authenticate with the HTTP server?
		if (username != null)
		{
			httpClient.getParams().setAuthenticationPreemptive(true);
			Credentials defaultcreds = new UsernamePasswordCredentials(username, password);
			httpClient.getState().setCredentials(AuthScope.ANY, defaultcreds);
			httpClient.getState().setProxyCredentials(AuthScope.ANY, defaultcreds);
		}

		// Create a method instance.
		GetMethod method = new GetMethod(url);
		if (requestHeader != null)
		{
			try {
				// Reads requestHeader as a flat list of pairs. A length of 5 gives i = 0 and 2, so
				// it adds pairs (0,1) and (2,3) and ignores the trailing element 4.
				for (int i = 0; i < requestHeader.length -1; i += 2)
					method.addRequestHeader(requestHeader[i], requestHeader[i + 1]);
			} catch (Exception e) {
				logger.error(e);
			}
		}
		
		// define retry behavior - retry 3 times -- do not retry on failed assertion
		HttpMethodParams params = method.getParams();
		// Retries up to three times, but not for a request that was already sent completely.
		params.setParameter(HttpMethodParams.RETRY_HANDLER,
				new DefaultHttpMethodRetryHandler(3, false));
		
		// set read timeout (milliseconds)
		params.setParameter(HttpMethodParams.SO_TIMEOUT, 30000);

		int statusCode = httpClient.executeMethod(method);
		if (statusCode != HttpStatus.SC_OK)
		{
			method.releaseConnection();
			throw new Exception("HTTP request (" + url + ") failed: Status " + statusCode + " - " + method.getStatusLine());
		}

		// The one-element arrays act as output parameters, so callers must pass non-null arrays of
		// length at least one.
		responseContentType[0] = method.getResponseHeader("Content-type").getValue();
		responseCharset[0] = method.getResponseCharSet();
		return method;
	}
	
	public void setDbListServerUrl(String url)
	{
		// The URL is resolved in this order: the argument, then the stored session value, then the
		// default. The result is always written back to the session so it is saved on shutdown.
		if (url == null)
		{
			url = userSessionState.getProperty(MAP_DB_CATALOG_URL_PROPERTY);
			if (url == null)
				url = DEFAULT_MAP_DB_CATALOG_URL;
		}
		dbListServerUrl = url;
		userSessionState.setProperty(MAP_DB_CATALOG_URL_PROPERTY, dbListServerUrl);	// register url in the property set if it was not already set
	}


	public Object removeFromUserSessionState(Object key)
    {
        return userSessionState.remove(key);
    }


	/**
	 * Restores the frame's position and size from the session, with (0,0) and 1200x800 as
	 * fallbacks. The position counts only if a point 8 pixels inside the saved top-left corner
	 * lies on some screen. Sizes below 640x480 reset to 1200x800. A size larger than the screen
	 * holding that point maximizes the frame: a saved 2000x1200 on a 1920x1080 screen sets
	 * 1200x800 and then maximizes both ways.
	 */
	private void setWindowPositionAndSize()
	{
		if (userSessionState != null)
		{
			String strLastLeftPos = userSessionState.getProperty("lastpos.left");
			String strLastTopPos = userSessionState.getProperty("lastpos.top");
			String strLastWidth = userSessionState.getProperty("lastpos.width");
			String strLastHeight = userSessionState.getProperty("lastpos.height");

			int iLastLeftPos = 0;
			int iLastTopPos = 0;
			int iLastWidth = 1200;
			int iLastHeight = 800;

			if (strLastLeftPos != null && strLastTopPos != null)
			{
				iLastLeftPos = Integer.parseInt(strLastLeftPos);
				iLastTopPos = Integer.parseInt(strLastTopPos);
			}
			if (strLastWidth != null && strLastWidth.trim().length() > 0 && strLastHeight != null && strLastHeight.trim().length() > 0)
			{
				iLastWidth = Integer.parseInt(strLastWidth);
				iLastHeight = Integer.parseInt(strLastHeight);
			}

			boolean bVisible = false;

			// try to set the dialog to the last position/size
			GraphicsDevice[] screenDevices = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			int iWidthOfGraphicEnvironmentThatFits = -1;
			int iHeightOfGraphicEnvironmentThatFits = -1;
			for (int i = 0; i < screenDevices.length; i++)
			{
				Rectangle ptrScreenBounds = screenDevices[i].getDefaultConfiguration().getBounds();
				if (ptrScreenBounds.contains(iLastLeftPos+8, iLastTopPos+8))
				{
					this.setLocation(iLastLeftPos, iLastTopPos);
					iWidthOfGraphicEnvironmentThatFits = ptrScreenBounds.width;
					iHeightOfGraphicEnvironmentThatFits = ptrScreenBounds.height;
					bVisible = true;
					break;
				}
			}
			if (!bVisible)
				this.setLocation(0, 0);

			if (iLastWidth < 640 || iLastHeight < 480)
			{
				iLastWidth = 1200;
				iLastHeight = 800;
			}
			// When the saved point lies on no screen, the frame opens at (0,0) with the default
			// size.
			if (iWidthOfGraphicEnvironmentThatFits == -1 || iHeightOfGraphicEnvironmentThatFits == -1)
			{// last position is on no screen
				this.setSize(1200, 800);
			}
			else if (iLastWidth <= iWidthOfGraphicEnvironmentThatFits && iLastHeight <= iHeightOfGraphicEnvironmentThatFits)
			{
				this.setSize(iLastWidth, iLastHeight);
			}
			else
			{   // last size does not fit on the screen: maximize
				this.setSize(1200, 800);
				this.setExtendedState(JFrame.MAXIMIZED_BOTH);
			}
		}
	}



	public String getCmdlineParaShowThisPosition()
    {
	    return m_strShowThisPosition;
    }


	public Map getMap()
    {
	    return map;
    }

	/**
	 * starts a background update check if the next update check date has passed
	 */
	private void delayedUpdateCheck()
	{
		// delay all updates for UPDATE_CHECK_PERIOD_DAYS days.
		String nuc = userSessionState.getProperty("nextupdatecheck");
		if (nuc == null)
		{
			nextUpdateCheck = System.currentTimeMillis() + 1000L * 60 * 60 * 24 * UPDATE_CHECK_PERIOD_DAYS;
			userSessionState.setProperty("nextupdatecheck", Long.toString(nextUpdateCheck));
		}
		else
			nextUpdateCheck = Long.parseLong(nuc);

		if (nextUpdateCheck < System.currentTimeMillis())
			try
			{   // check for updates - verbose
				new Thread(new Runnable()	{
					public void run()
					{
						try
						{   Thread.currentThread().setName("Check for software updates");
							checkForUpdates(false);
						}
						catch (Exception e1)
						{
							String msg =  "Error checking for updates";
							logger.error(msg, e1);
							showErrorMessageBox(msg, e1);
						}
					}
				}).start();
			}
			catch (Throwable e1)
			{
				String msg =  "Error checking for updates";
				logger.error(msg, e1);
				showErrorMessageBox(msg, e1);
			}
	}


	/**
	 * @return true if the session state contains the internal user key
	 */
	public boolean isInternalUser()
	{
		return isInternalUser;
	}

	/**
	 * applies the log level selected in the log level chooser
	 *
	 * @param e
	 */
	void setLogLevel(ItemEvent e)
	{
		// The combo box sends a DESELECTED event for the old entry and a SELECTED event for the
		// new one, so only the second is handled.
		if (e.getStateChange() == ItemEvent.DESELECTED) return;
		Level newLevel = Level.toLevel(e.getItem().toString());
		// In log4j a lower int means more output, for example DEBUG 10000 and INFO 20000. Going
		// from INFO to DEBUG lowers the levels of the "com" logger and both package loggers,
		// because appender thresholds alone cannot show messages the loggers drop. Going toward
		// less output only raises the thresholds.
		if (logLevel.toInt() > newLevel.toInt())
		{   // increase log level - we have to modify on which log level the Loggers react - without this we can't
			// actually increase the log level
			Logger.getLogger("com").setLevel(newLevel);
			Logger.getLogger("com.velvorix").setLevel(newLevel);
			Logger.getLogger("com.nokia").setLevel(newLevel);
			logger.debug("new log level RootLogger: " + Logger.getRootLogger().getEffectiveLevel().toString());
			logger.debug("new log level Logger(com.velvorix): " + Logger.getLogger("com.velvorix").getEffectiveLevel().toString());
			logger.debug("new log level Logger(com.nokia): " + Logger.getLogger("com.nokia").getEffectiveLevel().toString());
		}
		logLevel = Level.toLevel(e.getItem().toString());
		logPanelAppender.setThreshold(logLevel);
		// The confirmation is logged at the new level itself, so it passes the new threshold.
		logger.log(newLevel, "Log level set to "	+ logLevel.toString());
		if (consoleAppender != null)
			consoleAppender.setThreshold(logLevel);
		userSessionState.setProperty("log-level-gui", logLevel.toString());
	}



	/**
	 * lets the user choose a log file and its log level, and starts logging to it
	 *
	 * @param evt
	 */
	void setLogfile(ActionEvent evt)
	{
		// Defaults to the working directory and to TRACE. The radio button for the stored level is
		// preselected.
		String logDir = userSessionState.getProperty("log-file-directory", ".");
		Level fileLogLevel = Level.toLevel(userSessionState.getProperty("log-level-file"), Level.TRACE);

		JFileChooser logFileChooser = new JFileChooser(logDir);

		// prepare log level chooser panel
		JPanel logLevelPanel = new JPanel();
		logLevelPanel.setLayout(new BoxLayout(logLevelPanel,BoxLayout.PAGE_AXIS));
		ButtonGroup levelButtonGrp = new ButtonGroup();
		JRadioButton rbALL = new JRadioButton(Level.ALL.toString(), fileLogLevel.equals(Level.ALL));
		JRadioButton rbTRACE = new JRadioButton(Level.TRACE.toString(), fileLogLevel.equals(Level.TRACE));
		JRadioButton rbDEBUG = new JRadioButton(Level.DEBUG.toString(), fileLogLevel.equals(Level.DEBUG));
		JRadioButton rbINFO = new JRadioButton(Level.INFO.toString(), fileLogLevel.equals(Level.INFO));
		JRadioButton rbWARN = new JRadioButton(Level.WARN.toString(), fileLogLevel.equals(Level.WARN));
		JRadioButton rbERROR = new JRadioButton(Level.ERROR.toString(), fileLogLevel.equals(Level.ERROR));
		JRadioButton rbFATAL = new JRadioButton(Level.FATAL.toString(), fileLogLevel.equals(Level.FATAL));
		levelButtonGrp.add(rbALL);
		levelButtonGrp.add(rbTRACE);
		levelButtonGrp.add(rbDEBUG);
		levelButtonGrp.add(rbINFO);
		levelButtonGrp.add(rbWARN);
		levelButtonGrp.add(rbERROR);
		levelButtonGrp.add(rbFATAL);
		logLevelPanel.add(new JLabel("log level:"));
		logLevelPanel.add(rbALL);
		logLevelPanel.add(rbTRACE);
		logLevelPanel.add(rbDEBUG);
		logLevelPanel.add(rbINFO);
		logLevelPanel.add(rbWARN);
		logLevelPanel.add(rbERROR);
		logLevelPanel.add(rbFATAL);
		logFileChooser.setAccessory(logLevelPanel);

		int res = logFileChooser.showSaveDialog(this);
		// Only APPROVE continues; cancelling or a dialog error leaves logging unchanged.
		switch (res)
		{
		case JFileChooser.CANCEL_OPTION:
		case JFileChooser.ERROR_OPTION:
			return;
		}
		
		// When no radio button is selected, for example because the stored level is OFF, which has
		// no button, fileLogLevel keeps the stored value.
		if (rbALL.isSelected()) fileLogLevel = Level.ALL;
		else if (rbTRACE.isSelected()) fileLogLevel = Level.TRACE;
		else if (rbDEBUG.isSelected()) fileLogLevel = Level.DEBUG;
		else if (rbINFO.isSelected()) fileLogLevel = Level.INFO;
		else if (rbWARN.isSelected()) fileLogLevel = Level.WARN;
		else if (rbERROR.isSelected()) fileLogLevel = Level.ERROR;
		else if (rbFATAL.isSelected()) fileLogLevel = Level.FATAL;
		userSessionState.setProperty("log-level-file", fileLogLevel.toString());

		File logFile = logFileChooser.getSelectedFile();
		userSessionState.setProperty("log-file-directory", logFile.getAbsolutePath());

		try
		{
			// The appender opens the file in append mode and uses the same line layout as the
			// console. It is attached to the root logger, so it receives application messages
			// through logger additivity and other libraries' messages from WARN up.
			FileAppender fileAppend = new FileAppender(new PatternLayout("%d{yy-MM-dd HH:mm:ss}[%c{1}]%-5p: %m%n"), logFile.getAbsolutePath(), true);
			fileAppend.setThreshold(fileLogLevel);
			// As in setLogLevel, a more verbose file level lowers the logger levels. The console
			// and panel thresholds stay unchanged and keep filtering their own output.
			if (fileLogLevel.toInt() < logLevel.toInt())
			{   // increase log level - we have to modify on which log level the Loggers react - without this we can't
				// actually increase the log level
				Logger.getLogger("com").setLevel(fileLogLevel);
				Logger.getLogger("com.velvorix").setLevel(fileLogLevel);
				Logger.getLogger("com.nokia").setLevel(fileLogLevel);
			}
			Logger.getRootLogger().addAppender(fileAppend);
			// Disabling the button limits the user to a single file appender added through this
			// dialog.
			selectLogFile.setEnabled(false);
		} catch (IOException e)
		{
			String msg =  "Cannot log to file \"" + logFile.getAbsolutePath() + "\": " + e.getMessage();
			logger.error(msg, e);
			JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}


	/**
	 * Builds the connection chooser from the session and the catalog URL, and installs it as the
	 * left pane. A failure is shown in an info box, and chooseMapPanel then stays null.
	 */
	void createChooseMapPanel()
	{
		try
		{	chooseMapPanel = new ConnectionDialog(this, userSessionState, dbListServerUrl);
			setMainLeftPane(chooseMapPanel);
		}
		catch (Exception e)
		{
			String msg =  "Error creating map chooser list";
			logger.error(msg, e);
			showInfoMessageBox(msg);
		}
	}

	private void showConfigDialog()
	{
		// The session supplies the list of settings entries, using the same array format that the
		// overload below reads.
		showConfigDialog(userSessionState.getSettingsEntries(), "Configure Global Settings");
	}
	
	
	/**
	 * objs is of the format [caption][configvar][defaultvar](ispassword)
	 * but default is optional
	 * @param objs
	 * @param cap
	 */
	public void showConfigDialog(final ArrayList<String[]> objs, final String cap)
	{ 	JPanel p = new JPanel();

	// Builds a two-column form with one row per entry and writes the entered values into the
	// session when the user presses OK.
	GroupLayout layout = new GroupLayout(p);
	p.setLayout(layout);

	ArrayList<JLabel> labels = new ArrayList<JLabel>();
	ArrayList<String> keys = new ArrayList<String>();
	ArrayList<JComponent> fields = new ArrayList<JComponent>();

	for (int i = 0; i < objs.size(); i++)
	{ 	String[] cur = objs.get(i);
	// A three-element entry is [caption, key, password flag]. It gets the current session value
	// inserted as its initial text, so {"Host", "httpProxyHost", "false"} becomes {"Host",
	// "httpProxyHost", stored value, "false"}. A four-element entry supplies its own initial
	// value.
	if (cur.length == 3)
		cur = new String[]{cur[0], cur[1], userSessionState.getProperty(cur[1]), cur[2]};

	labels.add(new JLabel(cur[0]));
	keys.add(cur[1]);
	// Only the exact string "true" makes a password field; any other flag value gives a plain text
	// field.
	if (cur[3].equals("true"))
		fields.add(new JPasswordField(cur[2]));
	else
		fields.add(new JTextField(cur[2]));
	}

	GroupLayout.ParallelGroup labelgroup = layout.createParallelGroup(GroupLayout.Alignment.LEADING);

	for (int i = 0; i < labels.size(); i++)
		labelgroup.addComponent(labels.get(i));

	GroupLayout.ParallelGroup fieldgroup = layout.createParallelGroup(GroupLayout.Alignment.LEADING);

	for (int i = 0; i < fields.size(); i++)
		fieldgroup.addComponent(fields.get(i));

	// The horizontal group puts the labels in one column and the fields in the next. The vertical
	// group aligns each label with its field on a shared baseline.
	layout.setHorizontalGroup(layout.createSequentialGroup()
			.addGroup(labelgroup)
			.addGroup(fieldgroup));

	GroupLayout.SequentialGroup gr = layout.createSequentialGroup();
	for (int i = 0; i < labels.size(); i++)
	{
		gr.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
		.addComponent(labels.get(i))
		.addComponent(fields.get(i)));
	}

	layout.setVerticalGroup(gr);
	int choice = JOptionPane.showConfirmDialog(
			this, p, cap, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

	// On OK, each field is written back under its key, including fields left unchanged. The values
	// live only in the session's memory until saveSessionState runs.
	if (choice == JOptionPane.OK_OPTION)
	{
		for (int i = 0; i < objs.size(); i++)
		{
			boolean password = fields.get(i) instanceof JPasswordField;
			String value;
			if (password)
			{
				JPasswordField passwordfield = (JPasswordField) fields.get(i);
				value = new String(passwordfield.getPassword());
			} else {
				JTextField textField = (JTextField) fields.get(i);
				value = textField.getText();
			}
			// fields, keys and objs share indexes, because the fields were built from objs in the
			// same order.
			userSessionState.put(keys.get(i), value);
		}
	}
	}

}
