/*
 * Stand-in for the app framework's Function (com.adventnet.ds.query), which can't be had.
 */
package com.adventnet.ds.query;

import java.util.Arrays;

/** An SQL function over columns or values, usable as a select column. */
public class Function extends Column {

	private final String functionName;
	private final Object[] arguments;

	public Function(String functionName, Object... arguments) {
		super(null, functionName);
		this.functionName = functionName;
		this.arguments = arguments;
		String n = functionName.toUpperCase();
		this.function = n.equals("COUNT") ? 2 : n.equals("MAX") ? 3 : n.equals("MIN") ? 4 : n.equals("SUM") ? 5 : n.equals("AVG") ? 6 : 1;
		this.columnAlias = functionName;
	}

	@Override
	public String getDataType() {
		String n = functionName.toUpperCase();
		return n.equals("COUNT") ? "BIGINT" : n.equals("MAX") || n.equals("MIN") ? (arguments.length > 0 && arguments[0] instanceof Column ? ((Column) arguments[0]).getDataType() : null) : n.equals("SUM") || n.equals("AVG") ? "DOUBLE" : null;
	}

	public String getFunctionName() {
		return functionName;
	}

	public Object[] getFunctionArguments() {
		return arguments;
	}

	@Override
	public String toString() {
		return functionName + Arrays.toString(arguments);
	}
}
