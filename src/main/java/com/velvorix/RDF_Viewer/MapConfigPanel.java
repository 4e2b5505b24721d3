/*
 * Builds a Swing form with three stacked sections: text filters for the database list, the URL of
 * a map database list service, and HTTP proxy settings. The four filter fields start from the
 * given session Properties, and the same shared listener writes all four back and asks the parent
 * component to rebuild its choose-map panel. The URL section's Set button passes the text to the
 * parent and then triggers the same rebuild. The proxy Set button parses the host and port, then
 * stores host, port, username and password both in fields of the parent and in the parent's
 * userSessionState.
 */
package com.velvorix.RDF_Viewer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * RdfMap config panel with Database List Service URL panel.
 */
public class MapConfigPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private RDFViewerComponent parentComponent;
	/**
	 * Starts with the parent's dbListServerUrl as read at construction; later changes in the
	 * parent are not shown here.
	 */
	private JTextField dbListServerUrlField;
	private JTextField httpProxyField;
	private JPasswordField httpProxyPassField;
	private JTextField httpProxyUserField;
	private JTextField filterUsernameField;
	private JTextField filterServerField;
	private JTextField filterDbTypeField;
	private JTextField filterContentField;

	/**
	 * The caller's userSessionState is captured by the filter listener, so it receives every later
	 * filter update.
	 */
	public MapConfigPanel(RDFViewerComponent parentComponent, String title, final Properties userSessionState) {
		this.parentComponent = parentComponent;
		this.setName(title);
		JPanel p, g;

		// The listener is created before the filter fields are assigned; this works because it
		// reads them only when an event fires. Enter in any one field, or the Apply button, stores
		// all four current texts, so unsubmitted edits in the other fields are saved too.
		ActionListener filterOrUrlChangesListener = new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				userSessionState.setProperty("DatabaseListFilter_Username", filterUsernameField.getText());
				userSessionState.setProperty("DatabaseListFilter_Server", filterServerField.getText());
				userSessionState.setProperty("DatabaseListFilter_DbType", filterDbTypeField.getText());
				userSessionState.setProperty("DatabaseListFilter_Content", filterContentField.getText());
				// redraw the list:
				MapConfigPanel.this.parentComponent.createChooseMapPanel();
			}};
		
		//
		// Panel listing connection entries
		//
		JPanel dbListUrlPanel = new JPanel(new GridLayout(0,1));
		// introduction text
		dbListUrlPanel.add(new JLabel("<html>Please choose a connection entry on the left and double-click to open the map.<br/>"
		+ "Right click -> 'edit connection settings' to edit a connection entry.<br/>"
		+ "Clone a connection entry by simply editing an existing row.<br/>"
		+ "The last recently opened connection entry is selected.</html>"));
		// filter menu
		JPanel p1 = new JPanel(new GridLayout(0,1));
		p1.setBorder(BorderFactory.createTitledBorder("<html>Filter Database List</html>"));
		// Each filter row is a one-by-two grid holding two label-and-field pairs: username and
		// server in the first row, content and DB type in the second.
		g = new JPanel(new GridLayout(1,2));
		p = new JPanel(new BorderLayout());
		p.add(new JLabel("Username contains"), BorderLayout.WEST);
		// A missing key gives null, and a JTextField built with null text starts empty.
		filterUsernameField = new JTextField(userSessionState.getProperty("DatabaseListFilter_Username"));
		filterUsernameField.addActionListener(filterOrUrlChangesListener);
		p.add(filterUsernameField, BorderLayout.CENTER);
		g.add(p);
		p = new JPanel(new BorderLayout());
		p.add(new JLabel(", Servername contains"), BorderLayout.WEST);
		filterServerField = new JTextField(userSessionState.getProperty("DatabaseListFilter_Server"));
		filterServerField.addActionListener(filterOrUrlChangesListener);
		p.add(filterServerField, BorderLayout.CENTER);
		g.add(p);
		p1.add(g);
		g = new JPanel(new GridLayout(1,2));
		p = new JPanel(new BorderLayout());
		p.add(new JLabel("Content contains"), BorderLayout.WEST);
		filterContentField = new JTextField(userSessionState.getProperty("DatabaseListFilter_Content"));
		filterContentField.addActionListener(filterOrUrlChangesListener);
		p.add(filterContentField, BorderLayout.CENTER);
		g.add(p);
		p = new JPanel(new BorderLayout());
		p.add(new JLabel(", DB Type"), BorderLayout.WEST);
		filterDbTypeField = new JTextField(userSessionState.getProperty("DatabaseListFilter_DbType"));
		filterDbTypeField.addActionListener(filterOrUrlChangesListener);
		p.add(filterDbTypeField, BorderLayout.CENTER);
		// Apply sits at the east edge of the DB Type cell and uses the same listener as Enter in
		// the fields.
		JButton b = new JButton("Apply");
		b.addActionListener(filterOrUrlChangesListener);
		p.add(b, BorderLayout.EAST);
		g.add(p);
		p1.add(g);
		dbListUrlPanel.add(p1);
		JPanel border = new JPanel(new BorderLayout());

		//
		// database list service
		//
		border.setBorder(BorderFactory.createTitledBorder("Map DB List Service"));
		border.add(new JLabel("<html>RDFViewer can ask a 'Map Database List Service' for available map databases.<br/>If you have such a service, please enter the URL below."), BorderLayout.NORTH);
		p = new JPanel();
		p.add(new JLabel("List Service URL"));
		dbListServerUrlField = new JTextField(parentComponent.dbListServerUrl, 40);
		p.add(dbListServerUrlField);
		JButton setDbListServerUrlButton = new JButton("Set");
		setDbListServerUrlButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The new URL is handed to the parent before the list panel is rebuilt.
				MapConfigPanel.this.parentComponent.setDbListServerUrl(dbListServerUrlField.getText());
				// redraw the list:
				MapConfigPanel.this.parentComponent.createChooseMapPanel();
			}
		});
		p.add(setDbListServerUrlButton);
		border.add(p, BorderLayout.SOUTH);
		dbListUrlPanel.add(border);

		//
		// HTTP Proxy
		//
		border = new JPanel(new BorderLayout());
		border.setBorder(BorderFactory.createTitledBorder("HTTP Proxy Settings"));
		border.add(new JLabel("<html>If you don't have direct Internet access, then enter your HTTP proxy here.</html>"), BorderLayout.NORTH);
		p = new JPanel();
		p.add(new JLabel("Hostname:Port"));
		String host = parentComponent.httpProxyHost;
		int port = parentComponent.httpProxyPort;
		// The stored port is only shown when a host is set. For example, host "proxy" and port
		// 8080 display as "proxy:8080", while an empty host shows just "".
		if (host != null && !host.isEmpty())
			host += ":" + port;
		// A null host falls back to an empty field.
		httpProxyField = new JTextField(host == null ? "" : host, 15);
		p.add(httpProxyField);
		p.add(new JLabel("Username"));
		String username = parentComponent.httpProxyUsername;
		httpProxyUserField = new JTextField(username == null ? "" : username, 5);
		p.add(httpProxyUserField);
		p.add(new JLabel("Password"));
		String password = parentComponent.httpProxyPassword;
		// The password is placed in a JPasswordField, so its characters are masked on screen.
		httpProxyPassField = new JPasswordField(password == null ? "" : password, 5);
		p.add(httpProxyPassField);
		JButton setProxyButton = new JButton("Set");
		setProxyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // "proxy:8080" gives host "proxy" and port 8080, and "proxy" alone gives port 80.
                // If the text after the colon is not a number, parseInt throws before anything is
                // assigned, and host, port, user and password stay unchanged.
                String hostPort = httpProxyField.getText().trim();
                // Only the first colon splits the text. "a:b:c" would pass "b:c" to parseInt,
                // which throws. Empty text gives host "" and port 80.
                int c = hostPort.indexOf(':');
                // The substring after the colon is trimmed, so "proxy: 8080" still parses to 8080.
                int port = c < 0 ? 80 : Integer.parseInt(hostPort.substring(c+1).trim());
                // The host is trimmed again, so "proxy :8080" becomes "proxy".
                MapConfigPanel.this.parentComponent.httpProxyHost = (c < 0 ? hostPort : hostPort.substring(0, c)).trim();
                MapConfigPanel.this.parentComponent.httpProxyPort = port;
                MapConfigPanel.this.parentComponent.userSessionState.setProperty("httpProxyHost", MapConfigPanel.this.parentComponent.httpProxyHost);
                // Properties hold only strings, so the port is stored in decimal text form.
                MapConfigPanel.this.parentComponent.userSessionState.setProperty("httpProxyPort", Integer.toString(MapConfigPanel.this.parentComponent.httpProxyPort));
                MapConfigPanel.this.parentComponent.httpProxyUsername = httpProxyUserField.getText().trim();
                MapConfigPanel.this.parentComponent.userSessionState.setProperty("httpProxyUsername", MapConfigPanel.this.parentComponent.httpProxyUsername);
                // getPassword returns a char array; it is turned into a String and trimmed, so
                // leading and trailing spaces in a password are dropped.
                MapConfigPanel.this.parentComponent.httpProxyPassword = String.valueOf(httpProxyPassField.getPassword()).trim();
                MapConfigPanel.this.parentComponent.userSessionState.setProperty("httpProxyPassword", MapConfigPanel.this.parentComponent.httpProxyPassword);
            }
        });
		p.add(setProxyButton);
		border.add(p, BorderLayout.SOUTH);
		// dbListUrlPanel uses a single-column GridLayout, so this section becomes the fourth row
		// after the intro label, filter box and list service section.
		dbListUrlPanel.add(border, BorderLayout.SOUTH);

		this.add(dbListUrlPanel);
	}

}
