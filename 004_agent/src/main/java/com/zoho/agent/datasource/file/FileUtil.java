/*
 * Reads local files as text for a FILE-type data source. getFileAsString hands getFileStream a
 * callback that collects lines, and getFileStream opens the file, runs the callback and closes the
 * stream, turning a missing file into a ZRAgentException.
 */
package com.zoho.agent.datasource.file;

import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.datasource.file.credential.FileCredential;
import com.zoho.agent.datasource.intrface.AbstractDataSource;
import com.zoho.agent.exception.ZRAgentException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtil extends AbstractDataSource {
	private FileCredential fileCred = null;

	public FileUtil(FileCredential fileCredential) {
		super(ZROPDSConstants.DsType.FILE);
		this.fileCred = fileCredential;
	}

	public String getFileAsString(String filePath, int numberOfLines) throws Exception {
		return this.getFileAsString(filePath, false, numberOfLines);
	}

	/**
	 * Lines are joined with '\n' and no trailing newline; without isUTF the platform default
	 * charset decodes the bytes.
	 */
	public String getFileAsString(String fileName, boolean isUTF, int numberOfLines) throws Exception {
		StringBuffer sbf = new StringBuffer();

		// The callback reads its buffer, charset flag and line limit from the Object array by
		// position, so the array order must stay sbf, isUTF, numberOfLines.
		getFileStream(fileName, new IPFileStream() {
			@Override
			public void readFileStream(InputStream is, Object callbackArg) throws Exception {
				StringBuffer sb = (StringBuffer) ((Object[]) callbackArg)[0];
				boolean isUTF = (Boolean) ((Object[]) callbackArg)[1];
				int numberOfLines = (Integer) ((Object[]) callbackArg)[2];

				BufferedReader in = isUTF ? new BufferedReader(new InputStreamReader(is, "UTF-8"))
						: new BufferedReader(new InputStreamReader(is));
				try {
					String str = null;
					boolean firstLine = true;
					int count = 0;
					while ((str = in.readLine()) != null) {
						if (!firstLine) {
							sb.append("\n");
						} else {
							firstLine = false;
						}
						sb.append(str);
						count++;
						// -1 reads the whole file
						if (numberOfLines != -1 && count == numberOfLines) {
							return;
						}
					}
				} finally {
					in.close();
				}
			}

		}, new Object[] { sbf, isUTF, numberOfLines });
		return sbf.toString();
	}

	/**
	 * The stream is closed here after the callback returns or throws, so readFileStream must not
	 * keep it.
	 */
	public static void getFileStream(String filePath, IPFileStream streamReader, Object callbackArg) throws Exception {
		InputStream is = null;
		try {
			try {
				is = new FileInputStream(filePath);
			} catch (FileNotFoundException fne) {
				throw new ZRAgentException(FILE_NOT_FOUND);
			}

			streamReader.readFileStream(is, callbackArg);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	public static interface IPFileStream {
		void readFileStream(InputStream is, Object callbackArg) throws Exception;
	}

	public int getMaxSampleFetchSize() {
		return this.fileCred.getMaxSampleFetchSize();
	}
}
