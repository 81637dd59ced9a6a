/*
 * Stand-in for the app framework's MetaDataErrorHandler (com.adventnet.db.persistence.metadata), which can't be had.
 */
package com.adventnet.db.persistence.metadata;

import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** Logs warnings and fails on errors while a data dictionary is parsed. */
public class MetaDataErrorHandler implements ErrorHandler {

	private static final Logger LOGGER = Logger.getLogger(MetaDataErrorHandler.class.getName());

	@Override
	public void warning(SAXParseException e) {
		LOGGER.warning(e.getMessage());
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		throw e;
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		throw e;
	}
}
