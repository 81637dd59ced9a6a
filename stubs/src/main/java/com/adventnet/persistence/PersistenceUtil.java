/*
 * Stand-in for the app framework's PersistenceUtil (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataErrorHandler;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads data dictionaries:
 * {@code <data-dictionary name="M"><table name="T" template="false"><columns><column name="C">
 * <data-type>BIGINT</data-type><max-size>100</max-size><default-value>0</default-value>
 * <nullable>false</nullable><uniquevalue-generation><generator-name>T.C</generator-name>
 * </uniquevalue-generation></column></columns><primary-key name="T_PK"><primary-key-column>C
 * </primary-key-column></primary-key><foreign-keys><foreign-key name="F" reference-table-name="R">
 * <fk-columns><fk-column><fk-local-column>C</fk-local-column><fk-reference-column>D
 * </fk-reference-column></fk-column></fk-columns></foreign-key></foreign-keys><unique-keys>
 * <unique-key name="U"><unique-key-column>C</unique-key-column></unique-key></unique-keys>
 * <indexes><index name="I"><index-column>C</index-column></index></indexes></table>}
 */
public class PersistenceUtil {

	public static DataDictionary getDataDictionary(URL url) throws MetaDataException {
		try (InputStream in = url.openStream()) {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setValidating(false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(new MetaDataErrorHandler());
			Document doc = b.parse(in);
			Element root = doc.getDocumentElement();
			DataDictionary dd = new DataDictionary(root.getAttribute("name"));
			for (Element t : children(root, "table")) {
				dd.addTableDefinition(table(t, dd.getName()));
			}
			return dd;
		} catch (Exception e) {
			throw new MetaDataException("cannot read data dictionary " + url + ": " + e.getMessage(), e);
		}
	}

	private static TableDefinition table(Element t, String module) {
		TableDefinition td = new TableDefinition(t.getAttribute("name"));
		td.setModuleName(module);
		td.setTemplate(Boolean.parseBoolean(t.getAttribute("template")));
		if (t.hasAttribute("createtable")) {
			td.setCreatable(Boolean.parseBoolean(t.getAttribute("createtable")));
		}
		for (Element cols : children(t, "columns")) {
			for (Element c : children(cols, "column")) {
				ColumnDefinition cd = new ColumnDefinition(td.getTableName(), c.getAttribute("name"), text(c, "data-type", "CHAR").trim().toUpperCase());
				String size = text(c, "max-size", null);
				if (size != null) {
					cd.setMaxLength(Integer.parseInt(size.trim()));
				}
				String dflt = text(c, "default-value", null);
				cd.setDefaultValue(dflt == null ? null : com.adventnet.persistence.xml.Xml2DoConverter.typed(cd, dflt.trim()));
				cd.setNullable(!"false".equalsIgnoreCase(text(c, "nullable", "true").trim()));
				for (Element g : children(c, "uniquevalue-generation")) {
					cd.setUniqueValueGeneration(text(g, "generator-name", td.getTableName() + "." + cd.getColumnName()).trim());
				}
				td.addColumnDefinition(cd);
			}
		}
		for (Element pk : children(t, "primary-key")) {
			PrimaryKeyDefinition p = new PrimaryKeyDefinition();
			p.setName(pk.getAttribute("name"));
			for (Element c : children(pk, "primary-key-column")) {
				p.addColumnName(c.getTextContent().trim());
			}
			td.setPrimaryKey(p);
		}
		for (Element fks : children(t, "foreign-keys")) {
			for (Element fk : children(fks, "foreign-key")) {
				ForeignKeyDefinition f = new ForeignKeyDefinition();
				f.setName(fk.getAttribute("name"));
				f.setSlaveTableName(td.getTableName());
				f.setMasterTableName(fk.getAttribute("reference-table-name"));
				for (Element cs : children(fk, "fk-columns")) {
					for (Element c : children(cs, "fk-column")) {
						f.getFKColumns().add(text(c, "fk-local-column", "").trim());
						f.getReferencedColumns().add(text(c, "fk-reference-column", "").trim());
					}
				}
				f.setConstraints(text(fk, "fk-constraints", null));
				td.addForeignKey(f);
			}
		}
		for (Element uks : children(t, "unique-keys")) {
			for (Element uk : children(uks, "unique-key")) {
				UniqueKeyDefinition u = new UniqueKeyDefinition();
				u.setName(uk.getAttribute("name"));
				for (Element c : children(uk, "unique-key-column")) {
					u.addColumn(c.getTextContent().trim());
				}
				td.addUniqueKey(u);
			}
		}
		for (Element idxs : children(t, "indexes")) {
			for (Element idx : children(idxs, "index")) {
				IndexDefinition i = new IndexDefinition();
				i.setName(idx.getAttribute("name"));
				for (Element c : children(idx, "index-column")) {
					i.addColumn(c.getTextContent().trim());
				}
				td.addIndex(i);
			}
		}
		return td;
	}

	static java.util.List<Element> children(Element e, String name) {
		java.util.List<Element> list = new java.util.ArrayList<>();
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
				list.add((Element) n);
			}
		}
		return list;
	}

	private static String text(Element e, String child, String dflt) {
		List<Element> l = children(e, child);
		return l.isEmpty() ? dflt : l.get(0).getTextContent();
	}

	/** {"TABLE": [{"COLUMN": value, ...}, ...], ...} */
	public static JSONObject serializeAsJson(DataObject dobj) throws DataAccessException {
		JSONObject json = new JSONObject();
		for (String table : dobj.getTableNames()) {
			JSONArray rows = new JSONArray();
			for (Iterator<Row> it = dobj.getRows(table); it.hasNext();) {
				rows.put(new JSONObject(it.next().getValueMap()));
			}
			json.put(table, rows);
		}
		return json;
	}
}
