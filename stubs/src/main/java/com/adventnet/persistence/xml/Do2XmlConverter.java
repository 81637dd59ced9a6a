/*
 * Stand-in for the app framework's Do2XmlConverter (com.adventnet.persistence.xml), which can't be had.
 */
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Map;

/** Writes the rows of a DataObject as XML in the form Xml2DoConverter reads. */
public class Do2XmlConverter {

	public String getXmlFromDO(DataObject dobj, String rootName, boolean withHeader) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (withHeader) {
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		}
		sb.append('<').append(rootName).append(">\n");
		for (String table : dobj.getTableNames()) {
			for (Iterator<Row> it = dobj.getRows(table); it.hasNext();) {
				sb.append("  <").append(table);
				for (Map.Entry<String, Object> e : it.next().getValueMap().entrySet()) {
					if (e.getValue() != null) {
						sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue().toString())).append('"');
					}
				}
				sb.append("/>\n");
			}
		}
		return sb.append("</").append(rootName).append(">\n").toString();
	}

	public void transform(DataObject dobj, String fileName) throws Exception {
		Files.write(new File(fileName).toPath(), getXmlFromDO(dobj, "data", true).getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
