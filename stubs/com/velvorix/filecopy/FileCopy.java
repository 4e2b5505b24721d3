// Stand-in for the viewer's updater (outside code that can't be had): downloads the update zip,
// through the HTTP proxy when one is given, unpacks it into the working directory and prints
// EXIT, which tells the viewer to save its session and exit.
package com.velvorix.filecopy;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileCopy
{
	/** args: url, proxyHost|"null", proxyPort, proxyUser|"null", proxyPass|"null", quiet */
	public static void main(String[] args) throws Exception
	{
		boolean quiet = Boolean.parseBoolean(args[5]);
		Proxy proxy = args[1].equals("null") ? Proxy.NO_PROXY
				: new Proxy(Proxy.Type.HTTP, new InetSocketAddress(args[1], Integer.parseInt(args[2])));
		HttpURLConnection con = (HttpURLConnection) new URL(args[0]).openConnection(proxy);
		if (!args[3].equals("null"))
		{
			String credentials = args[3] + ":" + (args[4].equals("null") ? "" : args[4]);
			con.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (!quiet)
			System.out.println("Downloading " + args[0]);
		try (InputStream in = con.getInputStream(); ZipInputStream zip = new ZipInputStream(in))
		{
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry())
			{
				File f = new File(e.getName());
				if (e.isDirectory())
					f.mkdirs();
				else
				{
					if (f.getParentFile() != null)
						f.getParentFile().mkdirs();
					Files.copy(zip, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
					if (!quiet)
						System.out.println("Updated " + f);
				}
			}
		}
		System.out.println("EXIT");
	}
}
