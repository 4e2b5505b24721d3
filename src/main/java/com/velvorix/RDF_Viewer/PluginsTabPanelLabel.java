package com.velvorix.RDF_Viewer;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;

import org.apache.log4j.Logger;

/**
 * Implements a simple label for the plugin target tabbed pannel =  within the right tabbed pane.
 *
 */
public class PluginsTabPanelLabel extends JLabel implements MouseListener {
	private static final long serialVersionUID = 4838546034827160009L;
	private Component pluginPanel;
	private RDFViewerComponent viewerComponent;
	
	public PluginsTabPanelLabel(Component pluginPanel, RDFViewerComponent viewerComponent) {
		super();
		this.pluginPanel = pluginPanel;
		this.viewerComponent = viewerComponent;
		this.setText(pluginPanel.getName());
			
		this.setToolTipText("<html>" 
			+ "Click to bring to foreground<br/>" 
			+ "Drag away to undock<br/>" 
			+ "Middle-click to close<br/>" 
			+ "Close undocked frame to dock back"
			);
		// The label handles its own mouse events.
		this.addMouseListener(this);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Modifiers must match exactly: a left click with Shift or Ctrl held takes neither branch.
		// BUTTON2 is the middle button.
		if (e.getModifiers() == MouseEvent.BUTTON1_MASK)
			viewerComponent.rightUpperTabbedPane.setSelectedComponent(pluginPanel);
		else if (e.getModifiers() == MouseEvent.BUTTON2_MASK)
			try {
        viewerComponent.pluginWindowHide(pluginPanel.getName());
      } catch (Exception e1) {
        String msg = "Error hiding plugin window '" + pluginPanel.getName() + "'";
        Logger.getLogger(getClass()).error(msg, e1);
        viewerComponent.getMapComponent().showMessageBox(msg, e1);
      }
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// Leaving the label with only the left button held counts as dragging the tab away, and
		// that undocks the plugin.
		if (e.getModifiers() != MouseEvent.BUTTON1_MASK) {
			return;
		}
    // finding the plugin. NOTE: the reason why we do not use the actual panel belonging to the label,
    // instead we use the currently selected plugin info, is that we are unable to reliably get the info
    // which plugin label we are dragging the mouse from except that we know that while the left
    // button is pressed, mouse must be in the originating plugin label associated ...
		String pluginName = viewerComponent.rightUpperTabbedPane.getSelectedComponent().getName();
		try
		{	// undocking:
			viewerComponent.pluginWindowShowUndocked(pluginName);
		}
		catch (Exception e1) {
			viewerComponent.showErrorMessageBox("Error undocking plugin '" + pluginName + "'", e1);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

}
