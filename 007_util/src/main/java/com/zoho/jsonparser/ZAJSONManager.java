package com.zoho.jsonparser;

import com.zoho.jsonparser.json.components.ZAJSONNormalizer;

import java.io.InputStream;

public class ZAJSONManager
{
	/**
	 * @param jsonName name of the parent table; child tables are named jsonName.field
	 */
	public static ZAJSONNormalizer getJSONNormalizer(InputStream inputStream, String jsonName)
	{
		return new ZAJSONNormalizer(inputStream, jsonName);
	}
}
