/*
 * Stand-in for the monitoring agent's ParamVO (com.zoho.instrument), which can't be had: it keeps the figures in memory
 * and logs them instead of sending them to a monitoring server.
 */
package com.zoho.instrument;

/** One figure: group, name, category and instance, when, and its value. */
public class ParamVO {

	private final String group;
	private final String name;
	private final String category;
	private final String instance;
	private final long time;
	private long value;
	private int count = 1;
	private boolean addInServiceSummary;

	public ParamVO(String group, String name, String category, String instance, long time, long value) {
		this.group = group;
		this.name = name;
		this.category = category;
		this.instance = instance;
		this.time = time;
		this.value = value;
	}

	public String getKey() {
		return group + "/" + category + "/" + instance + "/" + name;
	}

	public long getTime() {
		return time;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isAddInServiceSummary() {
		return addInServiceSummary;
	}

	public void setAddInServiceSummary(boolean add) {
		this.addInServiceSummary = add;
	}
}
