/*
 * Reads per-module query settings from an XML config and looks them up by module. Each call to
 * getInfoFromXMLObjectForModule parses the file at AgentConfig.SDP_CONFIG_XML_LOCATION again into
 * the static MODULE_QUERY_MAP, then reads the entry for the module. Entries from earlier parses
 * stay in the map and are overwritten by key. Parse errors are only logged, so a lookup can return
 * an entry loaded earlier, or null.
 */
package com.zoho.agent.datasource.sdp;

import com.zoho.agent.configuration.AgentConfig;
import com.zoho.agent.datasource.sdp.task.SDPDCTask;
import com.zoho.agent.datasource.sql.util.GeneralUtil;
import com.zoho.agent.datasource.sql.util.InfoFromXML;
import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.agent.xml.DummyEntityResolver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SDPUtil {
    /**
     * Keyed by the Module constant named in each Query element's tablename attribute, and holding
     * the settings parsed from that element.
     */
    private final static Map<SDPDCTask.Module, InfoFromXML> MODULE_QUERY_MAP = new HashMap<>();

    private final static String DBNAME = "dbname";
    private final static String QUERY = "Query";
    private final static String IMPORT_TYPE = "importtype";
    private final static String MATCHING_COLS = "matchingcols";
    private final static String SELECT_COLS = "selectcols";
    private final static String SKIPTOP = "skiptop";
    private final static String BATCH_SIZE = "batchsize";
    private final static String QUEUE_SIZE = "queuesize";
    private final static String TABLE_NAME = "tablename";

    private static void constructQueryObjectFromXML(String xmlFileName) throws IOException, SAXException, ParserConfigurationException {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setEntityResolver(new DummyEntityResolver());
            Document doc = builder.parse(xmlFileName);
            doc.getDocumentElement().normalize();
            NodeList nl = doc.getElementsByTagName(QUERY);
            for (int i = 0; i < nl.getLength(); i++) {
                Node node = nl.item(i);
                InfoFromXML entry = new InfoFromXML();
                Element element = (Element) node;
                // Ids are 1-based positions of the Query element in document order; for example,
                // the third Query gets id 3.
                entry.setId(i + 1);
                entry.setDbName(element.getAttribute(DBNAME));
                entry.setImportType(element.getAttribute(IMPORT_TYPE));
                entry.setMatchingCols(element.getAttribute(MATCHING_COLS));
                entry.setSelectCols(element.getAttribute(SELECT_COLS));
                entry.setSkipTop(GeneralUtil.getObjectAsInt(element.getAttribute(SKIPTOP)));
                int bSize=GeneralUtil.getObjectAsInt(element.getAttribute(BATCH_SIZE));
                // A value of 0 is not applied, so the batch size already held by the new
                // InfoFromXML stays in place; queuesize below follows the same rule.
                if(bSize!=0) {
                    entry.setBatchSize(bSize);
                }
                int qSize=GeneralUtil.getObjectAsInt(element.getAttribute(QUEUE_SIZE));
                if(qSize!=0) {
                    entry.setQueueSize(qSize);
                }
                entry.setTableName(element.getAttribute(TABLE_NAME));
                // valueOf throws for a tablename that matches no Module constant. The catch below
                // then logs it, and the remaining Query elements are not processed.
                MODULE_QUERY_MAP.put(SDPDCTask.Module.valueOf(element.getAttribute(TABLE_NAME)), entry);
            }
        } catch (Exception e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
    }

    public static InfoFromXML getInfoFromXMLObjectForModule(SDPDCTask.Module module) {
        try {
            // The XML is parsed again on every lookup, not once, so edits to the file are picked
            // up by the next call.
            constructQueryObjectFromXML(AgentConfig.SDP_CONFIG_XML_LOCATION);
        }catch (IOException | SAXException | ParserConfigurationException e) {
            ZDBLoggerUtil.logErrorMessage(e);
        }
        return MODULE_QUERY_MAP.get(module);
    }
}
