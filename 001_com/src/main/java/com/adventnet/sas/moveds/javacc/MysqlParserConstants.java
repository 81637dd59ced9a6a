/*
 * Assigns an int kind to each token the MySQL statement lexer can produce, and pairs each kind
 * with a printable image in tokenImage at that same index. The named constants cover end of input,
 * comments, brackets, the semicolon, DDL and DML keywords, column type names, quote characters,
 * quoted literals, numbers and bare strings. Kinds without a name, such as whitespace, comma,
 * equals and the punctuation after STRING, exist only as positions in tokenImage. Code that
 * reports or matches tokens relies on each constant and its tokenImage slot staying in step.
 */
package com.adventnet.sas.moveds.javacc;

public interface MysqlParserConstants {

  /**
   * Kind 0 marks end of input. Its image is "<EOF>", in angle brackets like every entry that is a
   * pattern rather than one fixed spelling.
   */
  int EOF = 0;
  int COMMENT = 1;
  /**
   * Kinds 2 to 4 are the space, tab and newline images and have no named constant, so OPEN_BRAC
   * starts at 5.
   */
  int OPEN_BRAC = 5;
  int CLOSE_BRAC = 6;
  /**
   * Kinds 7 and 8, the comma and the equals sign, also have no constant, which is why SEMICOLON is
   * 9 and not 7.
   */
  int SEMICOLON = 9;
  int CREATE = 10;
  int ALTER = 11;
  int DROP = 12;
  int MODIFY = 13;
  int CHANGE = 14;
  int TABLE = 15;
  int ADD = 16;
  int COLUMN = 17;
  int AFTER = 18;
  int FIRST = 19;
  int IF = 20;
  int NOT = 21;
  int EXISTS = 22;
  int LIKE = 23;
  int CONSTRAINT = 24;
  int PRIMARY = 25;
  int KEY = 26;
  int INDEX = 27;
  int UNIQUE = 28;
  int FULLTEXT = 29;
  int SPATIAL = 30;
  int FOREIGN = 31;
  int CHECK = 32;
  int NULL = 33;
  int DEFAULT_M = 34;
  int AUTO_INCREMENT = 35;
  int COMMENT_M = 36;
  int COLUMN_FORMAT = 37;
  int FIXED = 38;
  int DYNAMIC = 39;
  int CHARACTER = 40;
  int SET = 41;
  int ASC = 42;
  int DESC = 43;
  int BTREE = 44;
  int HASH = 45;
  int USING = 46;
  int CHARSET = 47;
  int REFERENCES = 48;
  int ON = 49;
  int DELETE = 50;
  int UPDATE = 51;
  int CASCADE = 52;
  int NO = 53;
  int ACTION = 54;
  int ENGINE = 55;
  int COMPRESSED = 56;
  int REDUNDANT = 57;
  int COMPACT = 58;
  int ROW_FORMAT = 59;
  int RENAME = 60;
  int TO = 61;
  int AS = 62;
  int CURRENT_TIMESTAMP = 63;
  int COLLATE = 64;
  int TRUE = 65;
  int FALSE = 66;
  int STATS_SAMPLE_PAGES = 67;
  int ALGORITHM = 68;
  int INSTANT = 69;
  int INPLACE = 70;
  int COPY = 71;
  int CONVERT = 72;
  int DEFINER = 73;
  int TRIGGER = 74;
  int INSERT = 75;
  int IGNORE = 76;
  int INTO = 77;
  int FROM = 78;
  int LOW_PRIORITY = 79;
  int HIGH_PRIORITY = 80;
  int DELAYED = 81;
  int TRUNCATE = 82;
  int UNSIGNED = 83;
  int ZEROFILL = 84;
  /**
   * TINYINT, SMALLINT, MEDIUMINT, INT, BIGINT and DOUBLE have bracketed images such as "<TINYINT>"
   * because their kind matches a pattern. BIT, INTEGER, REAL and the other type names keep a
   * quoted literal image.
   */
  int BIT = 85;
  int TINYINT = 86;
  int SMALLINT = 87;
  int MEDIUMINT = 88;
  int INT = 89;
  int INTEGER = 90;
  int BIGINT = 91;
  int REAL = 92;
  int DOUBLE = 93;
  int FLOAT = 94;
  int DECIMAL = 95;
  int NUMERIC = 96;
  int DATE = 97;
  int TIME = 98;
  int TIMESTAMP = 99;
  int DATETIME = 100;
  int YEAR = 101;
  int CHAR = 102;
  int VARCHAR = 103;
  int BINARY = 104;
  int VARBINARY = 105;
  int TINYBLOB = 106;
  int BLOB = 107;
  int MEDIUMBLOB = 108;
  int LONGBLOB = 109;
  int TINYTEXT = 110;
  int TEXT = 111;
  int MEDIUMTEXT = 112;
  int LONGTEXT = 113;
  int BOOLEAN = 114;
  /**
   * QUOTE, DOUBLE_QUOTE and BACK_QUOTE are the single quote characters. The three _LITRAL kinds
   * after them are whole quoted values with pattern images.
   */
  int QUOTE = 115;
  int DOUBLE_QUOTE = 116;
  int BACK_QUOTE = 117;
  int QUOTED_LITRAL = 118;
  int DOUBLE_QUOTED_LITRAL = 119;
  int BACK_QUOTED_LITRAL = 120;
  int NUMBER = 121;
  int STRING = 122;

