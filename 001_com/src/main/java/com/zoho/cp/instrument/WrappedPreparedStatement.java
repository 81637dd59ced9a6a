package com.zoho.cp.instrument;

import com.zoho.instrument.sql.SQLCall;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A prepared statement that records each execution of its SQL as an SQLCall, like
 * WrappedStatement does for plain statements; the rest goes to the driver's statement.
 */
public class WrappedPreparedStatement extends WrappedStatement implements PreparedStatement {

	private final PreparedStatement ps;
	final String sql;

	public WrappedPreparedStatement(WrappedConnection connection, PreparedStatement ps, String sql, String clusterIp, String callDisplayName, CPPayLoad payload) {
		super(connection, ps, clusterIp, callDisplayName, payload);
		this.ps = ps;
		this.sql = sql;
	}

	SQLCall startCall() throws SQLException {
		SQLCall sqlCall = SQLCall.newInstance(pyConnID, sql, clusterIp, getUserId(), callDisplayName);
		sqlCall.start();
		sqlCall.setMethodEntry();
		return sqlCall;
	}

	public ResultSet executeQuery() throws SQLException {
		SQLCall sqlCall = startCall();
		try {
			closeOpenedResultSet();
			resultSet = new WrappedResultSet(ps.executeQuery(), sqlCall);
			sqlCall.setMethodExit();
			return resultSet;
		} catch (SQLException exc) {
			sqlCall.complete(exc);
			throw exc;
		}
	}

	public boolean execute() throws SQLException {
		SQLCall sqlCall = startCall();
		try {
			closeOpenedResultSet();
			boolean isResultSet = ps.execute();
			if (isResultSet) {
				resultSet = new WrappedResultSet(ps.getResultSet(), sqlCall);
			} else {
				sqlCall.complete();
			}
			sqlCall.setMethodExit();
			return isResultSet;
		} catch (SQLException exc) {
			sqlCall.complete(exc);
			throw exc;
		}
	}

	public int executeUpdate() throws SQLException {
		SQLCall sqlCall = startCall();
		try {
			closeOpenedResultSet();
			int count = ps.executeUpdate();
			sqlCall.complete();
			sqlCall.setMethodExit();
			return count;
		} catch (SQLException exc) {
			sqlCall.complete(exc);
			throw exc;
		}
	}

	public long executeLargeUpdate() throws SQLException {
		SQLCall sqlCall = startCall();
		try {
			closeOpenedResultSet();
			long count = ps.executeLargeUpdate();
			sqlCall.complete();
			sqlCall.setMethodExit();
			return count;
		} catch (SQLException exc) {
			sqlCall.complete(exc);
			throw exc;
		}
	}

	public void setNull(int a0, int a1) throws SQLException {
		ps.setNull(a0, a1);
	}

	public void setBoolean(int a0, boolean a1) throws SQLException {
		ps.setBoolean(a0, a1);
	}

	public void setByte(int a0, byte a1) throws SQLException {
		ps.setByte(a0, a1);
	}

	public void setShort(int a0, short a1) throws SQLException {
		ps.setShort(a0, a1);
	}

	public void setInt(int a0, int a1) throws SQLException {
		ps.setInt(a0, a1);
	}

	public void setLong(int a0, long a1) throws SQLException {
		ps.setLong(a0, a1);
	}

	public void setFloat(int a0, float a1) throws SQLException {
		ps.setFloat(a0, a1);
	}

	public void setDouble(int a0, double a1) throws SQLException {
		ps.setDouble(a0, a1);
	}

	public void setBigDecimal(int a0, BigDecimal a1) throws SQLException {
		ps.setBigDecimal(a0, a1);
	}

	public void setString(int a0, String a1) throws SQLException {
		ps.setString(a0, a1);
	}

	public void setBytes(int a0, byte[] a1) throws SQLException {
		ps.setBytes(a0, a1);
	}

	public void setDate(int a0, Date a1) throws SQLException {
		ps.setDate(a0, a1);
	}

	public void setTime(int a0, Time a1) throws SQLException {
		ps.setTime(a0, a1);
	}

	public void setTimestamp(int a0, Timestamp a1) throws SQLException {
		ps.setTimestamp(a0, a1);
	}

	public void setAsciiStream(int a0, InputStream a1, int a2) throws SQLException {
		ps.setAsciiStream(a0, a1, a2);
	}

	public void setUnicodeStream(int a0, InputStream a1, int a2) throws SQLException {
		ps.setUnicodeStream(a0, a1, a2);
	}

