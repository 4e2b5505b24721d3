// Stand-in for the map library's map database (outside code that can't be had): it opens the
// JDBC connection, reads the table names and the flags that the viewer reads, keeps the
// additional foreign keys, and creates empty databases with their users.
package com.velvorix.rdf_psf_lite;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Map
{
	/** the index is the dbType */
	public static final String[] DB_TYPE_NAMES = { "Unknown", "Oracle", "MySQL", "SQLServer", "SQLite", "PostgreSQL" };
	private static final String[] URL_PREFIXES = { "", "jdbc:oracle:", "jdbc:mysql:", "jdbc:sqlserver:", "jdbc:sqlite:", "jdbc:postgresql:" };
	private static final int[] DEFAULT_PORTS = { 0, 1521, 3306, 1433, 0, 5432 };
	private static final Pattern HOST_PORT = Pattern.compile("(?://)?([^:/;?]*)(?::(\\d+))?");
	private static final String SEARCH_PATH = ";searchpath=";

	private static final Logger log = Logger.getLogger(Map.class);

	public boolean rdfFullyLoaded;
	public boolean databaseContainsCompiledTables;
	public final Connection connection;

	private final String jdbcUrl;
	private final String user;
	private boolean dbIsRdf;
	private Set<String> tableNames;
	private final List<String[]> foreignKeys = new ArrayList<String[]>();

	public Map(String jdbcUrl, String user, String pass, boolean sameAsPrevious, boolean b) throws SQLException
	{
		this.jdbcUrl = jdbcUrl;
		this.user = user;
		int searchPathStart = jdbcUrl.indexOf(SEARCH_PATH);
		if (getDbTypeFromJdbcUrl(jdbcUrl) == 5 && searchPathStart >= 0)
		{
			connection = DriverManager.getConnection(jdbcUrl.substring(0, searchPathStart), user, pass);
			try (PreparedStatement st = connection.prepareStatement("SELECT set_config('search_path', ?, false)"))
			{
				st.setString(1, jdbcUrl.substring(searchPathStart + SEARCH_PATH.length()));
				st.execute();
			}
		}
		else
			connection = DriverManager.getConnection(jdbcUrl, user, pass);
		readTables();
		log.info("Opened map " + this + " with " + tableNames.size() + " tables");
	}

	private void readTables() throws SQLException
	{
		Set<String> names = new HashSet<String>();
		try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), connection.getSchema(), "%", new String[] { "TABLE" }))
		{
			while (rs.next())
				names.add(rs.getString("TABLE_NAME").toUpperCase());
		}
		boolean hasRdf = false, hasLdm = false;
		databaseContainsCompiledTables = false;
		for (String name : names)
		{
			hasRdf |= name.startsWith("RDF_");
			hasLdm |= name.startsWith("LDM_");
			databaseContainsCompiledTables |= name.startsWith("RDFPL_");
		}
		tableNames = names;
		dbIsRdf = hasRdf || !hasLdm;
		rdfFullyLoaded = names.contains("RDF_NODE") && names.contains("RDF_LINK");
	}

	/** false only for a database with LDM_ tables and no RDF_ tables */
	public boolean getDbIsRdf()
	{
		return dbIsRdf;
	}

	public boolean tableExists(String tableName)
	{
		return tableNames.contains(tableName.toUpperCase());
	}

	/** reads the table names and the flags again */
	public void clearTileCache()
	{
		try
		{
			readTables();
		}
		catch (SQLException e)
		{
			log.error("Error reading the tables of " + this, e);
		}
	}

	/** reads "TABLE.COLUMN TABLE.COLUMN" pairs, one a line; # starts a comment */
	public void addForeignKeysFromConfig(String path) throws Exception
	{
		File f = new File(path);
		if (!f.exists())
		{
			log.info("No additional foreign keys file " + f.getAbsolutePath());
			return;
		}
		int n = 0;
		for (String line : Files.readAllLines(f.toPath()))
		{
			String[] pair = line.replaceAll("#.*", "").trim().split("\\s+");
			if (pair.length == 2)
			{
				foreignKeys.add(pair);
				n++;
			}
		}
		log.info("Read " + n + " additional foreign keys from " + path);
	}

	@Override
	public String toString()
	{
		return user + " @ " + jdbcUrl;
	}

	public static int getDbTypeFromJdbcUrl(String url)
	{
		if (url.startsWith("jdbc:mariadb:"))
			return 2;
		for (int i = 1; i < URL_PREFIXES.length; i++)
			if (url.startsWith(URL_PREFIXES[i]))
				return i;
		return 0;
	}

	public static String getDbTypeName(int dbType)
	{
		return DB_TYPE_NAMES[dbType];
	}

	/** {host, port, schema} of the URL; SQLite and unknown URLs give a null host */
	public static String[] getHostPortSchemaFromJdbcUrl(int dbType, String url, String user)
	{
		String[] r = new String[3];
		if (dbType == 0 || dbType == 4)
			return r;
		String rest = url.substring(dbType == 1 ? url.indexOf('@') + 1 : url.indexOf("//") + 2);
		Matcher m = HOST_PORT.matcher(rest);
		m.lookingAt();
		r[0] = m.group(1);
		r[1] = m.group(2);
		rest = rest.substring(m.end());
		if (dbType == 1)
			r[2] = user;
		else
			r[2] = find(rest, dbType == 3 ? "(?i);databaseName=([^;]*)" : rest.contains(SEARCH_PATH) ? SEARCH_PATH + "(.*)" : "^/([^;?]*)");
		return r;
	}

	private static String find(String s, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(s);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Creates an empty database and its user as the admin.
	 * @param port 0 for the type's default port
	 * @param server for SQLite the path of the database file
	 * @return the JDBC URL of the new database
	 */
	public static String createDatabase(int dbType, String server, int port, String sid, String adminUser, String adminPass,
			String dbName, String user, String pass, String tablespace, String tempTablespace, Logger log) throws Exception
	{
		String hostPort = server + ":" + (port == 0 ? DEFAULT_PORTS[dbType] : port);
		String adminUrl, url;
		switch (dbType)
		{
		case 1:
			url = adminUrl = "jdbc:oracle:thin:@" + hostPort + ":" + sid;
			break;
		case 2:
			adminUrl = "jdbc:mysql://" + hostPort + "/";
			url = adminUrl + dbName;
			break;
		case 3:
			adminUrl = "jdbc:sqlserver://" + hostPort;
			url = adminUrl + ";databaseName=" + dbName;
			break;
		case 4:
			url = "jdbc:sqlite:" + server;
			try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement())
			{
				st.execute("VACUUM");	// writes the empty database file
			}
			log.info("Created SQLite database " + server);
			return url;
		case 5:
			adminUrl = "jdbc:postgresql://" + hostPort + "/postgres";
			url = "jdbc:postgresql://" + hostPort + "/" + dbName;
			break;
		default:
			throw new Exception("Cannot create a database of type " + DB_TYPE_NAMES[dbType]);
		}
		try (Connection c = DriverManager.getConnection(adminUrl, adminUser, adminPass); Statement st = c.createStatement())
		{
			String db = st.enquoteIdentifier(dbName, true);
			// Oracle folds unquoted names to upper case at login too, so a plain user name stays unquoted
			String u = st.enquoteIdentifier(user, dbType != 1);
			String p = st.enquoteLiteral(pass);
			List<String> sql = new ArrayList<String>();
			switch (dbType)
			{
			case 1:
				sql.add("CREATE USER " + u + " IDENTIFIED BY " + st.enquoteIdentifier(pass, true) + " DEFAULT TABLESPACE "
						+ st.enquoteIdentifier(tablespace, false) + " TEMPORARY TABLESPACE " + st.enquoteIdentifier(tempTablespace, false)
						+ " QUOTA UNLIMITED ON " + st.enquoteIdentifier(tablespace, false));
				sql.add("GRANT CREATE SESSION, CREATE TABLE, CREATE VIEW, CREATE SEQUENCE, CREATE PROCEDURE TO " + u);
				break;
			case 2:
				u = st.enquoteLiteral(user) + "@'%'";
				sql.add("CREATE DATABASE " + db);
				sql.add("CREATE USER " + u + " IDENTIFIED BY " + p);
				sql.add("GRANT ALL PRIVILEGES ON " + db + ".* TO " + u);
				break;
			case 3:
				sql.add("CREATE DATABASE " + db);
				sql.add("CREATE LOGIN " + u + " WITH PASSWORD = " + p + ", DEFAULT_DATABASE = " + db);
				sql.add("USE " + db);
				sql.add("CREATE USER " + u + " FOR LOGIN " + u);
				sql.add("ALTER ROLE db_owner ADD MEMBER " + u);
				break;
			case 5:
				sql.add("CREATE USER " + u + " WITH PASSWORD " + p);
				sql.add("CREATE DATABASE " + db + " OWNER " + u);
				break;
			}
			for (String s : sql)
				st.execute(s);
		}
		log.info("Created database " + url + " with user " + user);
		return url;
	}
}
