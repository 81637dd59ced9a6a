package com.adventnet.sas.moveds;

import com.github.shyiko.mysql.binlog.event.UpdateRowsEventData;
import com.github.shyiko.mysql.binlog.io.ByteArrayInputStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Reads update rows events with the temporal cells of ExtAbstractRowsEventDataDeserializer: table
 * id, flags, the extra data of v2 events, the column count, the bitmaps of columns before and
 * after the update, then (before, after) row pairs to the end of the event.
 */
public class ExtUpdateRowsEventDataDeserializer extends ExtAbstractRowsEventDataDeserializer<UpdateRowsEventData> {

	private boolean mayContainExtraInformation;

	public ExtUpdateRowsEventDataDeserializer(Map tableMapEventByTableId) {
		super(tableMapEventByTableId);
	}

	public ExtUpdateRowsEventDataDeserializer setMayContainExtraInformation(boolean mayContainExtraInformation) {
		this.mayContainExtraInformation = mayContainExtraInformation;
		return this;
	}

	@Override
	public UpdateRowsEventData deserialize(ByteArrayInputStream inputStream) throws IOException {
		UpdateRowsEventData eventData = new UpdateRowsEventData();
		long tableId = readTableId(inputStream, mayContainExtraInformation);
		eventData.setTableId(tableId);
		int numberOfColumns = inputStream.readPackedInteger();
		BitSet before = inputStream.readBitSet(numberOfColumns, true);
		BitSet after = inputStream.readBitSet(numberOfColumns, true);
		eventData.setIncludedColumnsBeforeUpdate(before);
		eventData.setIncludedColumns(after);
		List<Map.Entry<Serializable[], Serializable[]>> rows = new ArrayList<>();
		while (inputStream.available() > 0) {
			Serializable[] oldRow = deserializeRow(tableId, before, inputStream);
			rows.add(new AbstractMap.SimpleEntry<>(oldRow, deserializeRow(tableId, after, inputStream)));
		}
		eventData.setRows(rows);
		return eventData;
	}
}
