package com.velvorix.RDF_Viewer.util;

import com.velvorix.RDF_Viewer.MapComponent;
import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Renders points, polylines, lines or areas on the map surface.
 *
 */
public class ResultRenderer implements MDWorkflowElement
{
	private static final Color RESULT_FONT_COLOR= Color.BLACK; 
	private static final Stroke RESULT_STROKE = new BasicStroke(4);
	
	private final StringBuilder sBuf = new StringBuilder();
	
	/**
	 * The box starts inverted, so the first real coordinate sets both of its edges. Until then
	 * left is greater than right.
	 */
	private double resultBBoxLeftWgs=Integer.MAX_VALUE;
	private double resultBBoxRightWgs=Integer.MIN_VALUE;
	private double resultBBoxTopWgs=Integer.MIN_VALUE;
	private double resultBBoxBottomWgs=Integer.MAX_VALUE;
	
	private RDFViewerComponent mainComponent;
	private MapComponent mapComponent;
	
	/**We use a {@link ConcurrentLinkedQueue} because we can be sure that adding and render operations will be performed without generating problems like ConcurrentModificationExceptions */
	private ConcurrentLinkedQueue<GenericResultMapObject> mapobjects = new ConcurrentLinkedQueue<>();
	
	public ResultRenderer(RDFViewerComponent mainwin) 
	{
		setMainComponent(mainwin);
	}

	
	public final void setMainComponent(final RDFViewerComponent mainwin)
	{
		// A null mainwin keeps the previous component, which stays null on first use. Most methods
		// here then throw.
		if(mainwin==null)
			return;
		mainComponent = mainwin;
		mapComponent = mainwin.getMapComponent();
		mapComponent.addWorkflowElement(this , 300);
	}
	
	/**
	 * Render worker. Renders all Geometry objects
	 * @param context context to draw with
	 */
	public void render(final MDContext context) 
	{
		//calculate min/max topology coordinates. That is, the bounding box of the result rectangle on the map surface. Recalculate values in case the map was changed.
		resultBBoxLeftWgs=Integer.MAX_VALUE;
		resultBBoxRightWgs=Integer.MIN_VALUE;
		resultBBoxTopWgs=Integer.MIN_VALUE;
		resultBBoxBottomWgs=Integer.MAX_VALUE;
		
		// The box is rebuilt from scratch on each render. Iterating the concurrent queue gives a
		// weakly consistent view, so objects added during a render may or may not be drawn.
		for(GenericResultMapObject mo : mapobjects)
		{
			switch(mo.getType())
				{
				case GenericResultMapObject.TYPE_POINT:
					// A point at exactly 0,0 counts as having no coordinates, so it is neither
					// drawn nor counted.
					if(mo.getLonWgs()==0 && mo.getLatWgs()==0)
						continue; // just ignore this one
					
					if(mo.getLonWgs()<resultBBoxLeftWgs)
						resultBBoxLeftWgs= mo.getLonWgs();
					if(mo.getLonWgs()>resultBBoxRightWgs)
						resultBBoxRightWgs= mo.getLonWgs();
					if(mo.getLatWgs()<resultBBoxBottomWgs)
						resultBBoxBottomWgs= mo.getLatWgs();
					if(mo.getLatWgs()>resultBBoxTopWgs)
						resultBBoxTopWgs=mo.getLatWgs();
					
					context.renderPoint( mo.getLatWgs(), mo.getLonWgs(), mo.getColor(), RESULT_FONT_COLOR, RESULT_STROKE, mo.getLabel(), 2200, null);
					break;
				case GenericResultMapObject.TYPE_STRAIGHT:
					// Indexes 0 and 1 are drawn, so both arrays need at least two entries. lons
					// must be at least as long as lats for the box loop.
					if(mo.getLats()==null || mo.getLons()==null)
						break;
					
					context.renderLine(mo.getLats()[0],mo.getLons()[0],0, mo.getLats()[1],mo.getLons()[1],0, mo.getColor(), RESULT_FONT_COLOR, RESULT_STROKE, mo.getLabel(), 2200 );
										
					for(int i = 0; i<mo.getLats().length;i++)
					{
						// A zero in either coordinate skips the vertex, which is stricter than the
						// point case, where both must be zero.
						if(mo.getLats()[i] == 0 || mo.getLons()[i] == 0) continue;
						
						if(mo.getLons()[i]<resultBBoxLeftWgs)
							resultBBoxLeftWgs= mo.getLons()[i];
						if(mo.getLons()[i]>resultBBoxRightWgs)
							resultBBoxRightWgs= mo.getLons()[i];
						if(mo.getLats()[i]<resultBBoxBottomWgs)
							resultBBoxBottomWgs= mo.getLats()[i];
						if(mo.getLats()[i]>resultBBoxTopWgs)
							resultBBoxTopWgs=mo.getLats()[i];
					}
					break;
				case GenericResultMapObject.TYPE_POLYLINE:
					//render the poly line on the map
					context.renderPolyLine(mo.getLatLonZ(), mo.getColor(), RESULT_FONT_COLOR, RESULT_STROKE, mo.getLabel(), 2200, true, 1);
					//expand the bounding box of results for centering
					double[] latLonZ = mo.getLatLonZ();
					if(latLonZ==null)
						break;
					expandBBox(latLonZ);
					
					break;
				case GenericResultMapObject.TYPE_MULTIPOLYLINE:
					// getLatLonZList must not return null for this type, or the loop throws.
					for(double[] latLonZpiece : mo.getLatLonZList())
					{	
						//render the poly line on the map
						context.renderPolyLine(latLonZpiece, mo.getColor(), RESULT_FONT_COLOR, RESULT_STROKE, mo.getLabel(), 2200, true, 1);
						//expand the bounding box of results
						expandBBox(latLonZpiece);
					}
					
					break;
				}
		}
						
	}
	
	
	/**Expands the bounding box of the results by the points of lat, lon, z triples*/
	private void expandBBox(final double[] latLonZ)
	{
		for(int i=0;i+1<latLonZ.length; i+=3)
		{
			if(latLonZ[i+1]<resultBBoxLeftWgs)
				resultBBoxLeftWgs=latLonZ[i+1];
			if(latLonZ[i+1]>resultBBoxRightWgs)
				resultBBoxRightWgs=latLonZ[i+1];
			if(latLonZ[i]<resultBBoxBottomWgs)
				resultBBoxBottomWgs=latLonZ[i];
			if(latLonZ[i]>resultBBoxTopWgs)
				resultBBoxTopWgs=latLonZ[i];
		}
	}
	