  /**
   * DEFAULT names the lexer state, not a token kind, so sharing the value 0 with EOF causes no
   * clash. The keyword "default" is DEFAULT_M.
   */
  int DEFAULT = 0;

  /**
   * The array index is the token kind: tokenImage[SEMICOLON], index 9, holds ";" with its quotes.
   * Indexes run from 0 to 144, so kinds 123 to 143 are single punctuation characters from "-" to
   * "}", and the last slot has only a generic image.
   */
  String[] tokenImage = {
    "<EOF>",
    "<COMMENT>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"(\"",
    "\")\"",
    "\",\"",
    "\"=\"",
    "\";\"",
    "\"create\"",
    "\"alter\"",
    "\"drop\"",
    "\"modify\"",
    "\"change\"",
    "\"table\"",
    "\"add\"",
    "\"column\"",
    "\"after\"",
    "\"first\"",
    "\"if\"",
    "\"not\"",
    "\"exists\"",
    "\"like\"",
    "\"constraint\"",
    "\"primary\"",
    "\"key\"",
    "\"index\"",
    "\"unique\"",
    "\"fulltext\"",
    "\"spatial\"",
    "\"foreign\"",
    "\"check\"",
    "\"null\"",
    "\"default\"",
    "\"auto_increment\"",
    "\"comment\"",
    "\"column_format\"",
    "\"fixed\"",
    "\"dynamic\"",
    "\"character\"",
    "\"set\"",
    "\"asc\"",
    "\"desc\"",
    "\"btree\"",
    "\"hash\"",
    "\"using\"",
    "\"charset\"",
    "\"references\"",
    "\"on\"",
    "\"delete\"",
    "\"update\"",
    "\"cascade\"",
    "\"no\"",
    "\"action\"",
    "\"engine\"",
    "\"compressed\"",
    "\"redundant\"",
    "\"compact\"",
    "\"row_format\"",
    "\"rename\"",
    "\"to\"",
    "\"as\"",
    "\"CURRENT_TIMESTAMP\"",
    "\"COLLATE\"",
    "\"TRUE\"",
    "\"FALSE\"",
    "\"STATS_SAMPLE_PAGES\"",
    "\"algorithm\"",
    "\"instant\"",
    "\"inplace\"",
    "\"copy\"",
    "\"convert\"",
    "\"definer\"",
    "\"trigger\"",
    "\"insert\"",
    "\"ignore\"",
    "\"into\"",
    "\"from\"",
    "\"low_priority\"",
    "\"high_priority\"",
    "\"delayed\"",
    "\"truncate\"",
    "\"unsigned\"",
    "\"zerofill\"",
    "\"bit\"",
    "<TINYINT>",
    "<SMALLINT>",
    "<MEDIUMINT>",
    "<INT>",
    "\"integer\"",
    "<BIGINT>",
    "\"real\"",
    "<DOUBLE>",
    "\"float\"",
    "\"decimal\"",
    "\"numeric\"",
    "\"date\"",
    "\"time\"",
    "\"timestamp\"",
    "\"datetime\"",
    "\"year\"",
    "\"char\"",
    "\"varchar\"",
    "\"binary\"",
    "\"varbinary\"",
    "\"tinyblob\"",
    "\"blob\"",
    "\"mediumblob\"",
    "\"longblob\"",
    "\"tinytext\"",
    "\"text\"",
    "\"mediumtext\"",
    "\"longtext\"",
    "\"boolean\"",
    "\"\\'\"",
    "\"\\\"\"",
    "\"`\"",
    "<QUOTED_LITRAL>",
    "<DOUBLE_QUOTED_LITRAL>",
    "<BACK_QUOTED_LITRAL>",
    "<NUMBER>",
    "<STRING>",
    "\"-\"",
    "\"+\"",
    "\"*\"",
    "\"%\"",
    "\"@\"",
    "\"!\"",
    "\"#\"",
    "\"^\"",
    "\"&\"",
    "\"_\"",
    "\":\"",
    "\"~\"",
    "\"|\"",
    "\".\"",
    "\"?\"",
    "\"<\"",
    "\">\"",
    "\"[\"",
    "\"]\"",
    "\"{\"",
    "\"}\"",
    "<token of kind 144>",
  };

}
