package com.velvorix.RDF_Viewer.util;

/**
 * One row of a query result, as shown in a {@link ResultJTable} and logged by the
 * {@link ResultTableListener}.
 */
public interface ResultTextitem
{
	/**
	 * The row's content as text, its lines separated by lineSeparator.
	 */
	public String getContentAsText(String lineSeparator);

	/**
	 * Whether the row can be drawn on the map. Rows without geometry are greyed out.
	 */
	public boolean hasGeometry();
}
