/*
 * Stand-in for the app framework's Do2XmlConverter (com.adventnet.persistence.xml), which can't be had.
 */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Writes the rows of a DataObject as XML in the form Xml2DoConverter reads. */
public class Do2XmlConverter {

	/** The rows as child elements (named after their table, values as attributes) of one root element. */
	public Element getXmlFromDO(DataObject dobj, String rootName, boolean withHeader) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement(rootName);
		doc.appendChild(root);
		for (String table : dobj.getTableNames()) {
			for (Iterator<Row> it = dobj.getRows(table); it.hasNext();) {
				Element e = doc.createElement(table);
				for (Map.Entry<String, Object> v : it.next().getValueMap().entrySet()) {
					if (v.getValue() != null) {
						e.setAttribute(v.getKey(), v.getValue().toString());
					}
				}
				root.appendChild(e);
			}
		}
		return root;
	}

	public void transform(DataObject dobj, String fileName) throws Exception {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(getXmlFromDO(dobj, "data", true).getOwnerDocument()), new StreamResult(new File(fileName)));
	}
}
