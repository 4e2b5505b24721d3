package com.velvorix.RDF_Viewer;

import com.velvorix.RDF_Viewer.util.XMLTools;
import com.velvorix.rdf_psf_lite.Map;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Manages a set of plugins<p>
 *
 */
public class Plugins {
  /**
   * getPluginInstance, init2 and shutdown read pluginNames and pluginInstances with the same
   * index.
   */
  private List<String>   pluginNames;
  private List<Plugin>   pluginInstances;
  private Properties             userSessionState;
  private RDFViewerComponent mainComponent;
  
  /**
   * Generate a empty plugin container, and read the plugin 
   * definitions from the given config file, relative to the current directory.<p>
   *
   * @param userSessionState     reference to the current properties of the map component
   * @param mainComponent the associated Map Component  
   * @param pluginConfigFilePath path of the XML plugin config file
   * @throws Exception
   */
  public Plugins(Properties             userSessionState, 
                 RDFViewerComponent mainComponent,
                 final String pluginConfigFilePath)
      throws Exception 
  {
    this.userSessionState = userSessionState;
    this.mainComponent     = mainComponent;
    this.pluginNames        = new ArrayList<String>();
    this.pluginInstances    = new ArrayList<Plugin>();

    addFromXmlFile(pluginConfigFilePath); 
  }

  /*
   * Reads the plugins and plugin-specific parameters from XML file, add these to the plugins list
   * 
   * @param filePath config file path
   * @throws Exception
   */
  private void addFromXmlFile(String filePath) 
    throws Exception
  {
    // The path is resolved under the current working directory.
    try (InputStream input = new FileInputStream(new File(".", filePath))) { 
      Document                  doc                  = new XMLTools().parseDocument(input);
		// Only the first RdfPlugins or LdmPlugins element counts, chosen by the map type. If the
		// section is missing, dsRoot is null and the next call throws out of the constructor,
		// outside the per-plugin catch.
		NodeList                 dsRdfOrLdmRoot       = doc.getElementsByTagName(mainComponent.getMap().getDbIsRdf()? "RdfPlugins" : "LdmPlugins");
      Element                    dsRoot               = (Element) dsRdfOrLdmRoot.item(0);
      // getElementsByTagName also finds nested Plugin elements.
      NodeList                   dsPluginList         = dsRoot.getElementsByTagName("Plugin");

      for (int i = 0; i < dsPluginList.getLength(); i++) {
        try {
          Element   ds       = (Element) dsPluginList.item(i);
          String               strElementName;

          strElementName = ds.getNodeName();

          if (strElementName.equals("Plugin")) {
            String cn = ds.getAttribute("Class");
            // The class needs an accessible no-argument constructor. A class that does not
            // implement Plugin fails the cast with ClassCastException, which is caught below.
            Plugin p = (Plugin) Class.forName(cn).newInstance();
            // remember - we need to call this method, not immediately merge into pluginNames:
            addPlugin(ds.getAttribute("Name"), p, ds, false);
          }

        } catch (Throwable e) { // plugin crash must not crash system
          Element   ds       = (Element) dsPluginList.item(i);
          mainComponent.showErrorMessageBox("Error creating plugin '" + ds.getAttribute("Name") + "' from class " + ds.getAttribute("Class") + ", skipping it.", e);
          Logger.getLogger(getClass()).debug("Error creating plugin '" + ds.getAttribute("Name") + "' from class " + ds.getAttribute("Class") + ", skipping it.", e);
        }
      }  
    }
  }

  /**
   * Register a new plugin. The method issues plugin init (1) and init (2),
   * with the latter being the best place for adding plugin info to the 
   * map side panels.
   * 
   * @param name (unique name, registration will fail if not unique)
   * @param newPlugin instance 
   * @param ptrElementConfig optional XML node with plugin-specific configuration elements
   * @throws Exception
   */
  public void addPlugin(final String name, final Plugin newPlugin, final Element ptrElementConfig) 
    throws Exception
  {
    addPlugin(name, newPlugin, ptrElementConfig, true);
  }
  
  /*
   * Implementation of addPlugin, where the init(2) phase can be suppressed.<p>
   * If not set, plugin init2 methods are not yet called.
   */
  private void addPlugin(final String name, final Plugin newPlugin, final Element ptrElementConfig,
                         final boolean withPluginInit2) 
      throws Exception
  {
    // A duplicate name or instance throws before this plugin is added to either list.
    if (this.pluginNames.contains(name))
      throw new Exception("Plugin with name '" + name +"' registered twice");
    if (this.pluginInstances.contains(newPlugin))
      throw new Exception("Plugin instance '" + name +"' registered twice");
    this.pluginNames.add(name);
    this.pluginInstances.add(newPlugin);

    // An init failure is reported, but the plugin stays registered, so init2 and shutdown are
    // still called on it.
    try 
    {
      newPlugin.init1(name, ptrElementConfig, userSessionState);
      if (withPluginInit2)
        newPlugin.init2(mainComponent);
    } 
    catch (Throwable e) // plugin crash must not crash system
    {
      Logger.getLogger(getClass()).debug("Error initializing plugin '" + name + "'", e);
      mainComponent.showErrorMessageBox("Error initializing plugin '" + name + "'", e);
    }
  }
  
  /**
   * Plugin init (2) phase - after all plugins have been registered AND MENUS ARE CREATED
   * 
   * @param map
   */
  public void init2(final Map map)
    throws Exception
  {
    // Calls init2 on every registered plugin, including those whose init1 failed. Each failure is
    // reported and the loop continues.
    for (int i=0; i< this.pluginInstances.size(); i++)
    {
      try {
        this.pluginInstances.get(i).init2(mainComponent);
      } catch (Throwable e) // plugin crash must not crash system
      {
        Logger.getLogger(getClass()).debug("Error initializing plugin '" + this.pluginNames.get(i) + "'", e);
        mainComponent.showErrorMessageBox("Error initializing plugin '" + this.pluginNames.get(i) + "'", e);
      }
    }
  }
  
  /**
   * Returns the plugin instance for a specific name
   * 
   * @param name
   * @return plugin instance
   */
  public Plugin getPluginInstance(String name) {
    // Returns the first plugin with a matching name, or null if none matches.
    for(int i = 0; i < this.pluginInstances.size(); i++) {
      if(this.pluginNames.get(i).equals(name))
        return this.pluginInstances.get(i);
    }
    return null;
  }
    
  /**
   * Run shutdown method of all plugins.
   */
  public void shutdown()
  {
    // Shutdown errors are only logged at debug level, with no dialog, so the remaining plugins
    // still shut down.
    for (int i=0; i< this.pluginInstances.size(); i++)
    {
      try {
        this.pluginInstances.get(i).shutdown();
      } catch (Throwable t) // plugin crash must not crash system
      { Logger.getLogger(getClass()).debug("Error shutting down plugin '" + this.pluginNames.get(i) + "'", t); } 
    }
  }
}
