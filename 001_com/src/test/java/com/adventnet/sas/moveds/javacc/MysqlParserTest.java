/*
 * Feeds single SQL statements to MysqlParser and checks what the returned Parser reports: table
 * and schema names, IF EXISTS and IF NOT EXISTS flags, DML and trigger flags, old and new rename
 * lists, and column lists. The parser is given TEMPLATES, whose overrides decide which table is a
 * template and which columns it had before the statement. A template table's column list is
 * rebuilt from the DDL, while a non-template table such as Orders yields null.
 */
package com.adventnet.sas.moveds.javacc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sas.moveds.BinlogParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The DDL reading the binlog replay of a dataspace move rests on: which tables a statement names, and the column list of template tables. */
class MysqlParserTest {

	/** A binlog reader for which T_1 is a template table holding columns A, B, C. */
	private static final BinlogParser TEMPLATES = new BinlogParser(new JSONObject("{destSchema:d,destClusterIP:h,srcNodeIP:h,srcSchema:s,"
			+ "srcRootPassword:'',destRootPassword:'',refZacId:1,JOBID:1,fromCustomerId:1}"), Arrays.asList("a"), Arrays.asList(1L)) {
		@Override
		public boolean isTemplateTable(String tableName) {
			// Only the exact name T_1 counts as a template.
			return tableName.equals("T_1");
		}

		@Override
		public List<String> getTemplateColumns(String tableName) {
			// A fresh mutable list per call, so every statement starts from A, B, C whatever the
			// parser does with the list it receives.
			return new ArrayList<>(Arrays.asList("`A`", "`B`", "`C`"));
		}
	};

	private static Parser parse(String sql) throws Exception {
		// Each statement gets a trailing semicolon and is parsed with the template rules of
		// TEMPLATES.
		return new MysqlParser(new StringReader(sql + ";")).parse(TEMPLATES);
	}

	@Test
	void tablesAndSchemaOfDdl() throws Exception {
		// The default 'x, y' holds a comma that must not split the clause. The schema prefix goes
		// to getDbName, and the names come back without backquotes.
		Parser p = parse("ALTER TABLE `src_db`.`Orders` ADD COLUMN `NOTE` varchar(20) DEFAULT 'x, y' AFTER `ID`");
		assertEquals("Orders", p.getTableName());
		assertEquals("src_db", p.getDbName());
		assertFalse(p.getIsDml());
		// Orders is not a template table, so no column list is built.
		assertNull(p.getColumnNames());

		// The leading comment is skipped, and the backquoted keyword `date` is read as a column.
		p = parse("/* by app */ create table if not exists Orders (ID bigint not null, `date` date, primary key (ID)) engine=InnoDB");
		assertEquals("Orders", p.getTableName());
		assertTrue(p.ifNotExists());

		// Both tables are listed in statement order, and the s. schema prefix is dropped from the
		// second.
		p = parse("DROP TABLE IF EXISTS a, s.b");
		assertEquals(Arrays.asList("a", "b"), p.getTableNameList());
		assertTrue(p.ifExists());

		// For an index, the table named after ON is reported.
		p = parse("create unique index IDX1 on Orders (ID)");
		assertEquals("Orders", p.getTableName());
	}

	@Test
	void renamesNameOldAndNewTables() throws Exception {
		// Old and new names go to two lists kept in pair order.
		Parser p = parse("RENAME TABLE a TO b, c TO d");
		assertTrue(p.isRenameTable());
		assertEquals(Arrays.asList("a", "c"), p.getTableNameList());
		assertEquals(Arrays.asList("b", "d"), p.getNewTableNameList());

		p = parse("alter table a rename to b");
		assertTrue(p.isRenameTable());
		assertEquals(Arrays.asList("a"), p.getTableNameList());
		assertEquals(Arrays.asList("b"), p.getNewTableNameList());
	}

	@Test
	void dmlTriggersAndOtherStatements() throws Exception {
		assertTrue(parse("insert into Orders values (1)").getIsDml());
		// TRUNCATE is reported as DML here, as INSERT is.
		assertTrue(parse("TRUNCATE TABLE Orders").getIsDml());
		assertTrue(parse("CREATE DEFINER=`root`@`localhost` TRIGGER tr BEFORE INSERT ON Orders FOR EACH ROW SET NEW.ID = 1").getIsTrigger());
		// A statement naming no table gives a null table name.
		Parser p = parse("create view v as select 1");
		assertFalse(p.getIsDml());
		assertNull(p.getTableName());
	}

	@Test
	void templateColumnsFollowTheDdl() throws Exception {
		// Traced from A, B, C: X goes after a, which matches A without regard to case, giving A,
		// X, B, C. Y has no position, so it goes to the end. ADD INDEX adds no column, so the
		// result is A, X, B, C, Y, with new names uppercased and backquoted.
		assertEquals(Arrays.asList("`A`", "`X`", "`B`", "`C`", "`Y`"),
				parse("ALTER TABLE T_1 ADD COLUMN X int AFTER a, ADD Y int, ADD INDEX i (B)").getColumnNames());
		// Traced from A, B, C: drop B gives A, C; modify C first gives C, A; change C to D after A
		// gives A, D.
		assertEquals(Arrays.asList("`A`", "`D`"),
				parse("alter table T_1 drop column B, modify C bigint first, change `C` `D` int after A").getColumnNames());
		// A renamed column keeps its place and takes the new name in upper case.
		assertEquals(Arrays.asList("`A`", "`BB`", "`C`"), parse("ALTER TABLE T_1 RENAME COLUMN b TO bb").getColumnNames());
		// Columns come in order, uppercased and quoted, while the PRIMARY KEY and KEY entries are
		// skipped even though `key` is also a column. The '(' inside the quoted default does not
		// open a group.
		assertEquals(Arrays.asList("`ID`", "`KEY`", "`NAME`"),
				parse("CREATE TABLE T_1 (ID bigint, `key` varchar(10) default '(', NAME decimal(10,2), PRIMARY KEY (ID), KEY k (NAME))").getColumnNames());
		assertNull(parse("ALTER TABLE Orders ADD X int").getColumnNames());
	}
}
