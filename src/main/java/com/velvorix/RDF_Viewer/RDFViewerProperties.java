/*
 * Extends Properties with a list of entries for a settings dialog. addToSettings records, per key,
 * a display name, a password flag and the value known at that moment, and getSettingsEntries turns
 * each record into a string array whose value is read again from the properties.
 */
package com.velvorix.RDF_Viewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class RDFViewerProperties extends Properties 
{
	private static final long serialVersionUID = 4080578980131695059L;

	private class PluginProperty
	{
		String displayName;
		String key;
		String val;
		boolean passwordField;
		
		public PluginProperty(String displayName, String key, String val, boolean passwordField)
		{
			this.displayName=displayName;
			this.val=val;
			this.key=key;
			this.passwordField=passwordField;
		}
		
		/**
		 * The order is displayName, key, value, then "true"/"false" for passwordField. The value
		 * is the one stored now, so a value entered in the settings dialog shows there again.
		 */
		public String[] asArray()
		{
			return new String[]{displayName,key,getProperty(key,val),passwordField?"true":"false"};
		}
	}
	/**
	 * Keyed by property key, so registering a key twice keeps only the later entry; HashMap order
	 * means getSettingsEntries returns entries in no set order.
	 */
	private HashMap<String, PluginProperty> map=new HashMap<String, PluginProperty>();

	public void addToSettings(String key, String displayName, boolean passwordField)
	{
		// A key not yet set registers with an empty value, which asArray still replaces once the
		// key is stored.
		String val=getProperty(key);
		if(val==null) val="";
		map.put(key, new PluginProperty(displayName,key,val,passwordField));
	}
	public void addToSettings(String key, String displayName, boolean passwordField,String defaultValue)
	{
		String val=getProperty(key,defaultValue);
		if(val==null) val=defaultValue;
		map.put(key, new PluginProperty(displayName,key,val,passwordField));
	}
	
	public ArrayList<String[]> getSettingsEntries()
	{
		ArrayList<String[]> retList=new ArrayList<String[]>();
		for(PluginProperty cur:map.values()) retList.add(cur.asArray());
		return retList;
	}
}
