package com.velvorix.RDF_Viewer.rdf_map_opener;

import com.velvorix.rdf_psf_lite.Map;

/**
 * Holds one database connection entry. The constructor derives dbType and server from the URL, so
 * a later change to jdbcUrl leaves them stale.
 */
public class MapConnectData
{
	public String jdbcUrl;
	public String user;
	public String pass;
	public String status;
	public String content;
	public String server;
	public int dbType;
	
	public MapConnectData(String url, String usr, String pwd, String stat, String cont)
	{
		jdbcUrl=url; user=usr; pass=pwd; status=stat; content=cont;
		// dbType must be set first because the host/port/schema lookup takes it as input. Only
		// element 0 of that result is kept, as server.
		dbType = Map.getDbTypeFromJdbcUrl(jdbcUrl);
		server = Map.getHostPortSchemaFromJdbcUrl(dbType, jdbcUrl, user)[0];
	}

	/**Are server urls and user names the same?*/
	public boolean isSame(MapConnectData m2) 
	{
		// Users match when both are null or when they are equal ignoring case. The URL test then
		// needs this.jdbcUrl to be non-null. pass, status and server are not compared.
		if(m2==null)
			return false;
		
		//null value tests
		if((this.user!=null || m2.user!=null) && (this.user==null || !this.user.equalsIgnoreCase(m2.user)))
			return false;
		
		//compare the jdbc urls
		return this.jdbcUrl.equalsIgnoreCase(m2.jdbcUrl);
	}

	@Override
	public String toString() 
	{
		// A null status prints as nothing, but a null user prints as the text null.
		String statusString = status==null?"":status;
		return statusString+user+" @ "+jdbcUrl;
	}

	/**Fills all null or empty fields of this object with the appropriate field of the input object*/
	public void mergeContentOf(MapConnectData m) 
	{	
		// Empty strings count as unset and take m's value; m must not be null. server and dbType
		// are not recomputed after jdbcUrl is filled in.
		if(user==null || user.isEmpty())
			user=m.user;
		if(jdbcUrl==null || jdbcUrl.isEmpty())
			jdbcUrl=m.jdbcUrl;
		if(pass==null || pass.isEmpty())
			pass=m.pass;
		if(status==null || status.isEmpty())
			status=m.status;
		if(content==null || content.isEmpty())
			content=m.content;	
	}
}
