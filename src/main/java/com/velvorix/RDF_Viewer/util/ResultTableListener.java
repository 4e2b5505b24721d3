package com.velvorix.RDF_Viewer.util;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;

/**
 * 
 *	Listener which will be triggered when a row in the result is selected. It will
 * then center the map on the geometry of the selected row and log the selected
 * content to the log4j logging system.
 */
public class ResultTableListener implements ListSelectionListener 
{
	public ResultRenderer renderer;
	public ResultTableModel model;
	public JTable tab;
	
	public ResultTableListener(JTable table_, ResultRenderer render_)
	{
		super();
		
		tab = table_;
		renderer = render_;
		// The table's model must be a ResultTableModel, or the cast throws; setTab has the same
		// rule.
		model = (ResultTableModel)tab.getModel();
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) 
	{	
	    // Waits until the selection settles, so the map moves once per change.
	    if (e.getValueIsAdjusting()) 
	    	return;	

	    if(tab==null) 
	    	return;
	    
	    //get the selected row from the table, as the model counts its rows
	    int row = tab.getSelectedRow();
	    ResultTextitem selected = model.getValueAtRow(row == -1 ? row : tab.convertRowIndexToModel(row), tab);
	    if(selected==null) 
	    	return;
	        
	    // Only items that are also map objects can move the map; all selected items are still
	    // logged.
	    GenericResultMapObject geom = selected instanceof GenericResultMapObject?(GenericResultMapObject)selected:null;
	    outputChangedValue(selected, geom);
	}

	public void outputChangedValue(ResultTextitem newSelectedValue, GenericResultMapObject geom)
	{
		String selectedContent = newSelectedValue.getContentAsText("\n");
		
		log.info(selectedContent);
		
		//if a map renderer exists, center the map view on the selected (JTable) model entry
		if(renderer!=null && geom!=null)
		{
			try
			{
				// 0,0 means no coordinates, so such items are logged but the map stays where it
				// is.
				if(geom.getLatWgs()!=0 || geom.getLonWgs()!=0)
					renderer.getMainComponent().getMapComponent().centerMap(geom.getLonWgs(), geom.getLatWgs(), true, true);
			}
			catch(Exception ex)
			{
				log.error("An error occured when trying to render the clicked row:", ex);
			}
		}
	}
	
	public void setTab(final JTable newTab)
	{
		tab = newTab;
		model = (ResultTableModel)tab.getModel();
	}
	
	/**
	 * Instance field initializers run before the constructor body, so log is ready despite being
	 * declared last.
	 */
	private final Logger log = Logger.getLogger(getClass());
}
