/*
 * Holds the localized text tables. initialize reads the supported and default locale names from
 * GeneralUtil properties and loads one microcopy_<locale>.properties per supported locale from
 * conf/localized. It then copies the default locale's values into the other tables wherever a key
 * is absent and makes the outer map read-only. g and f read only the default locale's table, so
 * initialize must run before either one; otherwise currentLocaleMicrocopy is null and the lookup
 * throws NullPointerException.
 */
package com.zoho.databridge.desktop.i18n;

import com.zoho.agent.logger.ZDBLoggerUtil;
import com.zoho.databridge.desktop.controls.GeneralUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class I18NAPI {

	public static final String MODULE = "I18NAPI";
	
	private static final String LOCALISEDPATH = System.getProperty("user.dir") + File.separator + "conf"
			+ File.separator + "localized" + File.separator;

	private static Map<String, Map<String, String>> allMsgs = null;

	private static Locale currentLocale;
	private static Map<String, String> currentLocaleMicrocopy = null;

	public synchronized static boolean initialize() throws Exception {
		String supportedLocales = GeneralUtil.getSysProp("zdbge.i18n.supported.locales");
		ZDBLoggerUtil.logErrorMessage(MODULE,"Supported languages: "+ supportedLocales);
		// A missing property throws NullPointerException here; entries are not trimmed, so "en,
		// fr" makes the second name " fr".
		String[] supportedLocaleList = supportedLocales.split(",");
		String defaultLocaleTxt = GeneralUtil.getSysProp("zdbge.i18n.default.locale");
		ZDBLoggerUtil.logErrorMessage(MODULE,"Default locale: "+ defaultLocaleTxt);
		allMsgs = new HashMap<String, Map<String, String>>();
		currentLocale = getLocaleFromKey(defaultLocaleTxt);

		loadLocales(supportedLocaleList);
		updateMissingKeys(defaultLocaleTxt, supportedLocaleList);
		// Only the outer map becomes read-only; each per-locale HashMap can still be changed.
		allMsgs = Collections.<String, Map<String, String>>unmodifiableMap(allMsgs);	//NOSONAR
		currentLocaleMicrocopy =  allMsgs.get(defaultLocaleTxt);
		return true;
	}

	private static Locale getLocaleFromKey(String defaultLocaleTxt) {
		String lang=null;
		String country="";
		String variant="";
		
		// For example, "en_US" gives language en, country US and an empty variant; parts after the
		// third are ignored.
		String[] args = defaultLocaleTxt.split("_");
		lang = args[0];
		if(args.length > 1	) {
			country = args[1];
		}
		if(args.length > 2	) {
			variant = args[2];			
		}
		return new Locale(lang, country, variant);
	}

	/**
	 * @return the currentLocale
	 */
	public static Locale getCurrentLocale() {
		if(currentLocale==null) {
			throw new RuntimeException(" Not yet initialized");
		}
		return currentLocale;
	}


	private static void loadLocales(String[] supportedLocales) throws Exception {
		for (int i = 0; i < supportedLocales.length; i++) {
			String curLang = supportedLocales[i].intern();
			// The interned name is written back into the caller's array, which updateMissingKeys
			// then iterates.
			supportedLocales[i] = curLang;
			Map<String, String> msgs = loadProps(curLang);
			allMsgs.put(curLang, msgs);
		}
	}

	private static Map<String, String> loadProps(String suffix) {
		String fileName = LOCALISEDPATH + "microcopy_" + suffix + ".properties";
		Properties props = new Properties();
		InputStream inp = null;
		
		try {
			inp = new BufferedInputStream(new FileInputStream(fileName));
			props.load(inp);
		} catch (Exception e) {
			// A missing or unreadable file is logged and produces an empty map, so that locale
			// later takes all its text from the default locale.
			ZDBLoggerUtil.logErrorMessage(MODULE,"No worries", e); // NOSONAR
		} finally {
			if (inp != null) {
				try {
					inp.close();
				} catch (Exception e) {
					ZDBLoggerUtil.logErrorMessage(MODULE,"No worries", e); //NOSONAR
				}
			}
		}
		
		HashMap<String, String> msgs = new HashMap<>(props.size());
		for (Map.Entry e : props.entrySet()) {
			msgs.put(((String) e.getKey()).intern(), (String) e.getValue());
		}
		return msgs;
	}

	/**
	 * Add missing keys from default locales to other locales.
	 */
	private static void updateMissingKeys(String defaultLocaleTxt, String[] supportedLocaleList) {
		// Fails initialization when the default locale is not one of the supported ones, because
		// there would be no table to fill gaps from.
		Map<String, String> defaultMsgs = allMsgs.get(defaultLocaleTxt);
		if (defaultMsgs == null) {
			throw new RuntimeException("The default locale not present in the supported locales");
		}

		for (String eachLocale : supportedLocaleList) {
			if (!eachLocale.equals(defaultLocaleTxt)) {
				Map<String, String> msgs = allMsgs.get(eachLocale);
				updateMissingKeys(msgs, defaultMsgs);
			}
		}
	}

	private static void updateMissingKeys(Map<String, String> msgs, Map<String, String> defaultMsgs) {
		for (Map.Entry<String, String> e : defaultMsgs.entrySet()) {
			// Only absent keys are copied, so a translated value is kept even when it is empty.
			if (!msgs.containsKey(e.getKey())) {
				msgs.put(e.getKey(), e.getValue());
			}
		}
	}

	public static String g(String key) {
		String val = currentLocaleMicrocopy.get(key);
		if (val == null) {
			ZDBLoggerUtil.logErrorMessage(MODULE,"Unknown key " + key);
			// An unknown key is returned as its own text, so the UI shows the key rather than
			// failing.
			val = key;
		}
		return val;
	}

	public static String f(String key, Object... args) {
		String val = g(key);

		if (args == null || args.length == 0) {
			return val;
		}

		// For example, the pattern "{0} files" with the argument 3 gives "3 files"; a single quote
		// in a pattern starts a quoted section, as in MessageFormat's usual rules.
		MessageFormat fmt = new MessageFormat(val,currentLocale);
		try {
			return fmt.format(args);
		} catch (Exception e) {
			ZDBLoggerUtil.logErrorMessage(MODULE,"Error while constructing microcopy for key: " + key +"\\n"+e.getMessage());
			// Formatting errors fall back to the unformatted text so the caller still gets a
			// string.
			return val;
		}
	}
}
