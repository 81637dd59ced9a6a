package com.adventnet.sas.moveds;

import com.github.shyiko.mysql.binlog.event.DeleteRowsEventData;
import com.github.shyiko.mysql.binlog.io.ByteArrayInputStream;

import java.io.IOException;
import java.util.BitSet;
import java.util.Map;

/**
 * Reads delete rows events with the temporal cells of ExtAbstractRowsEventDataDeserializer: table id,
 * flags, the extra data of v2 events, the column count, the bitmap of included columns, then
 * rows to the end of the event.
 */
public class ExtDeleteRowsEventDataDeserializer extends ExtAbstractRowsEventDataDeserializer<DeleteRowsEventData> {

	private boolean mayContainExtraInformation;

	public ExtDeleteRowsEventDataDeserializer(Map tableMapEventByTableId) {
		super(tableMapEventByTableId);
	}

	public ExtDeleteRowsEventDataDeserializer setMayContainExtraInformation(boolean mayContainExtraInformation) {
		this.mayContainExtraInformation = mayContainExtraInformation;
		return this;
	}

	@Override
	public DeleteRowsEventData deserialize(ByteArrayInputStream inputStream) throws IOException {
		DeleteRowsEventData eventData = new DeleteRowsEventData();
		long tableId = readTableId(inputStream, mayContainExtraInformation);
		eventData.setTableId(tableId);
		int numberOfColumns = inputStream.readPackedInteger();
		BitSet includedColumns = inputStream.readBitSet(numberOfColumns, true);
		eventData.setIncludedColumns(includedColumns);
		eventData.setRows(readRows(tableId, includedColumns, inputStream));
		return eventData;
	}
}
