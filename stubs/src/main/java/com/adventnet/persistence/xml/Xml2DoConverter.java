/*
 * Stand-in for the app framework's Xml2DoConverter (com.adventnet.persistence.xml), which can't be had.
 */
package com.adventnet.persistence.xml;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads rows from XML: each child of the root element is a row of the table it is named after,
 * its attributes are the column values (typed by the table definition). A value of a generated
 * column written as a name (for example "Org:ORG_ID:1") stands for the value generated on insert,
 * and the same name in another row refers to it.
 */
public class Xml2DoConverter {

	/** A URL, or a file path (text without a protocol, so a missing file is reported as such). */
	public static DataObject transform(String fileOrUrl) throws Exception {
		return transform(fileOrUrl.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*") ? new URL(fileOrUrl) : new File(fileOrUrl).toURI().toURL());
	}

	public static DataObject transform(URL url) throws Exception {
		return transform(url, false);
	}

	public static DataObject transform(URL url, boolean validate) throws Exception {
		return transform(new InputSource(url.toString()));
	}

	public static DataObject transform(InputSource source) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = f.newDocumentBuilder().parse(source);
		DataObject dobj = new WritableDataObject();
		Map<String, Object> placeholders = new HashMap<>();
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				dobj.addRow(row((Element) n, placeholders));
			}
		}
		return dobj;
	}

	private static Row row(Element e, Map<String, Object> placeholders) throws DataAccessException {
		Row row = new Row(e.getTagName());
		TableDefinition td;
		try {
			td = MetaDataUtil.getTableDefinitionByName(e.getTagName());
		} catch (Exception ex) {
			td = null;
		}
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			String col = attrs.item(i).getNodeName();
			String text = attrs.item(i).getNodeValue();
			ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(col);
			if (cd != null && cd.getUniqueValueGeneration() != null && !text.matches("-?\\d+")) {
				placeholders.put(text, row.get(col));
				continue;
			}
			if (placeholders.containsKey(text)) {
				row.set(col, placeholders.get(text));
				continue;
			}
			row.set(col, typed(cd, text));
		}
		return row;
	}

	/** The text as a value of the column's data type. */
	public static Object typed(ColumnDefinition cd, String text) {
		if (cd == null || text == null) {
			return text;
		}
		switch (cd.getDataType()) {
		case "INTEGER":
		case "TINYINT":
			return Integer.valueOf(text.trim());
		case "BIGINT":
			return Long.valueOf(text.trim());
		case "BOOLEAN":
			return Boolean.valueOf(text.trim());
		case "DOUBLE":
		case "FLOAT":
			return Double.valueOf(text.trim());
		default:
			return text;
		}
	}
}
