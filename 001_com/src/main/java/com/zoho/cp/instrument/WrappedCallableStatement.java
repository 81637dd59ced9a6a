package com.zoho.cp.instrument;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A callable statement recorded like WrappedPreparedStatement; the rest goes to the driver's
 * statement.
 */
public class WrappedCallableStatement extends WrappedPreparedStatement implements CallableStatement {

	private final CallableStatement cs;

	public WrappedCallableStatement(WrappedConnection connection, CallableStatement cs, String sql, String clusterIp, String callDisplayName, CPPayLoad payload) {
		super(connection, cs, sql, clusterIp, callDisplayName, payload);
		this.cs = cs;
	}

	public void registerOutParameter(int a0, int a1) throws SQLException {
		cs.registerOutParameter(a0, a1);
	}

	public void registerOutParameter(int a0, int a1, int a2) throws SQLException {
		cs.registerOutParameter(a0, a1, a2);
	}

	public boolean wasNull() throws SQLException {
		return cs.wasNull();
	}

	public String getString(int a0) throws SQLException {
		return cs.getString(a0);
	}

	public boolean getBoolean(int a0) throws SQLException {
		return cs.getBoolean(a0);
	}

	public byte getByte(int a0) throws SQLException {
		return cs.getByte(a0);
	}

	public short getShort(int a0) throws SQLException {
		return cs.getShort(a0);
	}

	public int getInt(int a0) throws SQLException {
		return cs.getInt(a0);
	}

	public long getLong(int a0) throws SQLException {
		return cs.getLong(a0);
	}

	public float getFloat(int a0) throws SQLException {
		return cs.getFloat(a0);
	}

	public double getDouble(int a0) throws SQLException {
		return cs.getDouble(a0);
	}

	public BigDecimal getBigDecimal(int a0, int a1) throws SQLException {
		return cs.getBigDecimal(a0, a1);
	}

	public byte[] getBytes(int a0) throws SQLException {
		return cs.getBytes(a0);
	}

	public Date getDate(int a0) throws SQLException {
		return cs.getDate(a0);
	}

	public Time getTime(int a0) throws SQLException {
		return cs.getTime(a0);
	}

	public Timestamp getTimestamp(int a0) throws SQLException {
		return cs.getTimestamp(a0);
	}

	public Object getObject(int a0) throws SQLException {
		return cs.getObject(a0);
	}

	public BigDecimal getBigDecimal(int a0) throws SQLException {
		return cs.getBigDecimal(a0);
	}

	public Object getObject(int a0, Map<String, Class<?>> a1) throws SQLException {
		return cs.getObject(a0, a1);
	}

	public Ref getRef(int a0) throws SQLException {
		return cs.getRef(a0);
	}

	public Blob getBlob(int a0) throws SQLException {
		return cs.getBlob(a0);
	}

	public Clob getClob(int a0) throws SQLException {
		return cs.getClob(a0);
	}

	public Array getArray(int a0) throws SQLException {
		return cs.getArray(a0);
	}

	public Date getDate(int a0, Calendar a1) throws SQLException {
		return cs.getDate(a0, a1);
	}

	public Time getTime(int a0, Calendar a1) throws SQLException {
		return cs.getTime(a0, a1);
	}

	public Timestamp getTimestamp(int a0, Calendar a1) throws SQLException {
		return cs.getTimestamp(a0, a1);
	}

	public void registerOutParameter(int a0, int a1, String a2) throws SQLException {
		cs.registerOutParameter(a0, a1, a2);
	}

	public void registerOutParameter(String a0, int a1) throws SQLException {
		cs.registerOutParameter(a0, a1);
	}

	public void registerOutParameter(String a0, int a1, int a2) throws SQLException {
		cs.registerOutParameter(a0, a1, a2);
	}

	public void registerOutParameter(String a0, int a1, String a2) throws SQLException {
		cs.registerOutParameter(a0, a1, a2);
	}

	public URL getURL(int a0) throws SQLException {
		return cs.getURL(a0);
	}

	public void setURL(String a0, URL a1) throws SQLException {
		cs.setURL(a0, a1);
	}

	public void setNull(String a0, int a1) throws SQLException {
		cs.setNull(a0, a1);
	}

	public void setBoolean(String a0, boolean a1) throws SQLException {
		cs.setBoolean(a0, a1);
	}

	public void setByte(String a0, byte a1) throws SQLException {
		cs.setByte(a0, a1);
	}

	public void setShort(String a0, short a1) throws SQLException {
		cs.setShort(a0, a1);
	}

	public void setInt(String a0, int a1) throws SQLException {
		cs.setInt(a0, a1);
	}

	public void setLong(String a0, long a1) throws SQLException {
		cs.setLong(a0, a1);
	}

	public void setFloat(String a0, float a1) throws SQLException {
		cs.setFloat(a0, a1);
	}

