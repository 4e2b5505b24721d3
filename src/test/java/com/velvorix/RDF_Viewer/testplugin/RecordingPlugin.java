/*
 * Records each lifecycle call the viewer makes, with the plugin's configured name, into a shared
 * list and on standard output, so tests can check which calls came and in what order.
 */
package com.velvorix.RDF_Viewer.testplugin;

import com.velvorix.RDF_Viewer.Plugin;
import com.velvorix.RDF_Viewer.RDFViewerComponent;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * A plugin for the tests: it prints and records its calls. With Fail="init1" in its
 * configuration its init1 fails.
 */
public class RecordingPlugin implements Plugin
{
	/**
	 * Static, so every instance and thread adds to one list; the copy-on-write list lets a test
	 * read it while other threads append. Nothing in this class clears it.
	 */
	public static final List<String> calls = new CopyOnWriteArrayList<>();
	protected String name;

	@Override
	public void init1(String name, Element config, Properties userSessionState) throws Exception
	{
		this.name = name;
		// A null config is written as "-", and the last word tells only whether session state was
		// passed.
		record("init1 " + name + " " + (config == null ? "-" : config.getAttribute("Class")) + " " + (userSessionState != null));
		// For a missing attribute the DOM getAttribute gives an empty string, not null, so this
		// check does not throw when Fail is absent.
		if (config != null && config.getAttribute("Fail").equals("init1"))
			throw new Exception("init1 failed on purpose");
	}

	@Override
	public void init2(RDFViewerComponent viewer) throws Exception
	{
		record("init2 " + name + " " + (viewer.getMenu(RDFViewerComponent.TOOLS_MENU) != null));
	}

	@Override
	public void shutdown()
	{
		record("shutdown " + name);
	}

	protected static void record(String call)
	{
		calls.add(call);
		System.out.println("plugin " + call);
	}
}
