/*
 * Streams a JDBC result set to CSV, either into a UTF-8 file with a byte-size limit or into an
 * in-memory string. Each path writes a header of column labels after checking the column limit,
 * reads the column types once, then prints one line per row through CSVUtil.writeRecordInFile.
 * Instances come only from createCSV and createCSVString. createCSV can run the file export on a
 * worker thread and wait on the instance's monitor, then uses isCompleted and the stored exception
 * to tell success, failure and timeout apart.
 */
package com.zoho.agent.datasource.sql.util;

import com.zoho.agent.datasource.sql.constants.DBConstants;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import zr.org.apache.commons.csv.CSVPrinter;
import zr.org.apache.commons.csv.CSVStrategy;

public class CSVWriter implements Runnable,LocalDatabaseErrorCodes, DBConstants{

	private File fileObj = null;

	private Map<String, Object> props = new HashMap<String,Object>();

	private Exception exception = null;

	/**
	 * Filled by writeColumnName before any header is printed.
	 */
	private ResultSetMetaData rsMetaData = null;

	private ResultSet rs = null;

	/**
	 * Set to true by SQLUtil.getColumnTypesFromRS when any column is TIMESTAMP or DATE; nothing
	 * here resets it.
	 */
	private boolean colHasDateType = false;

	/**
	 * Set true when an export finishes; createCSV reads it after its timed wait to decide whether
	 * the worker succeeded.
	 */
	private boolean isCompleted = false;

	private CSVWriter(File locDBFileDirObj, ResultSet rs, Map<String, Object> props)
			throws Exception {

		this.fileObj = locDBFileDirObj;
		this.rs = rs;
		this.props = props;
	}
	
	/**
	 * Leaves fileObj null, so this instance is only used with generateCSVToString.
	 */
	private CSVWriter(ResultSet rs, Map<String, Object> props)
			throws Exception {

		this.rs = rs;
		this.props = props;
	}

