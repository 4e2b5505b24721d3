package com.velvorix.RDF_Viewer;

import java.awt.Container;

import javax.swing.JFrame;

/**
 * Container for plugin dock state: only in main menu / in tabbed pane / floating free.
 *
 */
public class PluginWindowListELement {

	/**
	 * Values for state. A new element always starts as STATE_ONLY_IN_MENU_BAR (0).
	 */
	public final static int STATE_ONLY_IN_MENU_BAR = 0;
	public final static int STATE_IN_TABBED_PANE = 1;
	public final static int STATE_UNDOCKED = 2;

	Container container;
	JFrame frame;
	int state;

	public PluginWindowListELement(Container container) {
		super();
		this.container = container;
		this.state = PluginWindowListELement.STATE_ONLY_IN_MENU_BAR;
	}

}