	public void setDouble(String a0, double a1) throws SQLException {
		cs.setDouble(a0, a1);
	}

	public void setBigDecimal(String a0, BigDecimal a1) throws SQLException {
		cs.setBigDecimal(a0, a1);
	}

	public void setString(String a0, String a1) throws SQLException {
		cs.setString(a0, a1);
	}

	public void setBytes(String a0, byte[] a1) throws SQLException {
		cs.setBytes(a0, a1);
	}

	public void setDate(String a0, Date a1) throws SQLException {
		cs.setDate(a0, a1);
	}

	public void setTime(String a0, Time a1) throws SQLException {
		cs.setTime(a0, a1);
	}

	public void setTimestamp(String a0, Timestamp a1) throws SQLException {
		cs.setTimestamp(a0, a1);
	}

	public void setAsciiStream(String a0, InputStream a1, int a2) throws SQLException {
		cs.setAsciiStream(a0, a1, a2);
	}

	public void setBinaryStream(String a0, InputStream a1, int a2) throws SQLException {
		cs.setBinaryStream(a0, a1, a2);
	}

	public void setObject(String a0, Object a1, int a2, int a3) throws SQLException {
		cs.setObject(a0, a1, a2, a3);
	}

	public void setObject(String a0, Object a1, int a2) throws SQLException {
		cs.setObject(a0, a1, a2);
	}

	public void setObject(String a0, Object a1) throws SQLException {
		cs.setObject(a0, a1);
	}

	public void setCharacterStream(String a0, Reader a1, int a2) throws SQLException {
		cs.setCharacterStream(a0, a1, a2);
	}

	public void setDate(String a0, Date a1, Calendar a2) throws SQLException {
		cs.setDate(a0, a1, a2);
	}

	public void setTime(String a0, Time a1, Calendar a2) throws SQLException {
		cs.setTime(a0, a1, a2);
	}

	public void setTimestamp(String a0, Timestamp a1, Calendar a2) throws SQLException {
		cs.setTimestamp(a0, a1, a2);
	}

	public void setNull(String a0, int a1, String a2) throws SQLException {
		cs.setNull(a0, a1, a2);
	}

	public String getString(String a0) throws SQLException {
		return cs.getString(a0);
	}

	public boolean getBoolean(String a0) throws SQLException {
		return cs.getBoolean(a0);
	}

	public byte getByte(String a0) throws SQLException {
		return cs.getByte(a0);
	}

	public short getShort(String a0) throws SQLException {
		return cs.getShort(a0);
	}

	public int getInt(String a0) throws SQLException {
		return cs.getInt(a0);
	}

	public long getLong(String a0) throws SQLException {
		return cs.getLong(a0);
	}

	public float getFloat(String a0) throws SQLException {
		return cs.getFloat(a0);
	}

	public double getDouble(String a0) throws SQLException {
		return cs.getDouble(a0);
	}

	public byte[] getBytes(String a0) throws SQLException {
		return cs.getBytes(a0);
	}

	public Date getDate(String a0) throws SQLException {
		return cs.getDate(a0);
	}

	public Time getTime(String a0) throws SQLException {
		return cs.getTime(a0);
	}

	public Timestamp getTimestamp(String a0) throws SQLException {
		return cs.getTimestamp(a0);
	}

	public Object getObject(String a0) throws SQLException {
		return cs.getObject(a0);
	}

	public BigDecimal getBigDecimal(String a0) throws SQLException {
		return cs.getBigDecimal(a0);
	}

	public Object getObject(String a0, Map<String, Class<?>> a1) throws SQLException {
		return cs.getObject(a0, a1);
	}

	public Ref getRef(String a0) throws SQLException {
		return cs.getRef(a0);
	}

	public Blob getBlob(String a0) throws SQLException {
		return cs.getBlob(a0);
	}

	public Clob getClob(String a0) throws SQLException {
		return cs.getClob(a0);
	}

	public Array getArray(String a0) throws SQLException {
		return cs.getArray(a0);
	}

	public Date getDate(String a0, Calendar a1) throws SQLException {
		return cs.getDate(a0, a1);
	}

	public Time getTime(String a0, Calendar a1) throws SQLException {
		return cs.getTime(a0, a1);
	}

	public Timestamp getTimestamp(String a0, Calendar a1) throws SQLException {
		return cs.getTimestamp(a0, a1);
	}

	public URL getURL(String a0) throws SQLException {
		return cs.getURL(a0);
	}

	public RowId getRowId(int a0) throws SQLException {
		return cs.getRowId(a0);
	}

	public RowId getRowId(String a0) throws SQLException {
		return cs.getRowId(a0);
	}

	public void setRowId(String a0, RowId a1) throws SQLException {
		cs.setRowId(a0, a1);
	}

