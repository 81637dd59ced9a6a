/*
 * Turns a Mongo document into an ordered JSON object for export, keeping key order and mapping
 * each value by its runtime class's simple name: text, ids and booleans become strings, dates use
 * the shared pattern, whole numbers become longs, nested documents and lists recurse, and other
 * values become truncated strings. Objects and arrays are handled by two mutually recursive
 * walkers that apply the same rules. Input that is not a Document yields null.
 */
package com.zoho.analytics.db.nonjdbc.converter;

import com.zoho.analytics.db.nonjdbc.ZNoSqlConstants;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;

public class ZNoSqlJsonConverter implements ZNoSqlConstants {

	public static JSONOrderedObject convert(Map data) {
		if (data instanceof Document) {
			return iterateDocumentJsonObject(data);
		}
		return null;
	}

	private static JSONOrderedObject iterateDocumentJsonObject(Object data) {
		final JSONOrderedObject jsonObject = new JSONOrderedObject();
		// Wrapping the input in a Document gives an ordered forEach over key/value pairs, and lets
		// nested values that arrive typed only as Object be walked the same way.
		final Document document = new Document((Map<String, ?>) data);
		document.forEach((keyName, value) -> {
			// Null values become empty strings so every key still appears in the output.
			if (value == null) {
				jsonObject.put(keyName, "");
				return;
			}
			// Branches match on the simple class name only; a value whose class name is not listed
			// here, such as a set, falls through to the string branch.
			String className = value.getClass().getSimpleName();
			if (className.equals(String.class.getSimpleName()) || className.equals(ObjectId.class.getSimpleName()) || className.equals(Boolean.class.getSimpleName())) {
				jsonObject.put(keyName, String.valueOf(value));
			}
			else if (className.equals(Date.class.getSimpleName())) {
				// Output is day/month/year with 24-hour time, rendered in the JVM's default time
				// zone.
				SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
				jsonObject.put(keyName, formatter.format(value));
			}
			else if (className.equals(Integer.class.getSimpleName()) || className.equals(Long.class.getSimpleName())) {
				// Integers widen to longs through a string round-trip, so 42 and 42L both end up
				// as the long 42.
				jsonObject.put(keyName, Long.valueOf(String.valueOf(value)));
			}
			else if (className.equals(Double.class.getSimpleName())) {
				// doubles without a fractional part are written as longs
				String integerPattern = "[0-9]*.0";
				// The dot in the pattern matches any character; 3.0 renders as "3.0" and matches,
				// giving 3, while 2.5, -2.0 and 1.0E10 do not match and stay doubles.
				boolean intFlag = Pattern.matches(integerPattern, String.valueOf(value));
				if (intFlag) {
					jsonObject.put(keyName, Double.valueOf(String.valueOf(value)).longValue());
				}
				else {
					jsonObject.put(keyName, Double.valueOf(String.valueOf(value)));
				}
			}
			else if (className.equals(Decimal128.class.getSimpleName())) {
				// Decimal128 values are stored as the object itself rather than as text.
				jsonObject.put(keyName, value);
			}
			else if (className.equals(ArrayList.class.getSimpleName())) {
				// Lists recurse through the array walker, so nesting of any depth is converted.
				jsonObject.put(keyName, iterateDocumentJsonArray((ArrayList) value));
			}
			else if (className.equals(Document.class.getSimpleName())) {
				jsonObject.put(keyName, iterateDocumentJsonObject(value));
			}
			else {
				String stringValue = String.valueOf(value);
				// Unlisted types are stringified and cut to at most 1000 characters; a
				// 1500-character value keeps only its first 1000.
				jsonObject.put(keyName, stringValue.substring(0, Math.min(stringValue.length(), 1000)));
			}
		});
		return jsonObject;
	}

	/**
	 * Array counterpart of the object walker with the same branches, so list elements convert
	 * exactly as field values do, and null elements become empty strings to keep positions.
	 */
	private static JSONArray iterateDocumentJsonArray(ArrayList jsonArray) {
		JSONArray data = new JSONArray();
		jsonArray.forEach((value) -> {
			if (value == null) {
				data.add("");
				return;
			}
			String className = value.getClass().getSimpleName();
			if (className.equals(String.class.getSimpleName()) || className.equals(ObjectId.class.getSimpleName()) || className.equals(Boolean.class.getSimpleName())) {
				data.add(String.valueOf(value));
			}
			else if (className.equals(Date.class.getSimpleName())) {
				SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
				data.add(formatter.format(value));
			}
			else if (className.equals(Integer.class.getSimpleName()) || className.equals(Long.class.getSimpleName())) {
				data.add(Long.valueOf(String.valueOf(value)));
			}
			else if (className.equals(Decimal128.class.getSimpleName())) {
				data.add(value);
			}
			else if (className.equals(Double.class.getSimpleName())) {
				// doubles without a fractional part are written as longs
				String integerPattern = "[0-9]*.0";
				boolean intFlag = Pattern.matches(integerPattern, String.valueOf(value));
				if (intFlag) {
					data.add(Double.valueOf(String.valueOf(value)).longValue());
				}
				else {
					data.add(Double.valueOf(String.valueOf(value)));
				}
			}
			else if (className.equals(ArrayList.class.getSimpleName())) {
				data.add(iterateDocumentJsonArray((ArrayList) value));
			}
			else if (className.equals(Document.class.getSimpleName())) {
				data.add(iterateDocumentJsonObject(value));
			}
			else {
				String stringValue = String.valueOf(value);
				data.add(stringValue.substring(0, Math.min(stringValue.length(), 1000)));
			}
		});
		return data;
	}
}
