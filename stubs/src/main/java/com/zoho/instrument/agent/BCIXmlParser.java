/*
 * Stand-in for the monitoring agent's BCIXmlParser (com.zoho.instrument.agent), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument.agent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads the byte-code instrumentation list: the class names of every element with a "class" attribute. */
public class BCIXmlParser {

	private final List<String> classes = new ArrayList<>();

	public void loadFromFile(String fileName) throws Exception {
		File f = new File(fileName);
		if (!f.exists()) {
			return;
		}
		NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getElementsByTagName("*");
		for (int i = 0; i < nl.getLength(); i++) {
			String c = ((Element) nl.item(i)).getAttribute("class");
			if (!c.isEmpty()) {
				classes.add(c);
			}
		}
	}

	public List<String> getClasses() {
		return classes;
	}
}