	public void setNString(String a0, String a1) throws SQLException {
		cs.setNString(a0, a1);
	}

	public void setNCharacterStream(String a0, Reader a1, long a2) throws SQLException {
		cs.setNCharacterStream(a0, a1, a2);
	}

	public void setNClob(String a0, NClob a1) throws SQLException {
		cs.setNClob(a0, a1);
	}

	public void setClob(String a0, Reader a1, long a2) throws SQLException {
		cs.setClob(a0, a1, a2);
	}

	public void setBlob(String a0, InputStream a1, long a2) throws SQLException {
		cs.setBlob(a0, a1, a2);
	}

	public void setNClob(String a0, Reader a1, long a2) throws SQLException {
		cs.setNClob(a0, a1, a2);
	}

	public NClob getNClob(int a0) throws SQLException {
		return cs.getNClob(a0);
	}

	public NClob getNClob(String a0) throws SQLException {
		return cs.getNClob(a0);
	}

	public void setSQLXML(String a0, SQLXML a1) throws SQLException {
		cs.setSQLXML(a0, a1);
	}

	public SQLXML getSQLXML(int a0) throws SQLException {
		return cs.getSQLXML(a0);
	}

	public SQLXML getSQLXML(String a0) throws SQLException {
		return cs.getSQLXML(a0);
	}

	public String getNString(int a0) throws SQLException {
		return cs.getNString(a0);
	}

	public String getNString(String a0) throws SQLException {
		return cs.getNString(a0);
	}

	public Reader getNCharacterStream(int a0) throws SQLException {
		return cs.getNCharacterStream(a0);
	}

	public Reader getNCharacterStream(String a0) throws SQLException {
		return cs.getNCharacterStream(a0);
	}

	public Reader getCharacterStream(int a0) throws SQLException {
		return cs.getCharacterStream(a0);
	}

	public Reader getCharacterStream(String a0) throws SQLException {
		return cs.getCharacterStream(a0);
	}

	public void setBlob(String a0, Blob a1) throws SQLException {
		cs.setBlob(a0, a1);
	}

	public void setClob(String a0, Clob a1) throws SQLException {
		cs.setClob(a0, a1);
	}

	public void setAsciiStream(String a0, InputStream a1, long a2) throws SQLException {
		cs.setAsciiStream(a0, a1, a2);
	}

	public void setBinaryStream(String a0, InputStream a1, long a2) throws SQLException {
		cs.setBinaryStream(a0, a1, a2);
	}

	public void setCharacterStream(String a0, Reader a1, long a2) throws SQLException {
		cs.setCharacterStream(a0, a1, a2);
	}

	public void setAsciiStream(String a0, InputStream a1) throws SQLException {
		cs.setAsciiStream(a0, a1);
	}

	public void setBinaryStream(String a0, InputStream a1) throws SQLException {
		cs.setBinaryStream(a0, a1);
	}

	public void setCharacterStream(String a0, Reader a1) throws SQLException {
		cs.setCharacterStream(a0, a1);
	}

	public void setNCharacterStream(String a0, Reader a1) throws SQLException {
		cs.setNCharacterStream(a0, a1);
	}

	public void setClob(String a0, Reader a1) throws SQLException {
		cs.setClob(a0, a1);
	}

	public void setBlob(String a0, InputStream a1) throws SQLException {
		cs.setBlob(a0, a1);
	}

	public void setNClob(String a0, Reader a1) throws SQLException {
		cs.setNClob(a0, a1);
	}

	public <T> T getObject(int a0, Class<T> a1) throws SQLException {
		return cs.getObject(a0, a1);
	}

	public <T> T getObject(String a0, Class<T> a1) throws SQLException {
		return cs.getObject(a0, a1);
	}

	public void setObject(String a0, Object a1, SQLType a2, int a3) throws SQLException {
		cs.setObject(a0, a1, a2, a3);
	}

	public void setObject(String a0, Object a1, SQLType a2) throws SQLException {
		cs.setObject(a0, a1, a2);
	}

	public void registerOutParameter(int a0, SQLType a1) throws SQLException {
		cs.registerOutParameter(a0, a1);
	}

	public void registerOutParameter(int a0, SQLType a1, int a2) throws SQLException {
		cs.registerOutParameter(a0, a1, a2);
	}

	public void registerOutParameter(int a0, SQLType a1, String a2) throws SQLException {
		cs.registerOutParameter(a0, a1, a2);
	}

	public void registerOutParameter(String a0, SQLType a1) throws SQLException {
		cs.registerOutParameter(a0, a1);
	}

	public void registerOutParameter(String a0, SQLType a1, int a2) throws SQLException {
		cs.registerOutParameter(a0, a1, a2);
	}

	public void registerOutParameter(String a0, SQLType a1, String a2) throws SQLException {
		cs.registerOutParameter(a0, a1, a2);
	}
}
