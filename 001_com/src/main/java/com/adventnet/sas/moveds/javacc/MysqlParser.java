package com.adventnet.sas.moveds.javacc;

import com.adventnet.sas.moveds.BinlogParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads one statement from the binlog of a moved schema and tells the replay what it is: DML
 * (INSERT, UPDATE, DELETE, REPLACE, TRUNCATE, LOAD), a trigger, or DDL with the tables it names
 * and, for template tables, the column list after it (CREATE TABLE, ALTER TABLE ADD, DROP, CHANGE,
 * MODIFY, RENAME COLUMN with FIRST and AFTER, RENAME TO, DROP TABLE, RENAME TABLE, CREATE INDEX).
 */
public class MysqlParser {

	private static final Set<String> NON_COLUMN = new HashSet<>(Arrays.asList("CONSTRAINT", "PRIMARY", "KEY", "INDEX", "UNIQUE",
			"FULLTEXT", "SPATIAL", "FOREIGN", "CHECK", "PERIOD"));

	private final List<String> tokens = new ArrayList<>();
	private int pos;
	private Parser parser;

	public MysqlParser(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		for (int n; (n = reader.read(buf)) > 0;) {
			sb.append(buf, 0, n);
		}
		tokenize(sb.toString());
	}

	private void tokenize(String sql) {
		int i = 0;
		int n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (sql.startsWith("/*", i)) {
				int end = sql.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
			} else if (c == '#' || sql.startsWith("-- ", i)) {
				int end = sql.indexOf('\n', i);
				i = end < 0 ? n : end + 1;
			} else if (c == '`' || c == '\'' || c == '"') {
				int j = i + 1;
				while (j < n) {
					char d = sql.charAt(j);
					if (d == '\\' && c != '`') {
						j += 2;
					} else if (d == c && j + 1 < n && sql.charAt(j + 1) == c) {
						j += 2;
					} else if (d == c) {
						break;
					} else {
						j++;
					}
				}
				tokens.add(sql.substring(i, Math.min(j + 1, n)));
				i = j + 1;
			} else if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '@') {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(sql.charAt(j)) || "_$@".indexOf(sql.charAt(j)) >= 0)) {
					j++;
				}
				tokens.add(sql.substring(i, j));
				i = j;
			} else {
				tokens.add(String.valueOf(c));
				i++;
			}
		}
	}

	public Parser parse(BinlogParser blParser) throws Exception {
		parser = new Parser();
		parser.setBinlogParser(blParser);
		String first = word();
		switch (first) {
			case "INSERT":
			case "UPDATE":
			case "DELETE":
			case "REPLACE":
			case "TRUNCATE":
			case "LOAD":
				parser.setIsDml(true);
				break;
			case "CREATE":
				create(blParser);
				break;
			case "ALTER":
				skipUntil("TABLE");
				if (pos < tokens.size()) {
					alter(blParser);
				}
				break;
			case "DROP":
				if (skipUntil("TABLE")) {
					if (accept("IF")) {
						expect("EXISTS");
						parser.setIfExists();
					}
					do {
						String table = tableName();
						parser.setTableNameList(table);
						if (parser.getTableName() == null) {
							parser.setTableName(table);
						}
					} while (accept(","));
				} else if (skipUntil("ON")) {
					parser.setTableName(tableName());
				}
				break;
			case "RENAME":
				expect("TABLE");
				do {
					String table = tableName();
					expect("TO");
					String newTable = tableName();
					parser.setTableNameList(table);
					parser.setNewTableNameList(newTable);
					if (parser.getTableName() == null) {
						parser.setTableName(table);
						parser.setNewTableName(newTable);
					}
				} while (accept(","));
				break;
			default:
				break;
		}
		return parser;
	}

	private void create(BinlogParser blParser) throws Exception {
		int start = pos;
		while (pos < tokens.size() && !peek().equals("TABLE") && !peek().equals("TRIGGER") && !peek().equals("INDEX")) {
			pos++;
		}
		String kind = word();
		if (kind.equals("TRIGGER")) {
			parser.setIsTrigger(true);
		} else if (kind.equals("INDEX")) {
			skipUntil("ON");
			parser.setTableName(tableName());
		} else if (kind.equals("TABLE")) {
			if (accept("IF")) {
				expect("NOT");
				expect("EXISTS");
				parser.setIfNotExists();
			}
			String table = tableName();
			parser.setTableName(table);
			parser.setTableNameList(table);
			if (blParser != null && blParser.isTemplateTable(table) && accept("(")) {
				parser.setColumnNames(new ArrayList<>());
				do {
					String name = tokens.get(pos);
					if (!NON_COLUMN.contains(name.toUpperCase())) {
						parser.addColumn(unquote(name));
					}
					skipItem();
				} while (accept(","));
			}
		} else {
			pos = start;
		}
	}

	private void alter(BinlogParser blParser) throws Exception {
		String table = tableName();
		parser.setTableName(table);
		parser.setTableNameList(table);
		if (blParser != null && blParser.isTemplateTable(table)) {
			parser.setColumnNames(blParser.getTemplateColumns(table));
		}
		do {
			String action = word();
			switch (action) {
				case "ADD":
					if (NON_COLUMN.contains(peek())) {
						skipItem();
						break;
					}
					accept("COLUMN");
					if (accept("(")) {
						do {
							parser.addColumn(unquote(tokens.get(pos)));
							skipItem();
						} while (accept(","));
						expect(")");
					} else {
						String column = unquote(tokens.get(pos++));
						parser.addColumn(column);
						position(column);
					}
					break;
				case "DROP":
					if (NON_COLUMN.contains(peek()) || peek().equals("CHECK")) {
						skipItem();
						break;
					}
					accept("COLUMN");
					parser.dropColumn(unquote(tokens.get(pos++)));
					skipItem();
					break;
				case "CHANGE": {
					accept("COLUMN");
					String old = unquote(tokens.get(pos++));
					String column = unquote(tokens.get(pos++));
					parser.renameColumnName(old, column);
					position(column);
					break;
				}
				case "MODIFY": {
					accept("COLUMN");
					String column = unquote(tokens.get(pos++));
					position(column);
					break;
				}
				case "RENAME":
					if (accept("COLUMN")) {
						String old = unquote(tokens.get(pos++));
						expect("TO");
						parser.renameColumnName(old, unquote(tokens.get(pos++)));
					} else if (accept("INDEX") || accept("KEY")) {
						skipItem();
					} else {
						if (!accept("TO")) {
							accept("AS");
						}
						String newTable = tableName();
						parser.setNewTableName(newTable);
						parser.setNewTableNameList(newTable);
					}
					break;
				default:
					skipItem();
					break;
			}
		} while (accept(","));
	}

	/** Reads the rest of a column definition and applies its FIRST or AFTER. */
	private void position(String column) {
		int depth = 0;
		while (pos < tokens.size()) {
			String t = tokens.get(pos);
			if (depth == 0 && (t.equals(",") || t.equals(";") || t.equals(")"))) {
				return;
			}
			if (depth == 0 && t.equalsIgnoreCase("FIRST")) {
				parser.setFirstColumn(column);
			} else if (depth == 0 && t.equalsIgnoreCase("AFTER") && pos + 1 < tokens.size()) {
				parser.addColumnAfter(column, unquote(tokens.get(++pos)));
			}
			depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
			pos++;
		}
	}

	/** Skips to the next comma, semicolon or closing parenthesis at this level. */
	private void skipItem() {
		int depth = 0;
		while (pos < tokens.size()) {
			String t = tokens.get(pos);
			if (depth == 0 && (t.equals(",") || t.equals(";") || t.equals(")"))) {
				return;
			}
			depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
			pos++;
		}
	}

	private String tableName() {
		String name = unquote(tokens.get(pos++));
		if (accept(".")) {
			parser.setDbName(name);
			name = unquote(tokens.get(pos++));
		}
		return name;
	}

	private boolean skipUntil(String keyword) {
		while (pos < tokens.size()) {
			if (word().equals(keyword)) {
				return true;
			}
		}
		return false;
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos).toUpperCase() : "";
	}

	private String word() {
		return pos < tokens.size() ? tokens.get(pos++).toUpperCase() : "";
	}

	private boolean accept(String token) {
		if (peek().equals(token)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String token) throws Exception {
		if (!accept(token)) {
			throw new Exception("Expected " + token + " at token " + pos + " of " + tokens);
		}
	}

	private static String unquote(String name) {
		return name.startsWith("`") && name.endsWith("`") && name.length() > 1 ? name.substring(1, name.length() - 1).replace("``", "`") : name;
	}
}
