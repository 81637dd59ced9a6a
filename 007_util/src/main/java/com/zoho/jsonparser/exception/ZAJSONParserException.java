package com.zoho.jsonparser.exception;

/**
 * Thrown for any failure while reading or normalizing a JSON input.
 */
public class ZAJSONParserException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ZAJSONParserException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
