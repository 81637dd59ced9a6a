/*
 * A SAX handler that reads the feature-tracker XML once, checks each feature element and registers
 * it in a TrackerConfMap that getTrackerConf later queries by path. A feature element becomes the
 * current TrackerConf. Each track element after it adds a key and source to that conf, so track
 * elements depend on document order. Any duplicate, overlong or badly named feature stops the
 * whole parse with a RuntimeException.
 */
package com.zoho.instrument.ma;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class Parser extends DefaultHandler
{
	private TrackerConf currentTracker;

	private TrackerConfMap confMap = new TrackerConfMap();

	/**
	 * Allows only letters from any script plus space, dot, apostrophe, hyphen, underscore, colon
	 * and ampersand, with no digits. The anchors make find match the whole name.
	 */
	private static String regx = "^[\\p{L} .'\\-_:&]+$";

	private static int featureNameMaxLength = 255;
	private static int featurePathMaxLength = 255;

	private static Pattern pattern = Pattern.compile(regx,Pattern.CASE_INSENSITIVE);
	/**
	 * Names and paths seen so far in this file. They are kept in separate sets, so each must be
	 * unique on its own.
	 */
	private Set<String> featureNames = new HashSet<>();
	private Set<String> featurePaths = new HashSet<>();

	public void initialise(String file) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Turning off external entities stops the parser from pulling in content that the XML
		// references from outside the file.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();
		parser.parse(file,this);
	}

	@Override
	public void startElement(String uri, String localName,String qName,Attributes att)
	{
		if( qName.equals("feature"))
		{
			String path = att.getValue("path");
			String name = att.getValue("name");
			if( featureNames.contains(name) )
			{
				throw new RuntimeException("duplicate name configured in mi-feature-tracker.xml name:"+name);
			}

			if( featurePaths.contains(path) )
			{
				throw new RuntimeException("duplicate path configured in mi-feature-tracker.xml path:"+path);
			}

			if (name.length() > featureNameMaxLength) {
				throw new RuntimeException("MICS Supports upto 255 charcters in feature name, Please changes the feature name : "+name+" with in 255 characters");
			}

			if (path.length() > featurePathMaxLength) {
				throw new RuntimeException("MICS Supports upto 255 charcters in feature URL, Please changes the feature URL : "+path+" with in 255 characters");
			}

			Matcher matcher = pattern.matcher(name);

			if( ! matcher.find() )
			{
				throw new RuntimeException("Feature name has a special character, So we cannot track this feature :"+name);
			}


			// A name and path are recorded only after every check has passed.
			featureNames.add(name);
			featurePaths.add(path);
			currentTracker = new TrackerConf(name,path);
			// paths containing a $Track$ marker collect no tracker params
			String[] paths = path.split("\\$Track\\$");
			// String.split drops trailing empty parts. So "/a$Track$" gives one part and keeps its
			// params, while "/a$Track$b" or "$Track$a" give two parts and turn them off.
			if( paths.length > 1 )
			{
				currentTracker.disableTrackerParams();
			}
			confMap.addTrackerConf(currentTracker);
		}
		else if( qName.equals("track"))
		{
			String key = att.getValue("key" );
			String sourceStr = att.getValue("source");
			// Any source value other than exactly "header" is treated as a request parameter.
			TrackerConf.Source source = sourceStr.equals("header") ? TrackerConf.Source.header : TrackerConf.Source.parameter ;
			currentTracker.addTrackerParam(key,source);
		}
	}

	public TrackerConf getTrackerConf(String path) throws Exception
	{
		return confMap.getTrackerConf(path);
	}
}
