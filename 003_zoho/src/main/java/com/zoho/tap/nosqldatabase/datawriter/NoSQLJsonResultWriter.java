/*
 * Adapter that receives each batch of parsed JSON rows and emits every row as a record of one
 * stream, so fetching and writing stay decoupled.
 */
package com.zoho.tap.nosqldatabase.datawriter;

import com.zoho.jsonparser.fetcher.ZAJsonResultHandler;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;
import com.zoho.jsonparser.json.components.ZAJSONTable;
import com.zoho.tap.nosqldatabase.NoSQLTapUtil;

import java.util.List;

import org.json.simple.JSONArray;

public class NoSQLJsonResultWriter implements ZAJsonResultHandler {
    private ZAJSONTable zajsonTable;
    private String streamName;

    public NoSQLJsonResultWriter(ZAJSONTable zajsonTable, String streamName) {
        this.zajsonTable = zajsonTable;
        this.streamName = streamName;
    }

    /**
     * o must be a json-simple JSONArray whose elements are JSONOrderedObject, or the casts throw
     * ClassCastException. Rows are written in array order, and an empty row still produces a
     * placeholder record.
     */
    @Override
    public void handleData(List<String> cols, Object o) throws Exception {
        JSONArray data = (JSONArray) o;
        for (int i = 0; i < data.size(); i++) {
            JSONOrderedObject record = (JSONOrderedObject) data.get(i);
            NoSQLTapUtil.writeRecordOfTable(record, cols, streamName);
        }
    }
}
