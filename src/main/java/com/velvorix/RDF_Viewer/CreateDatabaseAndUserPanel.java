/*
 * Builds a Swing form that collects connection and account settings for creating a new database,
 * then passes them to Map.createDatabase. The constructor prefills every field from the shared
 * session Properties under CreateDatabase_ keys. Each time the type radio group changes,
 * checkDBAdminPanelGUI relabels and enables the fields. Pressing the button runs createDatabase,
 * which writes all field values back to the same Properties, checks the hostname and SID rules,
 * and creates the database. When the viewer has no map open, it then offers to open the new
 * database through the connection dialog; errors from any of these steps end in one catch that
 * logs and shows them.
 */
package com.velvorix.RDF_Viewer;

import com.velvorix.RDF_Viewer.rdf_map_opener.ConnectionDialog;
import com.velvorix.RDF_Viewer.rdf_map_opener.MapConnectData;
import com.velvorix.rdf_psf_lite.Map;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;

public class CreateDatabaseAndUserPanel extends JPanel {

	private static final long serialVersionUID = -8056094990431491052L;
	/**
	 * Session settings object passed in by the caller. The constructor reads it to prefill fields,
	 * and createDatabase overwrites it on every button press, including both passwords as plain
	 * strings.
	 */
	private Properties userSessionState;
	
	/**
	 * Holds a hostname for server types or a file path for SQLite, depending on the selected type.
	 */
	private JTextField textFieldDatabaseServer;
	/**
	 * Opens getFileLocation; it matters only for SQLite, where the server field holds a file path
	 * instead of a hostname.
	 */
	private JButton fileChooseButton;
	
	private	JTextField textFieldDatabasePort;
	private JTextField textFieldSID;
	private JTextField textFieldAdminUsername;
	private JPasswordField textFieldAdminPassword;
	
	private JTextField textFieldCreateDatabaseName;
	
	private JTextField textFieldCreateDatabaseUsername;
	private JPasswordField textFieldCreateDatabasePassword;
	
	private JTextField textFieldTablespace;
	private JTextField textFieldTempTablespace;
	
    /**
     * Makes the type checkboxes behave as radio buttons. The selected label is matched against
     * Map.DB_TYPE_NAMES to get the numeric type index used by both checkDBAdminPanelGUI and
     * createDatabase.
     */
    private CheckboxGroup dbTypeCheckBoxGroup;
    
    /**
     * Used only after a successful creation, to open the new database when the user agrees.
     */
    private ConnectionDialog connectionDialog;
    
    /**
     * Its text is left empty at construction and set to Database Hostname or Filepath by
     * checkDBAdminPanelGUI.
     */
    private JLabel textFieldDatabaseServerLabel;
	private JLabel textFieldDatabasePortLabel;
	private JLabel textFieldSIDLabel;
	private JLabel textFieldAdminUsernameLabel;
	private JLabel textFieldAdminPasswordLabel;
	
	private JLabel textFieldCreateDatabaseNameLabel;
	
	private JLabel textFieldCreateDatabaseUsernameLabel;
	private JLabel textFieldCreateDatabasePasswordLabel;
	
	private JLabel textFieldTablespaceLabel;
	private JLabel textFieldTempTablespaceLabel;
	
	/**
	 * Consulted only through getMap(); when that returns null, the new database is offered for
	 * opening.
	 */
	private RDFViewerComponent m_ptrRdfViewerComponent;
	
