package com.velvorix.RDF_Viewer;

import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Interface for plugins. Plugins are configured in the plugin config file by adding
<pre>
    <RdfPlugins>
      <Plugin Name="MyPlugin" Class="<Your.Java.Package>.MyPluginClassname">
      </Plugin>
      .. more plugins ..
    </RdfPlugins>
    <LdmPlugins>
      ... plugins for LDM maps ...
    </LdmPlugins>
</pre>
 * Currently, only Java classes are supported as plugins.
 * 
 *
 */
public interface Plugin
{
  /**
   * Initializing phase 1 (after map component initialisation and startup, before init (2).<p>
   * 
   * @param name      unique issued by RDFViewerComponent
   * @param ptrElementConfig XML DOM element&lt;Plugin/&gt;
   * @param userSessionState reference to the current properties of the map component
   * @throws Exception
   */
  public void init1(      String     name, 
                     final Element   ptrElementConfig, 
                     final Properties userSessionState) 
    throws Exception;

  /**
   * 2nd initialising phase, after map component initialisations are complete.<p>
   * 
   * Implement:<br>
   * 1. Inject menu items<br>
   * 2. add info to the side panel.<br>
   * 3. finalising configuration.
   * 
   * @param rdfViewerComponent the calling rdfViewerComponent
   * @throws Exception
   */
  public void init2(RDFViewerComponent rdfViewerComponent) 
    throws Exception;
  
  /**
   * Prepare this plugin for end-of-life, incl. thread kills, socket closing ...<p>
   * 
   * Note: leave empty for simple plugins that use standard libraries or com.velvorix classes.
   */
  public void shutdown();
}
