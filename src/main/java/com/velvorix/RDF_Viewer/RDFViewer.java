package com.velvorix.RDF_Viewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Startup entry point: parses the command line, adds library jars to the class path, reads
 * version.txt, then hands everything to RDFViewerComponent.
 */
public class RDFViewer 
{
	private String version="(snapshot)";
	private List<String> updateUrl=new ArrayList<String>();
	private long buildTime=0;
	
	public static void main(String[] args) 
	{
		try
		{
			new RDFViewer(args);
		}
		catch(Exception e) {e.printStackTrace();}
	}
	
	private RDFViewer(String[] args) throws Exception
	{
		boolean extendClasspath=true;
		boolean classpathExtendOnlyExternal=false;
		String pluginConfigFilePath="cfg/Plugins.xml";
		String additionalForeignKeysFilePath="cfg/RDF_AdditionalForeignKeys.txt";
		String initialLoadDatabaseFilePath=null;

		String strShowThisPlugin=null;
		String strShowThisPosition=null;
		boolean bStartUpdateNow=false;
		
		// Options that take a value consume the following argument. An unrecognised option, or one
		// that lacks its value, prints usage and ends startup without opening the viewer.
		for(int i=0;i<args.length;i++)
		{
			if(args[i].equalsIgnoreCase("-p") && i+1<args.length){i++;pluginConfigFilePath=args[i];}
			else if(args[i].equalsIgnoreCase("-noclasspathextend")) extendClasspath=false;
			else if(args[i].equalsIgnoreCase("-classpathextendonlyexternal")) classpathExtendOnlyExternal=true;
			else if(args[i].equalsIgnoreCase("-FKPath") && i+1<args.length) {i++; additionalForeignKeysFilePath=args[i];}
			else if(args[i].equalsIgnoreCase("-h") || args[i].equalsIgnoreCase("-help")) printUsage();
			else if(args[i].equalsIgnoreCase("-d") && i+1<args.length) {i++; initialLoadDatabaseFilePath=args[i];}
			else if(args[i].equalsIgnoreCase("-spl") && i+1<args.length) {i++; strShowThisPlugin=args[i];}
			else if(args[i].equalsIgnoreCase("-spo") && i+1<args.length) {i++; strShowThisPosition=args[i];}
			else if(args[i].equalsIgnoreCase("-updatenow")) {bStartUpdateNow=true;}
			else {System.out.println("Invalid command line parameter '"+args[i]+"'");printUsage();return;}
		}
		
		// This must run before RDFViewerComponent is created, so that classes from jars under
		// ./lib and ./target/lib can be loaded when it needs them.
		if(extendClasspath)
		{
			extendClasspath("./lib",classpathExtendOnlyExternal);
			extendClasspath("./target/lib",classpathExtendOnlyExternal);
		}
		
		determineVersion();
		
		// cleanup
		{
			// The jar is deleted before its directory because File.delete only removes an empty
			// directory.
			File f=new File("lib\\navteq-rdf-viewer\\filecopy-SNAPSHOT.jar");
			if(f.exists()) f.delete();
			
			f=new File("lib\\navteq-rdf-viewer");
			if(f.exists()) f.delete();
		}
		
		// The window is built on the event thread, which also shows a map that -d opens while the
		// window is being built.
		final String dbFile=initialLoadDatabaseFilePath, pluginFile=pluginConfigFilePath, fkFile=additionalForeignKeysFilePath;
		final String showPlugin=strShowThisPlugin, showPosition=strShowThisPosition;
		final boolean updateNow=bStartUpdateNow;
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				new RDFViewerComponent(version,buildTime,updateUrl,dbFile,pluginFile,fkFile,showPlugin,showPosition,updateNow);
			}
			catch(Exception e) {e.printStackTrace();}
		});
	}
	
	/**
	 * Reads key=value lines from version.txt. "version" replaces the default "(snapshot)", and
	 * each "updateurl" line adds another URL. buildTime becomes the file's modification time. If
	 * the file is missing or unreadable, all defaults stay.
	 */
	private void determineVersion() throws IOException
	{
		File rf=new File("version.txt");
		if(rf.exists() && rf.canRead())
		{		
			try (InputStream is=new FileInputStream(rf))
			{
				String info="";
				while(true)
				{
					byte[]buf=new byte[1000];
					int n=is.read(buf);
					if(n<0) break;
					info+=new String(buf,0,n,"ISO-8859-1");
				}
				// Each line splits at its first '=' into key and value, so an update URL keeps the
				// '=' of its query string. "\r\n" and blank lines give no empty lines here.
				String[] infos=info.trim().split("[\r\n]+");
				for(int i=0;i<infos.length;i++)
				{
					String[] keyValue=infos[i].split("=",2);
					if(keyValue.length==2)
					{
						if(keyValue[0].equals("version"))
							version=keyValue[1];
						else if(keyValue[0].equals("updateurl"))
							updateUrl.add(keyValue[1].trim());
					}
				}
			}
			
			buildTime=rf.lastModified();
		}
	}
	
	
	private static void printUsage()
	{
		System.out.println("Usage: RDFViewer [-p PathToPluginConfigFile] [-noclasspathextend] [-classpathextendonlyexternal] [-offline] [-h] [-d PathToDatabaseDescriptionFile] [-updatenow]");
	}
	
	/**
	 * Recurses into subdirectories. A missing or unlistable directory returns null from listFiles
	 * and is skipped.
	 */
	private void extendClasspath(String dir,boolean classpathExtendOnlyExternal) throws Exception
	{
		File[] files=new File(dir).listFiles();
		if(files==null) return;
		for(int i=0;i<files.length;i++)
		{
			File f=files[i];
			String p=f.getAbsolutePath();
			if(f.isDirectory()) extendClasspath(p,classpathExtendOnlyExternal);
			else if(p.toLowerCase().endsWith(".jar"))
			{
				if(classpathExtendOnlyExternal)
				{
					String fname=f.getName().toLowerCase();
					if(fname.contains("filecopy-") || fname.contains("velvorix") || fname.contains("psflite")  || fname.contains("rdfviewer"))
						continue;
				}
				
				addURLtoClassPath(f.toURL());
			}
		}
	}

	/**
	 * addURL is protected, so it is invoked via reflection. Since Java 9 the application class
	 * loader is no URLClassLoader: the jar is then appended to its class path through its
	 * appendToClassPathForInstrumentation, which needs "--add-opens java.base/jdk.internal.loader"
	 * (the jar's manifest holds it).
	 */
	private static void addURLtoClassPath(URL url) throws Exception
	{        
        ClassLoader loader=Thread.currentThread().getContextClassLoader();
        if(!(loader instanceof URLClassLoader))
        {
        	loader=ClassLoader.getSystemClassLoader();
        	Method append=loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation",String.class);
        	append.setAccessible(true);
        	append.invoke(loader,new File(url.toURI()).getPath());
        	return;
        }
        Method m=URLClassLoader.class.getDeclaredMethod("addURL",URL.class);
        m.setAccessible(true);
        m.invoke(loader,url);

    }
}