	public CreateDatabaseAndUserPanel(Properties userSessionState, ConnectionDialog connectionDialog, RDFViewerComponent ptrRdfViewerComponent){
		
		this.userSessionState = userSessionState;
		
		this.connectionDialog = connectionDialog;
		
		this.m_ptrRdfViewerComponent = ptrRdfViewerComponent;
		
		// Zero rows and one column: each add() appends one full-width row, so rows appear in the
		// order they are added below.
		this.setLayout(new GridLayout(0,1));

		JPanel p = new JPanel();			
		dbTypeCheckBoxGroup = new CheckboxGroup();
		
		// A missing or empty saved type falls back to the first name. For example, with no saved
		// value the checkbox for Map.DB_TYPE_NAMES[0] starts selected.
		String prevType = userSessionState.getProperty("CreateDatabase_DatabaseType");
		if( prevType == null || prevType.isEmpty())
			prevType = Map.DB_TYPE_NAMES[0];
		
		// One checkbox per entry in Map.DB_TYPE_NAMES, in array order, so a checkbox's position
		// equals the type index computed later from its label.
		for(String n: Map.DB_TYPE_NAMES){
			Checkbox ptrCurrCheckbox = new Checkbox(n, dbTypeCheckBoxGroup, n.equals(prevType));
			// Re-runs the field enabling on every state change so the form follows the selected
			// type.
			ptrCurrCheckbox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					checkDBAdminPanelGUI();
				}
			});
			p.add(ptrCurrCheckbox);
		}
		
		this.add(p);
		
		p = new JPanel(new BorderLayout());
		textFieldDatabaseServerLabel = new JLabel("");
		p.add(textFieldDatabaseServerLabel, BorderLayout.WEST);
		textFieldDatabaseServer = new JTextField(userSessionState.getProperty("CreateDatabase_DatabaseServer"));
		p.add(textFieldDatabaseServer, BorderLayout.CENTER);
		fileChooseButton = new JButton();
		fileChooseButton.setIcon(UIManager.getIcon("FileView.directoryIcon"));
		fileChooseButton.setPreferredSize(new Dimension(20,20));
		fileChooseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// getFileLocation returns "" when the chooser is cancelled, and the field keeps its
				// text then.
				String file = getFileLocation("Select SQLLite File");
				if (!file.isEmpty())
					textFieldDatabaseServer.setText(file);
			}
		});
		// Sets only the initial state; checkDBAdminPanelGUI at the end of the constructor sets the
		// button again from the type index.
		if (prevType.equalsIgnoreCase("SQLite")) {
			fileChooseButton.setEnabled(true);
		} else {
			fileChooseButton.setEnabled(false);
		}
		p.add(fileChooseButton, BorderLayout.EAST);
		this.add(p);
		
		p = new JPanel(new BorderLayout());
		textFieldDatabasePortLabel = new JLabel("Database Port (empty = default port)");
		p.add(textFieldDatabasePortLabel, BorderLayout.WEST);
		// When the key is absent, getProperty gives null and the field starts empty; the same
		// holds for the other prefilled fields.
		textFieldDatabasePort = new JTextField(userSessionState.getProperty("CreateDatabase_DatabasePort"));
		p.add(textFieldDatabasePort);
		this.add(p);
		
		p = new JPanel(new BorderLayout());
		textFieldSIDLabel = new JLabel("Database SID (Oracle)");
		p.add(textFieldSIDLabel, BorderLayout.WEST);
		textFieldSID = new JTextField(userSessionState.getProperty("CreateDatabase_SID"));
		p.add(textFieldSID);
		this.add(p);
		
		p = new JPanel(new BorderLayout());
		textFieldAdminUsernameLabel = new JLabel("Admin Username");
		p.add(textFieldAdminUsernameLabel, BorderLayout.WEST);
		textFieldAdminUsername = new JTextField(userSessionState.getProperty("CreateDatabase_AdminUsername"));
		p.add(textFieldAdminUsername);
		this.add(p);

		p = new JPanel(new BorderLayout());
		textFieldAdminPasswordLabel = new JLabel("Admin Password");
		p.add(textFieldAdminPasswordLabel, BorderLayout.WEST);
		textFieldAdminPassword = new JPasswordField(userSessionState.getProperty("CreateDatabase_AdminPassword"));
		p.add(textFieldAdminPassword);
		this.add(p);
		
		p = new JPanel(new BorderLayout());
		textFieldCreateDatabaseNameLabel = new JLabel("Create Database Name (MySQL, SQLServer, PostgreSQL)");
		p.add(textFieldCreateDatabaseNameLabel, BorderLayout.WEST);
		textFieldCreateDatabaseName = new JTextField(userSessionState.getProperty("CreateDatabase_CreateDatabaseName"));
		p.add(textFieldCreateDatabaseName);
		this.add(p);

		p = new JPanel(new BorderLayout());
		textFieldCreateDatabaseUsernameLabel = new JLabel("Create Database Username");
		p.add(textFieldCreateDatabaseUsernameLabel, BorderLayout.WEST);
		textFieldCreateDatabaseUsername = new JTextField(userSessionState.getProperty("CreateDatabase_CreateDatabaseUsername"));
		p.add(textFieldCreateDatabaseUsername);
		this.add(p);
		
		p = new JPanel(new BorderLayout());
		textFieldCreateDatabasePasswordLabel = new JLabel("Create Database Password");
		p.add(textFieldCreateDatabasePasswordLabel, BorderLayout.WEST);
		textFieldCreateDatabasePassword = new JPasswordField(userSessionState.getProperty("CreateDatabase_CreateDatabasePassword"));
		p.add(textFieldCreateDatabasePassword);
		this.add(p);

		p = new JPanel(new BorderLayout());
		textFieldTablespaceLabel = new JLabel("Default Tablespace (Oracle)");
		p.add(textFieldTablespaceLabel, BorderLayout.WEST);
		// The tablespace fields default to USERS and TEMP when there is no saved value or the
		// saved value is empty.
		String ts = userSessionState.getProperty("CreateDatabase_Tablespace");
		if(ts==null || ts.isEmpty())
			ts = "USERS";
		textFieldTablespace = new JTextField(ts);
		p.add(textFieldTablespace);
		this.add(p);
		
		p = new JPanel(new BorderLayout());
		textFieldTempTablespaceLabel = new JLabel("Default Temp Tablespace (Oracle)");
		p.add(textFieldTempTablespaceLabel, BorderLayout.WEST);
		String tts=userSessionState.getProperty("CreateDatabase_TempTablespace");
		if(tts==null || tts.isEmpty())
			tts="TEMP";
		textFieldTempTablespace = new JTextField(tts);
		p.add(textFieldTempTablespace);
		this.add(p);
		
		JButton b = new JButton("Create Database");
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				createDatabase();
			}
		});
		this.add(b);
		// Must come after every field and label exists, since it sets their enabled state and the
		// server label text.
		checkDBAdminPanelGUI();
	}
	
	/**
	 * Enables or disabled the GUI fields depending on the currently selected database type. Some fields are not available depending on which database is selected.
	 */
	private void checkDBAdminPanelGUI(){
		// The index stays 0 when no name matches the selected label; when names repeat, the loop
		// has no break, so the last matching index wins.
		int iDBType=0; 
		for( int i=0; i<Map.DB_TYPE_NAMES.length; ++i ){
			if( Map.DB_TYPE_NAMES[i].equals(dbTypeCheckBoxGroup.getSelectedCheckbox().getLabel()) )
				iDBType = i;
		}
		
		// Type indexes other than 0 to 5 match no branch below, leaving labels and enabled states
		// as they were.
		String strDatabaseHostnameLabel="Database Hostname";

		// Oracle
		if( iDBType == 1 ){

			// For Oracle, every field except the database name is enabled, and the file chooser
			// stays off.
			textFieldDatabaseServerLabel.setText(strDatabaseHostnameLabel);
			textFieldDatabaseServerLabel.setEnabled(true);
			textFieldDatabaseServer.setEnabled(true);
			fileChooseButton.setEnabled(false);

			textFieldDatabasePortLabel.setEnabled(true);
			textFieldDatabasePort.setEnabled(true);

			textFieldSIDLabel.setEnabled(true);
			textFieldSID.setEnabled(true);
			
			textFieldAdminUsernameLabel.setEnabled(true);
			textFieldAdminUsername.setEnabled(true);
			
			textFieldAdminPasswordLabel.setEnabled(true);
			textFieldAdminPassword.setEnabled(true);
			
			textFieldCreateDatabaseNameLabel.setEnabled(false);
			textFieldCreateDatabaseName.setEnabled(false);

			textFieldCreateDatabaseUsernameLabel.setEnabled(true);
			textFieldCreateDatabaseUsername.setEnabled(true);

			textFieldCreateDatabasePasswordLabel.setEnabled(true);
			textFieldCreateDatabasePassword.setEnabled(true);

			textFieldTablespaceLabel.setEnabled(true);
			textFieldTablespace.setEnabled(true);

			textFieldTempTablespaceLabel.setEnabled(true);
			textFieldTempTablespace.setEnabled(true);
		}
		// server databases that take a database name but no SID or tablespaces
		else if( iDBType == 5 
				|| iDBType == 2 
				|| iDBType == 3 ){

			textFieldDatabaseServerLabel.setText(strDatabaseHostnameLabel);
			textFieldDatabaseServerLabel.setEnabled(true);
			textFieldDatabaseServer.setEnabled(true);
			fileChooseButton.setEnabled(false);

			textFieldDatabasePortLabel.setEnabled(true);
			textFieldDatabasePort.setEnabled(true);

			textFieldSIDLabel.setEnabled(false);
			textFieldSID.setEnabled(false);
			
			textFieldAdminUsernameLabel.setEnabled(true);
			textFieldAdminUsername.setEnabled(true);
			
			textFieldAdminPasswordLabel.setEnabled(true);
			textFieldAdminPassword.setEnabled(true);
			
			textFieldCreateDatabaseNameLabel.setEnabled(true);
			textFieldCreateDatabaseName.setEnabled(true);

			textFieldCreateDatabaseUsernameLabel.setEnabled(true);
			textFieldCreateDatabaseUsername.setEnabled(true);

			textFieldCreateDatabasePasswordLabel.setEnabled(true);
			textFieldCreateDatabasePassword.setEnabled(true);

			textFieldTablespaceLabel.setEnabled(false);
			textFieldTablespace.setEnabled(false);

			textFieldTempTablespaceLabel.setEnabled(false);
			textFieldTempTablespace.setEnabled(false);
		}
		// SQLite: only a file path is needed
		else if( iDBType == 4){
			
			// The server field is reused for the SQLite file path, so only its label text changes
			// and the chooser button is switched on.
			strDatabaseHostnameLabel = "Filepath";
			textFieldDatabaseServerLabel.setText(strDatabaseHostnameLabel);
			textFieldDatabaseServerLabel.setEnabled(true);
			textFieldDatabaseServer.setEnabled(true);
			fileChooseButton.setEnabled(true);

			textFieldDatabasePortLabel.setEnabled(false);
			textFieldDatabasePort.setEnabled(false);

			textFieldSIDLabel.setEnabled(false);
			textFieldSID.setEnabled(false);
			
			textFieldAdminUsernameLabel.setEnabled(false);
			textFieldAdminUsername.setEnabled(false);
			
			textFieldAdminPasswordLabel.setEnabled(false);
			textFieldAdminPassword.setEnabled(false);
			
			textFieldCreateDatabaseNameLabel.setEnabled(false);
			textFieldCreateDatabaseName.setEnabled(false);

			textFieldCreateDatabaseUsernameLabel.setEnabled(false);
			textFieldCreateDatabaseUsername.setEnabled(false);

			textFieldCreateDatabasePasswordLabel.setEnabled(false);
			textFieldCreateDatabasePassword.setEnabled(false);

			textFieldTablespaceLabel.setEnabled(false);
			textFieldTablespace.setEnabled(false);

			textFieldTempTablespaceLabel.setEnabled(false);
			textFieldTempTablespace.setEnabled(false);
		}
		else if( iDBType == 0 ) {
			
			// Type index 0 enables every field, combining the SID and tablespace fields with the
			// database name; only the file chooser stays off.
			textFieldDatabaseServerLabel.setText(strDatabaseHostnameLabel);
			textFieldDatabaseServerLabel.setEnabled(true);
			textFieldDatabaseServer.setEnabled(true);
			fileChooseButton.setEnabled(false);

			textFieldDatabasePortLabel.setEnabled(true);
			textFieldDatabasePort.setEnabled(true);

			textFieldSIDLabel.setEnabled(true);
			textFieldSID.setEnabled(true);
			
			textFieldAdminUsernameLabel.setEnabled(true);
			textFieldAdminUsername.setEnabled(true);
			
			textFieldAdminPasswordLabel.setEnabled(true);
			textFieldAdminPassword.setEnabled(true);
			
			textFieldCreateDatabaseNameLabel.setEnabled(true);
			textFieldCreateDatabaseName.setEnabled(true);

			textFieldCreateDatabaseUsernameLabel.setEnabled(true);
			textFieldCreateDatabaseUsername.setEnabled(true);

			textFieldCreateDatabasePasswordLabel.setEnabled(true);
			textFieldCreateDatabasePassword.setEnabled(true);

			textFieldTablespaceLabel.setEnabled(true);
			textFieldTablespace.setEnabled(true);

			textFieldTempTablespaceLabel.setEnabled(true);
			textFieldTempTablespace.setEnabled(true);
		}
	}
	
	/**
	 * Reads the form, saves it to the session, validates, creates the database and optionally
	 * opens it. Any Throwable from these steps is logged and shown in an error dialog instead of
	 * propagating to the Swing event thread.
	 */
	private void createDatabase(){
		try{
			
			int dbType=0; 
			for( int i=0; i<Map.DB_TYPE_NAMES.length; ++i ){
				if( Map.DB_TYPE_NAMES[i].equals(dbTypeCheckBoxGroup.getSelectedCheckbox().getLabel()) )
					dbType = i;
			}
			
			// Every field is saved before validation, disabled ones included, so typed values
			// survive in the session even when creation fails.
			userSessionState.setProperty("CreateDatabase_DatabaseType", Map.DB_TYPE_NAMES[dbType]);
			
			String databaseServerName = textFieldDatabaseServer.getText();
			userSessionState.setProperty("CreateDatabase_DatabaseServer", databaseServerName);

			String databasePort = textFieldDatabasePort.getText();
			userSessionState.setProperty("CreateDatabase_DatabasePort", databasePort);
			
			String sid = textFieldSID.getText();
			userSessionState.setProperty("CreateDatabase_SID", sid);
			
			String adminUsername = textFieldAdminUsername.getText();
			userSessionState.setProperty("CreateDatabase_AdminUsername", adminUsername);
			
			// getPassword returns a char array, which is turned into a String so it can be stored
			// in the Properties and passed on.
			String adminPassword = new String(textFieldAdminPassword.getPassword());
			userSessionState.setProperty("CreateDatabase_AdminPassword", adminPassword);
			
			String databaseNameToCreate = textFieldCreateDatabaseName.getText();
			userSessionState.setProperty("CreateDatabase_CreateDatabaseName", databaseNameToCreate);
			
			String usernameToCreate = textFieldCreateDatabaseUsername.getText();
			userSessionState.setProperty("CreateDatabase_CreateDatabaseUsername", usernameToCreate);

			String passwordToCreate = new String(textFieldCreateDatabasePassword.getPassword());
			userSessionState.setProperty("CreateDatabase_CreateDatabasePassword", passwordToCreate);
			
			String defaultTableSpace = textFieldTablespace.getText();
			userSessionState.setProperty("CreateDatabase_Tablespace", defaultTableSpace);
			String tempTableSpace = textFieldTempTablespace.getText();
			userSessionState.setProperty("CreateDatabase_TempTablespace", tempTableSpace);
			
			// Only the value passed on is replaced; the session keeps the empty text. So an empty
			// field reaches Map.createDatabase as port 0, matching the label's empty = default
			// port.
			if(databasePort.isEmpty())
				databasePort = "0";
			
			// SQLite (4) needs no hostname, Oracle (1) needs a SID
			if(databaseServerName.isEmpty()&&(dbType!=4))
				throw new Exception("Please specify Database Hostname");
			
			if( sid.isEmpty() && dbType==1 )
				throw new Exception( "Please specify SID");

			// Integer.parseInt throws NumberFormatException for text such as 12a or a port with
			// spaces, which reaches the catch below. On success, the returned JDBC URL is what the
			// open step connects to.
			String jdbcUrl = Map.createDatabase(dbType, 
					databaseServerName, 
					Integer.parseInt(databasePort), 
					sid, 
					adminUsername, 
					adminPassword, 
					databaseNameToCreate,
                    usernameToCreate, 
                    passwordToCreate, 
                    defaultTableSpace, 
                    tempTableSpace, 
                    Logger.getLogger(this.getClass()) );
			
			// When a map is already open, creation finishes with no dialog at all.
			if( m_ptrRdfViewerComponent.getMap()==null ){
				int n = JOptionPane.showConfirmDialog(null,
					    "Do you want to open this database?",
					    "Empty Database created",
					    JOptionPane.YES_NO_OPTION);
				if (n==JOptionPane.YES_OPTION){
					// Connects as the newly created user, not the admin; the last two connection
					// arguments are left null.
					connectionDialog.openMap( new MapConnectData( jdbcUrl, 
							usernameToCreate, 
							passwordToCreate, 
							null, 
							null ));
				}
			}
		}
		catch(Throwable t){
			// Catching Throwable also covers Errors thrown inside Map.createDatabase, and the
			// exception's message doubles as the dialog text.
			Logger.getLogger(this.getClass()).error(t.getMessage(), t);
			JOptionPane.showMessageDialog(this, t.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
		
	/**
	 * Shows a modal open dialog over this panel and returns the chosen file's absolute path. Any
	 * result other than approval, including an error, gives an empty string.
	 */
	private String getFileLocation(String title) {
		JFileChooser fc = new JFileChooser();

		fc.setDialogTitle(title);
		// The filter lists .db and .sqlite files, but JFileChooser keeps its accept-all filter
		// unless it is removed, so other files can still be chosen.
		fc.setFileFilter(new FileNameExtensionFilter("SQLite (*.db)(*.sqlite)","db", "sqlite"));

		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile().getAbsolutePath();
		}
		else {
			return "";
		}	
	}	

}
