/*
 * A LinkedHashMap that json-simple can print as a JSON object: toJSONString, writeJSONString and
 * toString all pass the map to JSONObject's static writers, so the keys come out in insertion
 * order rather than hash order.
 */
package com.zoho.jsonparser.json.adapter;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.json.simple.JSONStreamAware;

/**
 * A json-simple style JSON object that keeps its keys in insertion order.
 */
@SuppressWarnings("rawtypes")
public class JSONOrderedObject extends LinkedHashMap implements JSONAware, JSONStreamAware
{
	private static final long serialVersionUID = 1L;

	@Override
	public String toJSONString()
	{
		return JSONObject.toJSONString(this);
	}

	@Override
	public void writeJSONString(Writer out) throws IOException
	{
		JSONObject.writeJSONString(this, out);
	}

	@Override
	public String toString()
	{
		return toJSONString();
	}
}
