package com.velvorix.RDF_Viewer.util;

import javax.swing.JTable;
import javax.swing.table.TableModel;

/**
 * Extension of a {@link TableModel}
 *
 */
public interface ResultTableModel extends TableModel
{
	/**
	 * Should return the {@link ResultTextitem} representing the given row.
	 * @param row stated row index
	 * @param tab the enclosing JTable
	 */
	public ResultTextitem getValueAtRow(final int row,final JTable tab);
}
