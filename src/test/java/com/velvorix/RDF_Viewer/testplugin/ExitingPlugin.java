package com.velvorix.RDF_Viewer.testplugin;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;

import java.util.Properties;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

/** A plugin for the tests: it prints its calls, and after init2 it chooses File > Exit. */
public class ExitingPlugin implements Plugin
{
	@Override
	public void init1(String name, Element config, Properties userSessionState)
	{
		System.out.println("plugin init1 " + name + " " + config.getAttribute("Class"));
	}

	@Override
	public void init2(RDFViewerComponent viewer)
	{
		JMenuItem exit = viewer.getMenu(RDFViewerComponent.FILE_MENU).getItem(1);
		SwingUtilities.invokeLater(exit::doClick);
	}

	@Override
	public void shutdown()
	{
		System.out.println("plugin shutdown");
	}
}