	/**Expands the bounding box of the results by the geometry of a line or polyline object, as render does*/
	private void expandBBox(final GenericResultMapObject mo)
	{
		if(mo.getType()==GenericResultMapObject.TYPE_STRAIGHT && mo.getLats()!=null && mo.getLons()!=null)
			for(int i = 0; i<mo.getLats().length;i++)
				if(mo.getLats()[i] != 0 && mo.getLons()[i] != 0)
					expandBBox(new double[] {mo.getLats()[i], mo.getLons()[i]});
		if(mo.getType()==GenericResultMapObject.TYPE_POLYLINE && mo.getLatLonZ()!=null)
			expandBBox(mo.getLatLonZ());
		if(mo.getType()==GenericResultMapObject.TYPE_MULTIPOLYLINE)
			for(double[] latLonZpiece : mo.getLatLonZList())
				expandBBox(latLonZpiece);
	}
	
	/**Shows the search result on the map<br/>
	 * The view is centered on the combined rectangle of the search result items.
	 */
	public void showResult()
	{
		try
		{
			Logger.getLogger(this.getClass()).info("Got "+mapobjects.size()+" records " );
	
			// A box still inverted, with left greater than right, holds no coordinates to show.
			if(mapobjects.size()>0 && resultBBoxLeftWgs<=resultBBoxRightWgs)
			{
				//enforce a minimum width and height of the result rectangle
				double bboxWidth = resultBBoxRightWgs-resultBBoxLeftWgs;
				double bboxHeight = resultBBoxTopWgs-resultBBoxBottomWgs;
				// Width and height are held to at least 1, so a single point still gives a finite
				// view. Example: one point at lon 10, lat 50 gives 9.5..10.5 by 49.5..50.5.
				if(bboxWidth<1)
					bboxWidth=1;
				if(bboxHeight<1)
					bboxHeight=1;
				
				//show a 100% bigger map rectangle to give a zooming, overview situation
				mainComponent.getMapComponent().setMapRectangle(resultBBoxLeftWgs-bboxWidth/2, resultBBoxRightWgs+bboxWidth/2, resultBBoxBottomWgs-bboxHeight/2, resultBBoxTopWgs+bboxHeight/2);
				mainComponent.getMapComponent().repaint();
			}	
		}
		catch(Exception e)
		{
			Logger.getLogger(this.getClass()).error(e);
			
			// Errors go to the map's message box when a component exists, and otherwise to a plain
			// dialog.
			if(mainComponent!=null)
				mainComponent.getMapComponent().showMessageBox("Error displaying content "+e.getMessage(), e);
			else
				JOptionPane.showMessageDialog(null, "Error displaying content "+e.getMessage(), "Failed to display", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	
	/**Calls the repaint method of the parent MapComponent*/
	public void repaint()
	{ mainComponent.getMapComponent().repaint(); }
	
	/**
	 * Returns the map bounds in WGS84 coordinates - right, left, top and bottom latitude/longitude.
	 */
	public WgsRectangle getMapBounds()
	{
		return mainComponent.getMapComponent().getCurrentMapRectangle();
	}
	
	/**
	 * Returns a BBOX string of the current view immediately after requesting it. The string is formatted as "BBOX=lat1,lon1,lat2,lon2," (for lower left corner lat1/lon1 and upper right corner at lat2,lon2).
	 */
	public String getBBoxForCurrentView()
	{
		return getBBoxFromWorldRectanle(getMapBounds());
	}
	
	/**
	 * Formats and returns a {@link String} containing a BBOX formatted string representing the input WgsRectangle.
	 */
	public String getBBoxFromWorldRectanle(WgsRectangle rect)
	{
		// sBuf is reused by each call, so calls on one renderer must not overlap. The order is
		// bottom, left, top, right with a trailing comma, e.g. BBOX=49.0,8.0,50.0,9.0,
		sBuf.setLength(0);
		sBuf.append("BBOX=");
		sBuf.append(rect.bottom).append(',');
		sBuf.append(rect.left).append(',');
		sBuf.append(rect.top).append(',');
		sBuf.append(rect.right).append(',');
		
		return sBuf.toString();
	}
	
	public String getPROXWgs(final int radiusMeter, final double centerLonWgs, final double centerLatWgs)
	{
		// Latitude comes first in the output, though longitude comes first in the parameters.
		// Example: radius 500 at lon 8.5, lat 49.0 gives PROX=49.0,8.5,500.
		return "PROX="+centerLatWgs+','+centerLonWgs+','+radiusMeter;
	}
	
	/**
	 * Formats and returns a PROX formatted string for the <i>current</i> map position. The string is formatted as "PROX=lat1,lon1,radius".
	 * @param radiusMeter	the desired radius in meters
	 */
	public String getPROXcurrentMapPosition(final int radiusMeter)
	{
		return getPROXWgs(radiusMeter, mainComponent.getMapComponent().getMapCenterLonWgs(), mainComponent.getMapComponent().getMapCenterLatWgs());
	}


	public String getPROXcurrentMapPosition()
	{
		// The default radius is 500 meters.
		return getPROXcurrentMapPosition(500);
	}
	
	public RDFViewerComponent getMainComponent() {
		return mainComponent;
	}
	
	/**Shows an error message box with the given text*/
	public void showMessageBox(String text, Exception e)
	{
		mainComponent.showErrorMessageBox(text, e);
	}
	
	/**
	 * Adds a map object to  the result list. The bounding box of the overall result list is extended to encompass the map object if required. 
	 */
	public boolean add(final GenericResultMapObject mapObject)
	{
		// Unlike addAll, a point at 0,0 is still stored but does not grow the box. By the
		// getLatWgs contract, non-point objects report zero there and grow it by their own geometry.
		expandBBox(mapObject);
		if(mapObject.getLonWgs()!=0 || mapObject.getLatWgs()!=0) //if an object without coordinates shall be added, just don't care for the bounding box
		{
			if(mapObject.getLonWgs()<resultBBoxLeftWgs)
				resultBBoxLeftWgs= mapObject.getLonWgs();
			if(mapObject.getLonWgs()>resultBBoxRightWgs)
				resultBBoxRightWgs= mapObject.getLonWgs();
			if(mapObject.getLatWgs()<resultBBoxBottomWgs)
				resultBBoxBottomWgs= mapObject.getLatWgs();
			if(mapObject.getLatWgs()>resultBBoxTopWgs)
				resultBBoxTopWgs= mapObject.getLatWgs();
		}
				
		return mapobjects.add(mapObject);
	}
	
	/**
	 * Add multiple map objects to the result list. The bounding box of the overall result list is extended to encompass the input map objects if required
	 */
	public boolean addAll(final Collection<? extends GenericResultMapObject> renderableObjects)
	{
		boolean addedSomething = false;
		
		for(GenericResultMapObject mapObject:renderableObjects)
		{
			// Points at 0,0 are skipped entirely, not stored. By the getLatWgs contract every
			// non-point object reports 0,0 too; add stores it and grows the box by its geometry.
			if(mapObject.getLonWgs()==0 && mapObject.getLatWgs()==0) 
			{
				if(mapObject.getType()!=GenericResultMapObject.TYPE_POINT)
					addedSomething = add(mapObject);
				continue; // just ignore a point without coordinates
			}
			
			if(mapObject.getLonWgs()<resultBBoxLeftWgs)
				resultBBoxLeftWgs= mapObject.getLonWgs();
			if(mapObject.getLonWgs()>resultBBoxRightWgs)
				resultBBoxRightWgs= mapObject.getLonWgs();
			if(mapObject.getLatWgs()<resultBBoxBottomWgs)
				resultBBoxBottomWgs= mapObject.getLatWgs();
			if(mapObject.getLatWgs()>resultBBoxTopWgs)
				resultBBoxTopWgs= mapObject.getLatWgs();
			
			addedSomething = true;
			mapobjects.add(mapObject);
		}
		
		return addedSomething;		
	}
	
	
	public boolean addAll(final List<? extends GenericResultMapObject> renderableObjects)
	{
		// A null list returns false here, while the Collection overload iterates it directly.
		if(renderableObjects==null)
			return false;
		
		boolean addedSomething = false;
		
		for(GenericResultMapObject mapObject:renderableObjects)
		{
			if(mapObject.getLonWgs()==0 && mapObject.getLatWgs()==0) 
			{
				if(mapObject.getType()!=GenericResultMapObject.TYPE_POINT)
					addedSomething = add(mapObject);
				continue; // just ignore a point without coordinates
			}
			
			if(mapObject.getLonWgs()<resultBBoxLeftWgs)
				resultBBoxLeftWgs= mapObject.getLonWgs();
			if(mapObject.getLonWgs()>resultBBoxRightWgs)
				resultBBoxRightWgs= mapObject.getLonWgs();
			if(mapObject.getLatWgs()<resultBBoxBottomWgs)
				resultBBoxBottomWgs= mapObject.getLatWgs();
			if(mapObject.getLatWgs()>resultBBoxTopWgs)
				resultBBoxTopWgs= mapObject.getLatWgs();
			
			addedSomething = true;
			mapobjects.add(mapObject);
		}
		
		return addedSomething;		
	}

	/** Adds a GenericResultMapObject to the result renderer, updating its bounding box as a result of the addition.
	 */
	public void addElement(final GenericResultMapObject mapObject) {
		add(mapObject);
	}
	
	/**Clears the results and resets the bounding box of the overall result set*/
	public void clear()
	{
		mapobjects.clear();
		resultBBoxLeftWgs=Integer.MAX_VALUE;
		resultBBoxRightWgs=Integer.MIN_VALUE;
		resultBBoxTopWgs=Integer.MIN_VALUE;
		resultBBoxBottomWgs=Integer.MAX_VALUE;
	}

	public boolean contains(final GenericResultMapObject mapObject)
	{
		return mapobjects.contains(mapObject);
	}
	
	/**Removes one occurrence of this map object from the set. The bounding box will remain the same.*/
	public boolean remove(final GenericResultMapObject mapObject)
	{
		return mapobjects.remove(mapObject);
	}
	
	/**Removes ALL occurrences of these map objects from the set. The bounding box will remain the same.*/
	public boolean removeAll(final Collection<GenericResultMapObject> mapObjects)
	{
		return mapobjects.removeAll(mapObjects);
	}
	
	/**Resets the bounding box and removes all map objects*/
	public void removeAllElements()
	{
		try
		{	
			// The box is reset before the objects are cleared. The catch clears again so the queue
			// ends up empty either way.
			resultBBoxLeftWgs=Integer.MAX_VALUE;
			resultBBoxRightWgs=Integer.MIN_VALUE;
			resultBBoxTopWgs=Integer.MIN_VALUE;
			resultBBoxBottomWgs=Integer.MAX_VALUE;
			mapobjects.clear();
		}
		catch(Exception e)
		{
			Logger.getLogger(this.getClass()).error(e);
			mapobjects.clear();
		}
	}
	
	
	protected Color parseColorString(final String color)throws IllegalArgumentException
	{
		// Two hex digits per channel, and 8 digits add alpha last. Example: FF8000 gives
		// 255,128,0. A '#' prefix breaks the length test and throws. Bad digits throw
		// NumberFormatException, which is an IllegalArgumentException.
		if(color.length()==6)
			return new Color(Integer.parseInt(color.substring(0,2),16),Integer.parseInt(color.substring(2,4),16),Integer.parseInt(color.substring(4,6),16));
		else if(color.length()==8)
			return new Color(Integer.parseInt(color.substring(0,2),16),Integer.parseInt(color.substring(2,4),16),Integer.parseInt(color.substring(4,6),16),Integer.parseInt(color.substring(6,8),16));
		else
			throw new IllegalArgumentException("Color string must be a hex string in format 'RRGGBB' or 'RRGGBBAA'");
	}
}
