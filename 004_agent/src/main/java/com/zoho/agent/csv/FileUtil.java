/*
 * Builds and prepares the local paths that generated CSV files are written to.
 */
package com.zoho.agent.csv;

import com.zoho.agent.configuration.AgentConfig;
import com.zoho.agent.credential.DataSinkCredential;
import com.zoho.agent.datasource.constants.ZROPDSConstants;
import com.zoho.agent.logger.ZDBLoggerUtil;

import java.io.File;
import java.io.IOException;

public class FileUtil implements ZROPDSConstants{	
	private static final String UNDER_SCORE="_";
	private static final String DOTCSV= ".csv";
	
	/**
	 * First deletes every .csv file already in the target's parent directory. If that directory is
	 * missing, the listing yields null and the exception is only logged. The parent (one level)
	 * and the file itself are created only when the parent did not exist.
	 */
	public final static File getCSVFileObject(String fileName){
		File file =  new File(fileName);
		try
		{
			File dir = new File(file.getParent());
			for(File fl :dir.listFiles())
			{
				if(fl.getName().endsWith(DOTCSV))
				{
					fl.delete();
				}
			}
		}
		catch(Exception e)
		{
			ZDBLoggerUtil.logErrorMessage(e);
		}
		if(!file.getParentFile().exists()){
			try {
				file.getParentFile().mkdir();
				if(!file.exists()){
					file.createNewFile();
				}
			} catch (IOException e) {
				ZDBLoggerUtil.logErrorMessage(e);
			}
		}
		return file;}

	public final static String getCSVFileName(DataSinkCredential zrCredential,String tableName,DsType dsType) {
		// E.g. dsType printing as X, database sales, table orders and time 123 give
		// ./X/sales_orders_123.csv where the separator is a slash.
		return AgentConfig.SERVER_HOME+dsType+File.separator+zrCredential.credMap.get("DB_TO_BE_IMPORTED")+ UNDER_SCORE+ tableName+ UNDER_SCORE+System.currentTimeMillis()+DOTCSV;
	}
}
