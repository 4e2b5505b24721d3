package com.velvorix.RDF_Viewer.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import org.apache.log4j.Logger;

public class ResultJTable extends JTable
{
	private static final long serialVersionUID = -1129059378850359330L;
	
	private ResultTableModel resModel;
	
	/**Shared buffer for building the tooltip text*/
	private static volatile StringBuilder sbuf = new StringBuilder();
	
	private static final String BR = "<br />";
	private static final String OPN = "<html>";
	private static final String CLOS = "</html>";
	
	/**Set this to false if you want the highlighting of rows without geometry to be off*/
	private boolean showGeo = true;
	
	private Color noGeomBackground = UIManager.getColor("TextField.inactiveBackground");
	private Color noGeomForeground = UIManager.getColor("TextField.inactiveForeground");
	
	private Color defaultBackground = UIManager.getColor("Table.background");
	private Color defaultForeground = UIManager.getColor("Table.foreground");
	
	public ResultJTable()
	{
		super();
		// Without a ResultTableModel there is no highlighting, because prepareRenderer reads
		// resModel.
		showGeo = false;
	}
	
	public ResultJTable(ResultTableModel rModel)
	{
		super(rModel);
		resModel=rModel;
		// showGeo is true only while a model is set.
		showGeo = (resModel!=null);
	}
	
	public void setResultTableModel(ResultTableModel rModel)
	{
		resModel=rModel;
		showGeo = (resModel!=null);
	}
	
	/**Show a tooltip on mouseover*/
	@Override
	public String getToolTipText(MouseEvent mE)
	{
		Point mP=mE.getPoint();		
		int rawRow=rowAtPoint(mP);
		int modelRow=-1;
		
		try
		{
			// A row index the sorter rejects ends in an empty tooltip rather than an exception.
			modelRow=convertRowIndexToModel(rawRow);
		}
		catch(IndexOutOfBoundsException e)
		{ 
			if(Logger.getLogger(getClass()).isTraceEnabled())
				Logger.getLogger(getClass()).trace(e);
			
			return "";
		}
				
		return getToolTipForRow(modelRow);
	}
	
	
	/**
	 * Tooltip for the selected row
	 * @see javax.swing.JComponent#getToolTipText()
	 */
	@Override
	public String getToolTipText() 
	{
		int rawRow=getSelectedRow();
		if(rawRow==-1)
			return "Nothing selected";
		
		int modelRow=convertRowIndexToModel(rawRow);
				
		return getToolTipForRow(modelRow);
	}
	
	/**
	 * Common coding for both {@link #getToolTipText(MouseEvent)} and {@link #getToolTipText()}.
	 * @param modelRow the row index of the ResultTableModel
	 * @return tooltip text
	 */
	private String getToolTipForRow(final int modelRow)
	{
		if(resModel==null)
			return "No data available yet";
			
		ResultTextitem rItem =null;
		
		try
		{
			// Errors from the model are logged, and rItem stays null, so the "No data" text is
			// shown.
			rItem = resModel.getValueAtRow(modelRow,this);
		}
		catch(Exception ex)
		{
			Logger.getLogger(getClass()).error(ex);
		}
		
		// sbuf is one static buffer shared by all tables and is emptied on every call. Calls must
		// not overlap across tables or threads.
		sbuf.setLength(0);
		
		return (rItem==null)?"No data available yet":
				sbuf.append(OPN).append(rItem.getContentAsText(BR)).append(CLOS).toString();
	}
	
	/**Set if the results should be highlighted if the referenced row does not contain geographic data*/
	public void showGeometry(final boolean show)
	{
		// Highlighting can be switched on only while a model is set.
		showGeo = show && resModel!=null;
		repaint();
	}
	
	/**Highlight rows which do not yield a geometry*/
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int col) 
	{
		Component comp = super.prepareRenderer(renderer, row, col);
		// Selected rows keep the renderer's own selection colors.
		if(isRowSelected(row))
			return comp;
		
		// Colors are set on both branches because the renderer component is reused for every cell.
		// Rows whose item is null get the default colors; only an item reporting no geometry is
		// greyed out. row is a view index, and the model is asked for its own row.
		int modelRow=convertRowIndexToModel(row);
		if(showGeo && resModel.getValueAtRow(modelRow, this)!=null && !resModel.getValueAtRow(modelRow, this).hasGeometry())
		{
			comp.setBackground(noGeomBackground);
			comp.setForeground(noGeomForeground);
		}
		else
		{
			comp.setBackground(defaultBackground);
			comp.setForeground(defaultForeground);		
		}

		return comp;
	}
}
