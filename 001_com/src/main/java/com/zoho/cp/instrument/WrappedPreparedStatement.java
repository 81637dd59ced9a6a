/*
 * Records each execution of one prepared SQL text. Every execute method opens an SQLCall and lets
 * the driver statement run. It then either completes the call at once or hands it to a
 * WrappedResultSet, which completes it on close. Parameter binding, batching and metadata calls go
 * straight to the driver statement and are not recorded. Each SQLCall carries the SQL text fixed
 * at construction plus pyConnID, clusterIp, getUserId() and callDisplayName from WrappedStatement,
 * but never the bound values.
 */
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

	/**
	 * The driver statement, also handed to super as its statement. It is kept typed as
	 * PreparedStatement so the parameterless execute methods can reach it.
	 */
	private final PreparedStatement ps;
	/**
	 * Package-private and set once, then reused for every execution. For example, 100 runs with
	 * different bound values all record this same text.
	 */
	final String sql;

	/**
	 * clusterIp, callDisplayName and payload go to WrappedStatement unchanged. Only ps and sql are
	 * kept here.
	 */
	public WrappedPreparedStatement(WrappedConnection connection, PreparedStatement ps, String sql, String clusterIp, String callDisplayName, CPPayLoad payload) {
		super(connection, ps, clusterIp, callDisplayName, payload);
		this.ps = ps;
		this.sql = sql;
	}

	/**
	 * Builds and starts the record for one execution. Each caller runs this before its try block,
	 * so if getUserId() or SQLCall creation throws, no call exists yet and nothing is completed.
	 * start is called before setMethodEntry, and every caller later marks setMethodExit on the
	 * same object.
	 */
	SQLCall startCall() throws SQLException {
		SQLCall sqlCall = SQLCall.newInstance(pyConnID, sql, clusterIp, getUserId(), callDisplayName);
		sqlCall.start();
		sqlCall.setMethodEntry();
		return sqlCall;
	}

	/**
	 * The SQLCall outlives this method. setMethodExit marks the return, but the call is completed
	 * only when the returned WrappedResultSet is closed, or here with the exception if the driver
	 * fails. closeOpenedResultSet runs before the new wrapper replaces the inherited resultSet
	 * field.
	 */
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

	/**
	 * The driver's answer decides how the call ends. true keeps the call open inside a
	 * WrappedResultSet, as executeQuery does. false means an update count or no result, so the
	 * call completes before setMethodExit.
	 */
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

	/**
	 * An update produces no result set, so the call completes as soon as the driver returns the
	 * count. For example, with 3 rows updated, the call completes, then the method exit is marked,
	 * then 3 is returned.
	 */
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

	/**
	 * Same flow as executeUpdate, but the driver returns the count as a long.
	 */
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

	/**
	 * Index setters bind on the driver statement only. They start no SQLCall, and their values
	 * never reach one.
	 */
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		ps.setNull(parameterIndex, sqlType);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		ps.setBoolean(parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException {
		ps.setByte(parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException {
		ps.setShort(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException {
		ps.setInt(parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException {
		ps.setLong(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException {
		ps.setFloat(parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException {
		ps.setDouble(parameterIndex, x);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
		ps.setBigDecimal(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		ps.setString(parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		ps.setBytes(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException {
		ps.setDate(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException {
		ps.setTime(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
		ps.setTimestamp(parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
		ps.setAsciiStream(parameterIndex, x, length);
	}

	/**
	 * This deprecated JDBC overload is forwarded unchanged.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
		ps.setUnicodeStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
		ps.setBinaryStream(parameterIndex, x, length);
	}

	/**
	 * Clears only the driver's bindings. The recorded sql text stays the same.
	 */
	public void clearParameters() throws SQLException {
		ps.clearParameters();
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
		ps.setObject(parameterIndex, x, targetSqlType);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException {
		ps.setObject(parameterIndex, x);
	}

	/**
	 * Queues the current bindings on the driver statement without opening an SQLCall.
	 */
	public void addBatch() throws SQLException {
		ps.addBatch();
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
		ps.setCharacterStream(parameterIndex, reader, length);
	}

	public void setRef(int parameterIndex, Ref x) throws SQLException {
		ps.setRef(parameterIndex, x);
	}

	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		ps.setBlob(parameterIndex, x);
	}

	public void setClob(int parameterIndex, Clob x) throws SQLException {
		ps.setClob(parameterIndex, x);
	}

	public void setArray(int parameterIndex, Array x) throws SQLException {
		ps.setArray(parameterIndex, x);
	}

	/**
	 * Metadata requests reach the driver without an SQLCall.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return ps.getMetaData();
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
		ps.setDate(parameterIndex, x, cal);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
		ps.setTime(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
		ps.setTimestamp(parameterIndex, x, cal);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
		ps.setNull(parameterIndex, sqlType, typeName);
	}

	public void setURL(int parameterIndex, URL x) throws SQLException {
		ps.setURL(parameterIndex, x);
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		return ps.getParameterMetaData();
	}

	public void setRowId(int parameterIndex, RowId x) throws SQLException {
		ps.setRowId(parameterIndex, x);
	}

	public void setNString(int parameterIndex, String value) throws SQLException {
		ps.setNString(parameterIndex, value);
	}

	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		ps.setNCharacterStream(parameterIndex, value, length);
	}

	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		ps.setNClob(parameterIndex, value);
	}

	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		ps.setClob(parameterIndex, reader, length);
	}

	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		ps.setBlob(parameterIndex, inputStream, length);
	}

	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		ps.setNClob(parameterIndex, reader, length);
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
		ps.setSQLXML(parameterIndex, xmlObject);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
		ps.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
		ps.setAsciiStream(parameterIndex, x, length);
	}

	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
		ps.setBinaryStream(parameterIndex, x, length);
	}

	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
		ps.setCharacterStream(parameterIndex, reader, length);
	}

	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
		ps.setAsciiStream(parameterIndex, x);
	}

	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
		ps.setBinaryStream(parameterIndex, x);
	}

	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
		ps.setCharacterStream(parameterIndex, reader);
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		ps.setNCharacterStream(parameterIndex, value);
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		ps.setClob(parameterIndex, reader);
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		ps.setBlob(parameterIndex, inputStream);
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		ps.setNClob(parameterIndex, reader);
	}

	/**
	 * The SQLType overloads mirror the int-coded setObject forms and pass targetSqlType on as
	 * given.
	 */
	public void setObject(int parameterIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException {
		ps.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	public void setObject(int parameterIndex, Object x, SQLType targetSqlType) throws SQLException {
		ps.setObject(parameterIndex, x, targetSqlType);
	}
}
