/*
 * Stand-in for the app framework's MigrationSqlExecutor (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Runs the SQL statements of an upgrade file (";" at the end of a line ends a statement; lines
 * starting with "--" or "#" are comments). A start point N (counted from 1; 0 also means the first)
 * skips the statements before the Nth.
 */
public class MigrationSqlExecutor {

	private static final Logger LOGGER = Logger.getLogger(MigrationSqlExecutor.class.getName());

	public static void installDDLs(String fileName) throws Exception {
		installDDLs(fileName, 0);
	}

	public static void installDDLs(String fileName, Integer startPoint) throws Exception {
		installDDLs(new StringBuilder(new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8)), startPoint == null ? 0 : startPoint);
	}

	public static void installDDLs(StringBuilder sql, int startPoint) throws Exception {
		List<String> statements = split(sql);
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
			for (int i = Math.max(startPoint - 1, 0); i < statements.size(); i++) {
				LOGGER.fine(statements.get(i));
				st.execute(statements.get(i));
			}
		}
	}

	/** Runs the statements from the last to the first (a revert file lists them in install order). */
	public static void revertDDLs(StringBuilder sql, int startPoint) throws SQLException {
		List<String> statements = split(sql);
		try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
			for (int i = Math.min(startPoint, statements.size() - 1); i >= 0; i--) {
				st.execute(statements.get(i));
			}
		}
	}

	static List<String> split(CharSequence text) {
		List<String> list = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		for (String line : text.toString().split("\n")) {
			String t = line.trim();
			if (t.isEmpty() || t.startsWith("--") || t.startsWith("#")) {
				continue;
			}
			cur.append(line).append('\n');
			if (t.endsWith(";")) {
				String s = cur.toString().trim();
				list.add(s.substring(0, s.length() - 1));
				cur.setLength(0);
			}
		}
		if (cur.toString().trim().length() > 0) {
			list.add(cur.toString().trim());
		}
		return list;
	}

	static String read(String file) throws IOException {
		return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
	}
}
