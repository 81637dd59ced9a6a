package com.adventnet.sas.ds;

import com.zoho.conf.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL text by query key, from queries.properties beside this class.
 * In a query, {n} renders argument n as an SQL literal (strings quoted and escaped, numbers and
 * booleans as they are, null as NULL); {n:sql} pastes argument n verbatim, for the arguments that
 * callers build as SQL fragments (criteria, IN lists, table names). A key may have a KEY.postgres
 * form, used when the grid database is PostgreSQL.
 */
public class QueryProvider {

	private static final Logger LOGGER = Logger.getLogger(QueryProvider.class.getName());
	private static final Pattern ARG = Pattern.compile("\\{(\\d+)(:sql)?\\}");
	private static final Properties QUERIES = new Properties();

	static {
		try (InputStream in = QueryProvider.class.getResourceAsStream("queries.properties")) {
			QUERIES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE, "cannot read queries.properties", e);
		}
	}

	public static String get(String key, Object... args) {
		String query = isPostgres() ? QUERIES.getProperty(key + ".postgres", QUERIES.getProperty(key)) : QUERIES.getProperty(key);
		if (query == null) {
			throw new IllegalArgumentException("no query for key " + key);
		}
		Matcher m = ARG.matcher(query);
		StringBuilder sql = new StringBuilder();
		while (m.find()) {
			int i = Integer.parseInt(m.group(1));
			if (args == null || i >= args.length) {
				throw new IllegalArgumentException("query " + key + " needs argument " + i);
			}
			String text = m.group(2) != null ? String.valueOf(args[i]) : literal(args[i]);
			m.appendReplacement(sql, Matcher.quoteReplacement(text));
		}
		m.appendTail(sql);
		return sql.toString();
	}

	static String literal(Object value) {
		if (value == null) {
			return "NULL";
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		if (value instanceof Date) {
			value = new java.sql.Timestamp(((Date) value).getTime()).toString();
		}
		String text = value.toString().replace("'", "''");
		if (text.indexOf('\\') < 0) {
			return "'" + text + "'";
		}
		return (isPostgres() ? "E'" : "'") + text.replace("\\", "\\\\") + "'";
	}

	/** Postgres reads a backslash in '...' as itself, MySQL as an escape: the grid DB (db.url) decides. */
	private static boolean isPostgres() {
		String url = Configuration.getString("db.url");
		return url != null && url.startsWith("jdbc:postgresql:");
	}
}