	public void setBinaryStream(int a0, InputStream a1, int a2) throws SQLException {
		ps.setBinaryStream(a0, a1, a2);
	}

	public void clearParameters() throws SQLException {
		ps.clearParameters();
	}

	public void setObject(int a0, Object a1, int a2) throws SQLException {
		ps.setObject(a0, a1, a2);
	}

	public void setObject(int a0, Object a1) throws SQLException {
		ps.setObject(a0, a1);
	}

	public void addBatch() throws SQLException {
		ps.addBatch();
	}

	public void setCharacterStream(int a0, Reader a1, int a2) throws SQLException {
		ps.setCharacterStream(a0, a1, a2);
	}

	public void setRef(int a0, Ref a1) throws SQLException {
		ps.setRef(a0, a1);
	}

	public void setBlob(int a0, Blob a1) throws SQLException {
		ps.setBlob(a0, a1);
	}

	public void setClob(int a0, Clob a1) throws SQLException {
		ps.setClob(a0, a1);
	}

	public void setArray(int a0, Array a1) throws SQLException {
		ps.setArray(a0, a1);
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return ps.getMetaData();
	}

	public void setDate(int a0, Date a1, Calendar a2) throws SQLException {
		ps.setDate(a0, a1, a2);
	}

	public void setTime(int a0, Time a1, Calendar a2) throws SQLException {
		ps.setTime(a0, a1, a2);
	}

	public void setTimestamp(int a0, Timestamp a1, Calendar a2) throws SQLException {
		ps.setTimestamp(a0, a1, a2);
	}

	public void setNull(int a0, int a1, String a2) throws SQLException {
		ps.setNull(a0, a1, a2);
	}

	public void setURL(int a0, URL a1) throws SQLException {
		ps.setURL(a0, a1);
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return ps.getParameterMetaData();
	}

	public void setRowId(int a0, RowId a1) throws SQLException {
		ps.setRowId(a0, a1);
	}

	public void setNString(int a0, String a1) throws SQLException {
		ps.setNString(a0, a1);
	}

	public void setNCharacterStream(int a0, Reader a1, long a2) throws SQLException {
		ps.setNCharacterStream(a0, a1, a2);
	}

	public void setNClob(int a0, NClob a1) throws SQLException {
		ps.setNClob(a0, a1);
	}

	public void setClob(int a0, Reader a1, long a2) throws SQLException {
		ps.setClob(a0, a1, a2);
	}

	public void setBlob(int a0, InputStream a1, long a2) throws SQLException {
		ps.setBlob(a0, a1, a2);
	}

	public void setNClob(int a0, Reader a1, long a2) throws SQLException {
		ps.setNClob(a0, a1, a2);
	}

	public void setSQLXML(int a0, SQLXML a1) throws SQLException {
		ps.setSQLXML(a0, a1);
	}

	public void setObject(int a0, Object a1, int a2, int a3) throws SQLException {
		ps.setObject(a0, a1, a2, a3);
	}

	public void setAsciiStream(int a0, InputStream a1, long a2) throws SQLException {
		ps.setAsciiStream(a0, a1, a2);
	}

	public void setBinaryStream(int a0, InputStream a1, long a2) throws SQLException {
		ps.setBinaryStream(a0, a1, a2);
	}

	public void setCharacterStream(int a0, Reader a1, long a2) throws SQLException {
		ps.setCharacterStream(a0, a1, a2);
	}

	public void setAsciiStream(int a0, InputStream a1) throws SQLException {
		ps.setAsciiStream(a0, a1);
	}

	public void setBinaryStream(int a0, InputStream a1) throws SQLException {
		ps.setBinaryStream(a0, a1);
	}

	public void setCharacterStream(int a0, Reader a1) throws SQLException {
		ps.setCharacterStream(a0, a1);
	}

	public void setNCharacterStream(int a0, Reader a1) throws SQLException {
		ps.setNCharacterStream(a0, a1);
	}

	public void setClob(int a0, Reader a1) throws SQLException {
		ps.setClob(a0, a1);
	}

	public void setBlob(int a0, InputStream a1) throws SQLException {
		ps.setBlob(a0, a1);
	}

	public void setNClob(int a0, Reader a1) throws SQLException {
		ps.setNClob(a0, a1);
	}

	public void setObject(int a0, Object a1, SQLType a2, int a3) throws SQLException {
		ps.setObject(a0, a1, a2, a3);
	}

	public void setObject(int a0, Object a1, SQLType a2) throws SQLException {
		ps.setObject(a0, a1, a2);
	}
}
