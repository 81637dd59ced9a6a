/*
 * Tokenizes the clause once in the constructor, then parses it by recursive descent with one
 * method per precedence level: or above and above not above predicate, and inside a predicate sum
 * above product above value. Values are BigDecimal, with null standing for SQL NULL; arithmetic
 * with null gives null. Each evaluate call builds a fresh instance, so tokens and pos belong to
 * that one call.
 */
package com.adventnet.sas.moveds;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates an SQL where-clause whose column references were replaced by numeric values, as the
 * binlog replay does to decide whether a row belongs to a moved space. Understands AND, OR, NOT,
 * parentheses, = != <> < <= > >=, BETWEEN, [NOT] IN, IS [NOT] NULL and + - * / on numbers; a
 * comparison with NULL is false.
 */
public class CriteriaEvaluator {

	/**
	 * A leading minus is a separate token, which value() reads as negation.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\s*(<=|>=|<>|!=|[()=<>,+*/-]|[0-9]+(?:\\.[0-9]+)?|[A-Za-z_]+)");

	private final List<String> tokens = new ArrayList<>();
	private int pos;

	private CriteriaEvaluator(String criteria) {
		Matcher m = TOKEN.matcher(criteria);
		int end = 0;
		// Each match must start where the last one ended, so tokenizing stops at the first
		// character no alternative matches, such as a quote in 'x'; anything left over other than
		// spaces is rejected.
		while (m.find() && m.start() == end) {
			// Upper-casing makes keywords such as and, or and null match in any case; numbers are
			// unchanged.
			tokens.add(m.group(1).toUpperCase());
			end = m.end();
		}
		if (!criteria.substring(end).trim().isEmpty()) {
			throw new IllegalArgumentException("Cannot evaluate criteria: " + criteria);
		}
	}

	public static boolean evaluate(String criteria) {
		CriteriaEvaluator evaluator = new CriteriaEvaluator(criteria);
		boolean result = evaluator.or();
		// A valid prefix followed by extra tokens, as in "1 = 1 2", fails here instead of the
		// extra tokens being ignored.
		if (evaluator.pos != evaluator.tokens.size()) {
			throw new IllegalArgumentException("Cannot evaluate criteria: " + criteria);
		}
		return result;
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private boolean accept(String token) {
		if (peek().equals(token)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String token) {
		if (!accept(token)) {
			throw new IllegalArgumentException("Expected " + token + " at token " + pos + " of " + tokens);
		}
	}

	private boolean or() {
		boolean result = and();
		while (accept("OR")) {
			// Both sides are always evaluated, with no short-circuit, because each call must
			// consume its tokens to keep pos in step.
			result |= and();
		}
		return result;
	}

	private boolean and() {
		boolean result = not();
		while (accept("AND")) {
			result &= not();
		}
		return result;
	}

	private boolean not() {
		if (accept("NOT")) {
			// NOT binds tighter than AND: "NOT 1 = 2 AND 0 = 1" is (NOT 1 = 2) AND (0 = 1), which
			// gives true AND false, so false.
			return !not();
		}
		return predicate();
	}

	private boolean predicate() {
		if (peek().equals("(") && isBooleanGroup()) {
			pos++;
			boolean result = or();
			expect(")");
			return result;
		}
		BigDecimal left = sum();
		if (accept("IS")) {
			boolean negate = accept("NOT");
			expect("NULL");
			// IS NULL is the one test that is true on null: for "NULL IS NULL", left is null and
			// negate is false, so the result is true.
			return (left == null) != negate;
		}
		boolean negate = accept("NOT");
		if (accept("BETWEEN")) {
			BigDecimal low = sum();
			expect("AND");
			BigDecimal high = sum();
			// Both ends are inclusive; with any null operand in is false, and NOT BETWEEN then
			// gives true.
			boolean in = left != null && low != null && high != null && left.compareTo(low) >= 0 && left.compareTo(high) <= 0;
			return in != negate;
		}
		if (accept("IN")) {
			expect("(");
			boolean in = false;
			do {
				BigDecimal value = sum();
				in |= left != null && value != null && left.compareTo(value) == 0;
			} while (accept(","));
			expect(")");
			return in != negate;
		}
		// Any other token is taken as the operator; at the end of input this get throws
		// IndexOutOfBoundsException instead of IllegalArgumentException.
		String op = tokens.get(pos++);
		BigDecimal right = sum();
		if (left == null || right == null) {
			return false;
		}
		int c = left.compareTo(right);
		switch (op) {
			case "=": return c == 0;
			case "<>":
			case "!=": return c != 0;
			case "<": return c < 0;
			case "<=": return c <= 0;
			case ">": return c > 0;
			case ">=": return c >= 0;
			default: throw new IllegalArgumentException("Unknown operator " + op);
		}
	}

	/**
	 * Whether the parenthesis at pos opens a boolean group rather than an arithmetic one: it does unless an operator
	 * on values follows its closing parenthesis, as in "(a + b) = c".
	 */
	private boolean isBooleanGroup() {
		int depth = 0;
		for (int i = pos; i < tokens.size(); i++) {
			String t = tokens.get(i);
			if (t.equals("(")) {
				depth++;
			} else if (t.equals(")") && --depth == 0) {
				String next = i + 1 < tokens.size() ? tokens.get(i + 1) : "";
				// For "(1 + 2) = 3" the token after the matching ")" is "=", so the group is
				// arithmetic and sum() reads it; for "(1 = 1) AND 2 = 2" the next token is AND, so
				// the group is boolean.
				return !next.matches("<=|>=|<>|!=|=|<|>|[+*/-]|IS|IN|BETWEEN|NOT");
			}
		}
		// An unmatched "(" is not treated as boolean, so value() reads it and its expect(")")
		// reports the error.
		return false;
	}

	private BigDecimal sum() {
		BigDecimal result = product();
		while (peek().equals("+") || peek().equals("-")) {
			boolean plus = tokens.get(pos++).equals("+");
			BigDecimal right = product();
			result = result == null || right == null ? null : plus ? result.add(right) : result.subtract(right);
		}
		return result;
	}

	private BigDecimal product() {
		BigDecimal result = value();
		while (peek().equals("*") || peek().equals("/")) {
			boolean times = tokens.get(pos++).equals("*");
			BigDecimal right = value();
			// Division rounds to 16 significant digits (DECIMAL64), so 1 / 3 does not throw, but a
			// zero divisor still throws ArithmeticException.
			result = result == null || right == null ? null : times ? result.multiply(right) : result.divide(right, java.math.MathContext.DECIMAL64);
		}
		return result;
	}

	private BigDecimal value() {
		if (accept("-")) {
			BigDecimal v = value();
			return v == null ? null : v.negate();
		}
		if (accept("(")) {
			BigDecimal v = sum();
			expect(")");
			return v;
		}
		if (accept("NULL")) {
			return null;
		}
		// A word that is not a keyword, such as a column name left unreplaced, ends up here, and
		// BigDecimal throws NumberFormatException.
		return new BigDecimal(tokens.get(pos++));
	}
}
