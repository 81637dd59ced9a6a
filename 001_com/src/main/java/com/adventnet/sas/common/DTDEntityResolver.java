package com.adventnet.sas.common;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.File;

/**
 * Resolves the DTD an XML file names to one local DTD file, so parsing validates offline.
 */
public class DTDEntityResolver implements EntityResolver {

	private final File dtdFile;

	public DTDEntityResolver(String dtdFile) {
		this.dtdFile = new File(dtdFile);
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		if (systemId != null && systemId.endsWith(".dtd")) {
			return new InputSource(dtdFile.toURI().toString());
		}
		return null;
	}
}
