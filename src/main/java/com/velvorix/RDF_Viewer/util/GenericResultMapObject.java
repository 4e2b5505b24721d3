package com.velvorix.RDF_Viewer.util;

import java.awt.Color;
import java.util.List;

/**
 * Abstract superclass of all objects that can be rendered on the map using the results of a query. This class provides the access methods that a map object must have for the result renderer etc.
 *
 */
public abstract class GenericResultMapObject  
{
	protected static final Color RESULT_LINE_COLOR= new Color(230,0,172); //velvet
	protected static final Color RESULT_FONT_COLOR= Color.BLACK; 
	
	/**
	 * getType must return one of these. ResultRenderer.render has no case for TYPE_AREA or any
	 * other value, so such objects are neither drawn nor counted in its bounding box. Only
	 * TYPE_POINT uses getLatWgs/getLonWgs; the other types are expected to report zero there.
	 */
	public static final int TYPE_POINT = 0;
	public static final int TYPE_STRAIGHT = 1;
	public static final int TYPE_AREA = 2;
	public static final int TYPE_POLYLINE = 3;
	public static final int TYPE_MULTIPOLYLINE = 4;
	
	/**Empty constructor*/
	public GenericResultMapObject()
	{}
	
	public GenericResultMapObject(String l)
	{
		label = l;
	}

	/**Color of the polygon or line strip*/
	public Color getColor()
	{ return RESULT_LINE_COLOR;}
	
	/**Shall return zero when this is not a point object*/
	public abstract double getLatWgs(); 
	
	/**Shall return zero when this is not a point object*/
	public abstract double getLonWgs(); 
	
	/**Shall return null when this is not a straight line*/
	public abstract double[] getLats(); 
	
	/**Shall return null when this is not a straight line*/
	public abstract double[] getLons(); 
	
	/**Shall return null when this is not a polyline or area*/
	public abstract double[] getLatLonZ(); 
	
	/**Shall return null when this is not a multipolyline*/
	public abstract List<double[]> getLatLonZList(); 
	
	
	/**Text to be rendered next to the graphics*/
	private String label;
	public String getLabel() {return label;}
	public void setLabel(String l) { label = l;}
	
	/**Shall return one of the type values as defined at the top of this class*/
	public abstract int getType();
}
