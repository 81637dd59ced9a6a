/*
 * Lists and copies files from the local file system. Listing reads pattern, path, subfolder and
 * time bounds from the catalog config, then walks the directory, recursing into subfolders when
 * asked. It keeps each regular file whose name fully matches the pattern and whose modification
 * time lies strictly between the bounds. The batch writer copies each catalogued file into the
 * batch directory under a numbered name and records one source audit entry per file, which
 * getSourceLog returns.
 */
package com.zoho.agent.filesources.file;

import com.zoho.agent.datasource.dbtap.ZDBTapUtil;
import com.zoho.agent.exception.ZDAgentError;
import com.zoho.agent.exception.ZDAgentException;
import com.zoho.agent.filesources.AbstractFileSources;
import com.zoho.agent.filesources.ftp.FTP;
import com.zoho.datasources.schema.ZDFileCatalog;
import com.zoho.datasources.schema.ZDFileProperty;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocalFiles extends AbstractFileSources {

	public LocalFiles(Long connectionId, JSONObject datasourceConfiguration) {
		super(connectionId, datasourceConfiguration);
	}

	public LocalFiles(JSONObject datasourceConfiguration, Long datasourceauditId) {
		super(datasourceConfiguration, datasourceauditId);
	}

	@Override
	public void setDirectoryPath() {
		setDirectoryPath(System.getProperty("user.home"));
	}

	@Override
	public ZDFileCatalog getListOfFilesAndFolders(JSONObject config, JSONObject catalogConfig) throws Exception
	{
		List<ZDFileProperty> files = null;
		// Missing keys fall back to matching every name, no recursion, a lower bound of -1 so any
		// non-negative modification time passes, and an upper bound of the current time.
		String pattern = catalogConfig.has("pattern") ? catalogConfig.get("pattern").toString() : ".*";
		// The key looked up is "path" in lower case. A missing path stays null, and constructing a
		// File from null throws NullPointerException, which surfaces as
		// NO_FILES_FOUND_FOR_THE_GIVEN_PATH.
		String path = catalogConfig.has("Path".toLowerCase()) ? catalogConfig.get("Path".toLowerCase()).toString() : null;
		boolean includeSubFolders = catalogConfig.has("include_subfolders") ? catalogConfig.getBoolean("include_subfolders") : false;
		long modifiedTime = catalogConfig.has("start_time") ? catalogConfig.getLong("start_time") : -1L;
		long toTime = catalogConfig.has("end_time") ? catalogConfig.getLong("end_time") : System.currentTimeMillis();

		files = getFilesCreatedAfterSpecificTime(modifiedTime, toTime, path, pattern, includeSubFolders, false);
		ZDFileCatalog.ZDFileCatalogBuilder zdFileCatalog = ZDFileCatalog.builder();
		zdFileCatalog.fileProperties(files);
		return zdFileCatalog.build();
	}


	@Override
	public List<String> writeBatchFiles(String batchTransformedFilesDir, JSONObject groupCatalog, JSONObject iterationConfig, Long rawdatasetId) throws Exception
	{
		List<String> filePaths = new ArrayList<>();
		try {
			ZDFileCatalog zdFileCatalog = this.getCatalog(groupCatalog, iterationConfig);
			List<ZDFileProperty> zdFileProperties = zdFileCatalog.getFileProperties();
			long maxFileSize = groupCatalog.getLong("max_allowed_file_size");
			int i = 0;
			for(ZDFileProperty zdFileProperty : zdFileProperties)
			{
				// The limit is checked before the file is copied and is reported in whole
				// megabytes, e.g. 104857600 bytes gives 100.
				if(zdFileProperty.getSize() > (maxFileSize))
				{
					throw new ZDAgentException(ZDAgentError.EXCEEDS_MAX_ALLOWED_IMPORT_FILE_SIZE, new Object[] {maxFileSize / (1024 * 1024)});
				}
				String fileExtension = FilenameUtils.getExtension(zdFileProperty.getName());
				// Copies are named by raw dataset id and a running counter, keeping the source
				// extension, e.g. id 42 gives 42_0.csv, then 42_1.xlsx.
				String filePath = batchTransformedFilesDir + File.separator + rawdatasetId + "_" + i++ + "." + fileExtension;
				ZDBTapUtil.writeInputStreamInASingleFile(Files.newInputStream(new File(zdFileProperty.getPath()).toPath()), filePath);
				filePaths.add(filePath);
				String fileName = zdFileProperty.getName();
				String pathPrefix = zdFileProperty.getName();
				long lastUpdatedTime = zdFileProperty.getLastModifiedTime();
				String rawdsId = String.valueOf(rawdatasetId);
				this.setSourceAuditLog(rawdsId,fileName, pathPrefix, lastUpdatedTime);
			}
		} catch (Exception e) {
			// Every failure, local I/O included, goes through the FTP exception translator, so an
			// IOException here is reported as FTP_SERVER_ERROR.
			throw FTP.returnSpecificException(e);
		}
		return filePaths;
	}

	@Override
	public JSONArray getSourceLog(){
		return this.getSourceAuditlog();
	}

	@Override
	public List<ZDFileProperty> getFilesCreatedAfterSpecificTime(Long fromTime, Long toTime, String directory, String pattern, boolean canIncludeSubFolders, boolean sort) throws ZDAgentException{

		List<ZDFileProperty> ZDFiles = new ArrayList<>();
		try{
			File providedFolder = new File(directory);

			if (providedFolder.isFile() || !providedFolder.exists()) {
				throw new ZDAgentException(ZDAgentError.GIVEN_PATH_IS_INVALID);
			}
			ZDFiles = getAllFilesInAFolderForGivenPattern(fromTime, toTime, directory, pattern, canIncludeSubFolders, ZDFiles);
		}catch (NullPointerException e){
			throw new ZDAgentException(ZDAgentError.NO_FILES_FOUND_FOR_THE_GIVEN_PATH);
		}
		// The collected list is passed with the sort flag to the inherited sorting helper, and
		// this same list object is returned.
		this.getSortedZDFileProperties(ZDFiles, sort);
		return ZDFiles;
	}

	/**
	 * Appends matches to the caller's list and recurses with that same list, so every level shares
	 * one result.
	 */
	private List<ZDFileProperty> getAllFilesInAFolderForGivenPattern(long fromTime, long toTime, String directory, String pattern, boolean canIncludeSubFolders, List<ZDFileProperty> ZDFiles){

		File providedFolder = new File(directory);

		// The filter drops names starting with a dot, and drops every entry when the listed folder
		// is itself hidden. listFiles returns null for a non-directory or an I/O error, which the
		// check below turns into no results.
		File[] listOfFiles = providedFolder.listFiles((dir, name) -> (!dir.isHidden() && !name.startsWith(".")));

		if (listOfFiles != null) {

			for (int i = 0; i < listOfFiles.length; i++) {
				File file = listOfFiles[i];
				if (file.isFile()) {
					// A null or empty pattern matches nothing, and matches() needs the whole name
					// to fit, so "data.csv" passes ".*\\.csv" but not "csv".
					if (pattern != null && pattern.length() > 0
							&& Pattern.compile(pattern).matcher(file.getName()).matches()) {
						// Both bounds are exclusive: with start 1000 and end 5000, files modified
						// at 1000 or 5000 are skipped, and one at 3000 is kept.
						if (file.lastModified() > fromTime && file.lastModified() < toTime) {
							ZDFiles.add(
									ZDFileProperty.builder()
									.isFile(file.isFile())
									.lastModifiedTime(file.lastModified())
									.name(file.getName())
									.path(file.getPath())
									.absPath(file.getAbsolutePath())
									.isDirectory(file.isDirectory())
									.size((file.length()))
									.build()
								);
						}
					}
				}
				if(file.isDirectory() && canIncludeSubFolders){
					getAllFilesInAFolderForGivenPattern(fromTime, toTime, file.getAbsolutePath(), pattern, canIncludeSubFolders, ZDFiles);
				}
			}
		}
		return ZDFiles;
	}
}
