package com.adventnet.sas.moveds;

import com.github.shyiko.mysql.binlog.event.WriteRowsEventData;
import com.github.shyiko.mysql.binlog.io.ByteArrayInputStream;

import java.io.IOException;
import java.util.BitSet;
import java.util.Map;

/**
 * Reads write rows events with the temporal cells of ExtAbstractRowsEventDataDeserializer: table id,
 * flags, the extra data of v2 events, the column count, the bitmap of included columns, then
 * rows to the end of the event.
 */
public class ExtWriteRowsEventDataDeserilizer extends ExtAbstractRowsEventDataDeserializer<WriteRowsEventData> {

	private boolean mayContainExtraInformation;

	public ExtWriteRowsEventDataDeserilizer(Map tableMapEventByTableId) {
		super(tableMapEventByTableId);
	}

	public ExtWriteRowsEventDataDeserilizer setMayContainExtraInformation(boolean mayContainExtraInformation) {
		this.mayContainExtraInformation = mayContainExtraInformation;
		return this;
	}

	@Override
	public WriteRowsEventData deserialize(ByteArrayInputStream inputStream) throws IOException {
		WriteRowsEventData eventData = new WriteRowsEventData();
		long tableId = readTableId(inputStream, mayContainExtraInformation);
		eventData.setTableId(tableId);
		int numberOfColumns = inputStream.readPackedInteger();
		BitSet includedColumns = inputStream.readBitSet(numberOfColumns, true);
		eventData.setIncludedColumns(includedColumns);
		eventData.setRows(readRows(tableId, includedColumns, inputStream));
		return eventData;
	}
}