	public void generateCSV() throws Exception {

		Writer writer = null;
		long totRecord = 0;		
		try {

			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.fileObj),"UTF-8"));
			CSVPrinter csvPrinter = new CSVPrinter(writer);				
			csvPrinter.setStrategy(CSVUtil.getCSVStrategy(',', '"', CSVStrategy.COMMENTS_DISABLED));

			writeColumnName(this.props, csvPrinter);
			int colCount = SQLUtil.getColCountFromRS(this.rs);
			Integer[] colTypes = SQLUtil.getColumnTypesFromRS(this.rs, this);
			// The limit comes from props as a byte count, e.g. the default 1048576.
			long maxDataSize = GeneralUtil.getObjectAsLong(this.props.get("MAX_FILE_SIZE"));

			while (this.rs.next()) {

				CSVUtil.writeRecordInFile(colCount, colTypes, csvPrinter, this.rs);
				totRecord++;
				// File length is checked once every 20,000 rows rather than after each row; the
				// check after the loop covers any rows past the last multiple.
				if(totRecord%20000==0){
					if(this.fileObj.length() > maxDataSize) {
						// The first message argument is the limit in whole megabytes by integer
						// division: 1048576 gives 1, and 1572864 also gives 1.
						throw new ZRAgentException(DATA_SIZE_LARGE_SESSION_ERROR, new Object[] {maxDataSize/(1024*1024),""}, null);
					}
				}
				csvPrinter.println();
			}

			if(this.fileObj.length() > maxDataSize) {
				throw new ZRAgentException(DATA_SIZE_LARGE_SESSION_ERROR, new Object[] {maxDataSize/(1024*1024),""}, null);
			}
			this.isCompleted = true;

		} catch (Exception ex) {

			throw ex;
		} finally {

			try {

				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {

				throw e;
			}
		}
	}

	/**
	 * Builds the same CSV in memory, with no size limit and no timeout, and returns the whole text
	 * once every row has been read.
	 */
	public String generateCSVToString() throws Exception {

		Writer writer = null;
		try {

			StringWriter sw = new StringWriter();
			writer = new BufferedWriter(sw);
			CSVPrinter csvPrinter = new CSVPrinter(writer);	
			
			csvPrinter.setStrategy(CSVUtil.getCSVStrategy(',', '"', CSVStrategy.COMMENTS_DISABLED));

			writeColumnName(this.props, csvPrinter);
			int colCount = SQLUtil.getColCountFromRS(this.rs);
			Integer[] colTypes = SQLUtil.getColumnTypesFromRS(this.rs, this);

			while (this.rs.next()) {

				CSVUtil.writeRecordInFile(colCount, colTypes, csvPrinter, this.rs);
				csvPrinter.println();
			}
			this.isCompleted = true;
			StringBuffer sb = sw.getBuffer();
			return sb.toString();

		} catch (Exception ex) {

			throw ex;
		} finally {

			try {

				writer.close();
			} catch (Exception e) {

				throw e;
			}
		}
	}

	private void writeColumnName(Map<String, Object> props, CSVPrinter csvPrinter)
			throws SQLException, Exception {

		// Rejects a result with more columns than MAX_COLUMN_COUNT before any header is printed;
		// for example, 101 columns against the default 100 throws.
		this.rsMetaData = this.rs.getMetaData();
		int colCount = SQLUtil.getColCountFromRS(this.rs);
		long maxColCount = GeneralUtil.getObjectAsInt(props.get("MAX_COLUMN_COUNT"));
		if(colCount>maxColCount){
			throw new ZRAgentException(NUMBER_OF_FIELDS_EXCEEDS_SIZE, new Object[] {maxColCount,colCount,""}, null);
		}

		for (int i = 1; i <= colCount; i++) {
			// Labels are used, so SQL aliases become the CSV column names.
			csvPrinter.print(this.rsMetaData.getColumnLabel(i));
		}
		csvPrinter.println();
	}

	/*
	 * Implementation of Runnable
	 */
	@Override
	public void run() {

		try {

			generateCSV();
			this.isCompleted = true;
		} catch (Exception ex) {

			this.isCompleted = false;
			this.exception = ex;
		} finally {

			// Notifying under the instance lock in finally wakes the thread waiting in createCSV
			// on success and on failure alike.
			synchronized (this) {

				notify();
			}
		}
	}

	public Exception getException() {

		return this.exception;
	}

	public void setColHasDateType(boolean isColHasDateType) {

		this.colHasDateType = isColHasDateType;
	}

	public boolean isColHasDateType() {

		return this.colHasDateType;
	}

	public boolean isCompleted() {

		return this.isCompleted;
	}

	public static CSVWriter createCSV(File fileObj, ResultSet rs, Map<String, Object> defaultProps, long fileWriteTimeout) throws Exception {

		CSVWriter csvWriter = new CSVWriter(fileObj, rs, defaultProps);

		// A zero or negative timeout runs the export on the calling thread, and any exception
		// reaches the caller directly.
		if(fileWriteTimeout <= 0) {

			csvWriter.generateCSV();
		} else {

			// The lock is taken before the worker starts, so the worker's notify cannot happen
			// before wait has released the lock and begun waiting.
			synchronized(csvWriter) {

				Thread csvWriterThread = new Thread(csvWriter);
				csvWriterThread.start();
				csvWriter.wait(fileWriteTimeout);
			}

			if(csvWriter.isCompleted()) {

				return csvWriter;
			} else {


				// isCompleted false with no stored exception means the wait ran out before the
				// worker finished.
				if(csvWriter.getException() == null) {

					throw new ZRAgentException(DATA_FETCH_SCHEDULE_TIMEOUT_ERROR,new Object[] {""}, null);
				} else {

					throw csvWriter.getException();
				}
			}
		}

		return csvWriter;
	}
	public static String createCSVString(ResultSet rs, Map<String, Object> defaultProps) throws Exception {

		CSVWriter csvWriter = new CSVWriter(rs, defaultProps);

		return csvWriter.generateCSVToString();
	}
}
