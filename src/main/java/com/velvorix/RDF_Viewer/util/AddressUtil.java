package com.velvorix.RDF_Viewer.util;

/**
 * @category Tools
 */
public class AddressUtil 
{
	private AddressUtil() {} //don't instantiate
	
	
	public static String[] splitStreetAndHouseNumber(final String strStreetHouseNumber)
	{
		if(strStreetHouseNumber==null)
			return null; //invalid null input
		
		// Splits at every single space, so two spaces in a row give an empty element, e.g. "Main
		// 5" gives "Main", "", "5".
		return strStreetHouseNumber.split(" ");
	}
}
