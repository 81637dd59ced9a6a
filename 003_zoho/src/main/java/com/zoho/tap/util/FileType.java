/*
 * Maps each supported data file format to its extension, the parser that reads it and the content
 * type the server labels it with, and looks formats up by extension or by response content type.
 * Each constant holds a single parser instance that every caller shares.
 */
package com.zoho.tap.util;

import com.zoho.exception.TapError;
import com.zoho.exception.TapException;
import com.zoho.tap.util.parser.CSVParser;
import com.zoho.tap.util.parser.DataFileParser;
import com.zoho.tap.util.parser.ParquetParser;
import com.zoho.tap.util.parser.ZIPParser;

public enum FileType {
	
	CSV(".csv", new CSVParser(), "text/csv;charset=UTF-8"),
	PARQUET(".parquet", new ParquetParser(), "application/parquet"),
	ZIP(".zip", new ZIPParser(), "application/x-zip-compressed");
	
	String extension;
	DataFileParser parser;
	String reponseContentType;

	FileType(String extension, DataFileParser parser, String reponseContentType) {
		this.extension = extension;
		this.parser = parser;
		this.reponseContentType = reponseContentType;
	}
	
	public String getExtension() {
		return this.extension;
	}
	
	/**
	 * Matching is exact and case-sensitive after the dot is added: "csv" and ".csv" both give CSV,
	 * while ".CSV" or an unknown extension gives null. A null argument throws
	 * NullPointerException.
	 */
	public static FileType getFileTypeForExtension(String extension) {
		//Just in case if the extension doesn't contain dot(.) for compatibility
		if (!extension.startsWith(".")) {
			extension = "." + extension;
		}
		for(FileType exportFileType : values()) {
			if(extension.equals(exportFileType.getExtension())) {
				return exportFileType;
			}
		}
		return null;
	}
	
	/**
	 * Unlike the extension lookup, a miss throws UNSUPPORTED_CONTENT_TYPE instead of returning
	 * null. The match is exact, so "text/csv" without the charset suffix is rejected.
	 */
	public static FileType getFileTypeForResponseContentType(String reponseContentType) throws TapException {
		for(FileType exportFileType : values()) {
			if(reponseContentType.equals(exportFileType.getReponseContentType())) {
				return exportFileType;
			}
		}
		throw new TapException(TapError.UNSUPPORTED_CONTENT_TYPE);
	}
	
	public DataFileParser getFileParser() throws Exception {
		return this.parser;
	}

	public String getReponseContentType() {
		return this.reponseContentType;
	}
}
