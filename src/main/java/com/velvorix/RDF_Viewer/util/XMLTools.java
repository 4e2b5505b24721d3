package com.velvorix.RDF_Viewer.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * XML helpers for reading configuration files.
 */
public class XMLTools
{
	/**
	 * Parses the whole stream into a DOM document.
	 */
	public Document parseDocument(InputStream input) throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
	}
}
