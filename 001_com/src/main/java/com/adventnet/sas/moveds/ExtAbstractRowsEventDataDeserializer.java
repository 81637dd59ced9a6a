/*
 * Extends the binlog library's rows-event deserializer so that date and time cells come back as
 * text bytes rather than date objects, while other column types still go through the superclass.
 * deserializeCell picks a decoder for each temporal type. Each decoder unpacks the raw bytes with
 * split, bitSlice or bigEndianLong, builds a string and returns its getBytes result in the
 * platform charset.
 */
package com.adventnet.sas.moveds;

import com.github.shyiko.mysql.binlog.event.EventData;
import com.github.shyiko.mysql.binlog.event.deserialization.AbstractRowsEventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.ColumnType;
import com.github.shyiko.mysql.binlog.io.ByteArrayInputStream;

import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

public abstract class ExtAbstractRowsEventDataDeserializer<T extends EventData>
        extends AbstractRowsEventDataDeserializer<T> {

    public ExtAbstractRowsEventDataDeserializer(Map tableMapEventByTableId) {
        super(tableMapEventByTableId);
    }

    /** Reads the table id and the flags, and skips the extra data that v2 events may carry. */
    protected long readTableId(ByteArrayInputStream inputStream, boolean mayContainExtraInformation) throws IOException {
        long tableId = inputStream.readLong(6);
        inputStream.readInteger(2); // flags
        if (mayContainExtraInformation) {
            int extraInfoLength = inputStream.readInteger(2);
            // The stored length counts its own two bytes, so only length minus 2 bytes remain to
            // skip; a length of 2 skips nothing.
            inputStream.fastSkip(extraInfoLength - 2);
        }
        return tableId;
    }

    /** Reads rows of the included columns to the end of the event. */
    protected List<Serializable[]> readRows(long tableId, BitSet includedColumns, ByteArrayInputStream inputStream) throws IOException {
        List<Serializable[]> rows = new ArrayList<>();
        // Rows carry no count, so reading stops only at the end of the stream; an event with no
        // row bytes gives an empty list.
        while (inputStream.available() > 0) {
            rows.add(deserializeRow(tableId, includedColumns, inputStream));
        }
        return rows;
    }

    @Override
    protected Serializable deserializeCell(ColumnType type, int meta, int length, ByteArrayInputStream inputStream)
            throws IOException {
        switch (type) {
            case DATE:
                return deserializeDateToByteArray(inputStream);
            case TIME:
                return deserializeTimeToByteArray(inputStream);
            case TIME_V2:
                return deserializeTimeV2ToByteArray(meta, inputStream);
            case DATETIME:
                return deserializeDatetimeToByteArray(inputStream);
            case DATETIME_V2:
                return deserializeDatetimeV2ToByteArray(meta, inputStream);
            case TIMESTAMP:
                return deserializeTimestampToByteArray(inputStream);
            case TIMESTAMP_V2:
                return deserializeTimestampV2ToByteArray(meta, inputStream);
            default:
                return super.deserializeCell(type, meta, length, inputStream);
        }
    }

    protected Serializable deserializeTimestampToByteArray(ByteArrayInputStream inputStream) throws IOException {
        // Four bytes of epoch seconds are scaled to milliseconds, and Timestamp.toString formats
        // them in the JVM time zone, so 0 gives 1970-01-01 00:00:00.0 under UTC.
        long timestamp = inputStream.readLong(4) * 1000L;
        return new Timestamp(timestamp).toString().getBytes();
    }

    protected Serializable deserializeDateToByteArray(ByteArrayInputStream inputStream) throws IOException {
        int value = inputStream.readInteger(3);
        // Day is the low 5 bits, month the next 4 and year the rest: 1036399 gives day 15, then
        // 32387 after the shift, month 3 and year 2024, written unpadded as 2024-3-15.
        int day = value % 32;
        value >>>= 5;
        int month = value % 16;
        int year = value >> 4;
        return (year + "-" + month + "-" + day).getBytes();
    }

    protected Serializable deserializeTimestampV2ToByteArray(int meta, ByteArrayInputStream inputStream)
            throws IOException {
        // The four bytes are read most significant first and hold seconds, which are scaled by
        // 1000 for Timestamp.
        long millis = bigEndianLong(inputStream.read(4), 0, 4);
        int fsp = deserializeFractionalSeconds(meta, inputStream);
        // Timestamp.toString ends in .0 for whole seconds, so everything after the dot is dropped
        // and replaced by the six-digit fraction.
        String timestamp = new Timestamp(millis * 1000L).toString().split("\\.")[0];
        return (timestamp + "." + padFraction(fsp)).getBytes();
    }

    /**
     * Offsets count from the most significant bit of a payloadSize-bit value, so bitSlice(v, 1,
     * 17, 40) shifts right by 40 - 18 = 22 and keeps the low 17 bits.
     */
    private static int bitSlice(long value, int bitOffset, int numberOfBits, int payloadSize) {
        long result = value >> payloadSize - (bitOffset + numberOfBits);
        return (int) (result & ((1 << numberOfBits) - 1));
    }

    protected Serializable deserializeDatetimeToByteArray(ByteArrayInputStream inputStream) throws IOException {
        // The value holds the decimal digits YYYYMMDDhhmmss, so 20240315123045 splits to [45, 30,
        // 12, 15, 3, 2024] and prints as 2024-3-15 12:30:45.0.
        int[] split = split(inputStream.readLong(8), 100, 6);
        return (split[5] + "-" + split[4] + "-" + split[3] + " " + split[2] + ":" + split[1] + ":" + split[0] + ".0")
                .getBytes();
    }

    protected Serializable deserializeDatetimeV2ToByteArray(int meta, ByteArrayInputStream inputStream)
            throws IOException {
        String DATE_TIME= null;
        long datetime = bigEndianLong(inputStream.read(5), 0, 5);
        // After one skipped top bit, 17 bits hold year * 13 + month, so 26315 gives 2024 and 3;
        // then come 5 bits of day, 5 of hour, and 6 each of minute and second.
        int yearMonth = bitSlice(datetime, 1, 17, 40);
        int fsp = deserializeFractionalSeconds(meta, inputStream);
        DATE_TIME = (yearMonth / 13 + "-" + yearMonth % 13 + "-" + bitSlice(datetime, 18, 5, 40) + " " +
                bitSlice(datetime, 23, 5, 40) + ":" + bitSlice(datetime, 28, 6, 40) + ":" + bitSlice(datetime, 34, 6, 40)
                + "." + padFraction(fsp));
        return DATE_TIME.getBytes();
    }

    protected Serializable deserializeTimeV2ToByteArray(int meta, ByteArrayInputStream inputStream) throws IOException {
        // The first two bits are not read; then come 10 bits of hour and 6 bits each of minute and
        // second.
        long time = bigEndianLong(inputStream.read(3), 0, 3);
        int fsp = deserializeFractionalSeconds(meta, inputStream);
        return (bitSlice(time, 2, 10, 24) + ":" +
                bitSlice(time, 12, 6, 24) + ":" +
                bitSlice(time, 18, 6, 24) + "." + padFraction(fsp))
                .getBytes();
    }

    protected Serializable deserializeTimeToByteArray(ByteArrayInputStream inputStream) throws IOException {
        int value = inputStream.readInteger(3);
        // The value is decimal hhmmss, so 123045 splits to [45, 30, 12] and prints as 12:30:45.0.
        int[] split = split(value, 100, 3);
        return (split[2] + ":" + split[1] + ":" + split[0] + ".0").getBytes();
    }

    /** Left-pads a microsecond count to six digits, so 50000 gives "050000". */
    private static String padFraction(int fsp) {
        String digits = Integer.toString(fsp);
        // An input of 0 gives 000000, and seven or more digits get no padding.
        return "000000".substring(Math.min(6, digits.length())) + digits;
    }

    private static long bigEndianLong(byte[] bytes, int offset, int length) {
        long result = 0;
        for (int i = offset; i < (offset + length); i++) {
            byte b = bytes[i];
            // Adding 256 maps negative Java bytes to 0..255, so {0x01, 0x02} gives 258.
            result = (result << 8) | (b >= 0 ? (int) b : (b + 256));
        }
        return result;
    }

    private static int[] split(long value, int divider, int length) {
        int[] result = new int[length];
        // The lowest groups fill first, and the last slot keeps the whole remaining quotient, so
        // it can exceed divider, as the four-digit year does.
        for (int i = 0; i < length - 1; i++) {
            result[i] = (int) (value % divider);
            value /= divider;
        }
        result[length - 1] = (int) value;
        return result;
    }
}
