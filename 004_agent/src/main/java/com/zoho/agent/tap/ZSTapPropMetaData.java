/*
 * Describes one catalog entry and turns it into a JSONObject with hyphenated keys. The entry
 * covers key properties, SQL datatype, inclusion, selection flags, schema and database names, row
 * count, a view flag, and replication method and keys. The builder collects the values and
 * accumulates the two string lists across calls. Its build method passes immutable snapshots of
 * those lists to the package-private constructor. toJSON leaves out empty lists and a false
 * selected flag, so readers of the JSON must treat those keys as optional.
 */
package com.zoho.agent.tap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZSTapPropMetaData {
	/**
	 * toJSON requires this list and replication_keys to be non-null; build guarantees this by
	 * substituting an empty list when none was given.
	 */
	private List<String> table_key_properties;
	private String sql_datatype;
	private ZSTapInclusion inclusion;
	private boolean selected_by_default;
	private boolean selected;
	private String schema_name;
	private String database_name;
	private int row_count;
	private boolean is_view;
	private String replication_method;
	private List<String> replication_keys;

	@Override
	public String toString() {
		// Returns null instead of throwing when toJSON raises JSONException, after printing the
		// stack trace.
		try {
			return toJSON().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * @return JSONObject
	 * @throws JSONException
	 */
	public JSONObject toJSON() throws JSONException {
		// Example: a builder given only sql_datatype "int" yields sql-datatype,
		// selected-by-default false, row-count 0 and is-view false. Its JSON has no
		// table-key-properties, selected, inclusion or replication-keys keys.
		JSONObject toReturn = new JSONObject();
		// An empty list omits the key instead of writing [].
		if (!this.getTable_key_properties().isEmpty()) {
			toReturn.put("table-key-properties", new JSONArray(this.getTable_key_properties()));
		}
		// org.json's put removes the key when the value is null, so an unset sql_datatype,
		// inclusion, schema_name, database_name or replication_method leaves that key out.
		toReturn.put("sql-datatype", this.getSql_datatype());
		// Always written, even when false, unlike selected below.
		toReturn.put("selected-by-default", this.isSelected_by_default());
		// selected appears only when true; false leaves the key out entirely.
		if (this.isSelected()) {
			toReturn.put("selected", this.isSelected());
		}
		toReturn.put("inclusion", this.getInclusion());
		toReturn.put("schema-name", this.getSchema_name());
		toReturn.put("database-name", this.getDatabase_name());
		// row_count is 0 when the builder never set it, and that 0 is still written.
		toReturn.put("row-count", this.getRow_count());
		toReturn.put("is-view", this.is_view());
		toReturn.put("replication-method", this.getReplication_method());
		if (!this.getReplication_keys().isEmpty()) {
			toReturn.put("replication-keys", new JSONArray(this.getReplication_keys()));
		}
		return toReturn;
	}
	
	/**
	 * Package-private, so code outside this package goes through builder(); both lists are stored
	 * by reference as given.
	 */
	ZSTapPropMetaData(List<String> table_key_properties, String sql_datatype, ZSTapInclusion inclusion, boolean selected_by_default, boolean selected, String schema_name,
			String database_name, int row_count, boolean is_view, String replication_method,
			List<String> replication_keys) {
		this.table_key_properties = table_key_properties;
		this.sql_datatype = sql_datatype;
		this.inclusion = inclusion;
		this.selected_by_default = selected_by_default;
		this.selected = selected;
		this.schema_name = schema_name;
		this.database_name = database_name;
		this.row_count = row_count;
		this.is_view = is_view;
		this.replication_method = replication_method;
		this.replication_keys = replication_keys;
	}

	
	public static ZSTapPropMetaDataBuilder builder() {
		return new ZSTapPropMetaDataBuilder();
	}

	public List<String> getTable_key_properties() {
		return table_key_properties;
	}

	public String getSql_datatype() {
		return sql_datatype;
	}

	public ZSTapInclusion getInclusion() {
		return inclusion;
	}

	public boolean isSelected_by_default() {
		return selected_by_default;
	}

	public boolean isSelected() {
		return selected;
	}

	public String getSchema_name() {
		return schema_name;
	}

	public String getDatabase_name() {
		return database_name;
	}

	public int getRow_count() {
		return row_count;
	}

	public boolean is_view() {
		return is_view;
	}

	public String getReplication_method() {
		return replication_method;
	}

	public List<String> getReplication_keys() {
		return replication_keys;
	}

	public void setTable_key_properties(List<String> table_key_properties) {
		this.table_key_properties = table_key_properties;
	}

	public void setSql_datatype(String sql_datatype) {
		this.sql_datatype = sql_datatype;
	}

	public void setInclusion(ZSTapInclusion inclusion) {
		this.inclusion = inclusion;
	}

	public void setSelected_by_default(boolean selected_by_default) {
		this.selected_by_default = selected_by_default;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSchema_name(String schema_name) {
		this.schema_name = schema_name;
	}

	public void setDatabase_name(String database_name) {
		this.database_name = database_name;
	}

	public void setRow_count(int row_count) {
		this.row_count = row_count;
	}

	public void set_view(boolean is_view) {
		this.is_view = is_view;
	}

	public void setReplication_method(String replication_method) {
		this.replication_method = replication_method;
	}

	public void setReplication_keys(List<String> replication_keys) {
		this.replication_keys = replication_keys;
	}
	
	/**
	 * Primitive fields start at false and 0 and the others at null until set; every setter returns
	 * the builder for chaining, and build may be called more than once.
	 */
	public static class ZSTapPropMetaDataBuilder {
		private ArrayList<String> table_key_properties;
		private String sql_datatype;
		private ZSTapInclusion inclusion;
		private boolean selected_by_default;
		private boolean selected;
		private String schema_name;
		private String database_name;
		private int row_count;
		private boolean is_view;
		private String replication_method;
		private ArrayList<String> replication_keys;

		ZSTapPropMetaDataBuilder() {
		}

		/**
		 * Appends one key in call order and creates the list on first use; duplicates are kept as
		 * separate entries.
		 */
		public ZSTapPropMetaDataBuilder table_key_property(String table_key_property) {
			if (this.table_key_properties == null) {
				this.table_key_properties = new ArrayList<String>();
			}

			this.table_key_properties.add(table_key_property);
			return this;
		}

		/**
		 * Appends the whole collection after any keys already added; a null collection is refused
		 * with NullPointerException, unlike the single-element method.
		 */
		public ZSTapPropMetaDataBuilder table_key_properties(
				Collection<? extends String> table_key_properties) {
			if (table_key_properties == null) {
				throw new NullPointerException("table_key_properties cannot be null");
			}
			if (this.table_key_properties == null) {
				this.table_key_properties = new ArrayList<String>();
			}

			this.table_key_properties.addAll(table_key_properties);
			return this;
		}

		/**
		 * Empties the list but leaves it allocated, which build treats the same as never set.
		 */
		public ZSTapPropMetaDataBuilder clearTable_key_properties() {
			if (this.table_key_properties != null) {
				this.table_key_properties.clear();
			}
			return this;
		}

		public ZSTapPropMetaDataBuilder sql_datatype(String sql_datatype) {
			this.sql_datatype = sql_datatype;
			return this;
		}

		public ZSTapPropMetaDataBuilder inclusion(ZSTapInclusion inclusion) {
			this.inclusion = inclusion;
			return this;
		}

		public ZSTapPropMetaDataBuilder selected_by_default(boolean selected_by_default) {
			this.selected_by_default = selected_by_default;
			return this;
		}

		public ZSTapPropMetaDataBuilder selected(boolean selected) {
			this.selected = selected;
			return this;
		}

		public ZSTapPropMetaDataBuilder schema_name(String schema_name) {
			this.schema_name = schema_name;
			return this;
		}

		public ZSTapPropMetaDataBuilder database_name(String database_name) {
			this.database_name = database_name;
			return this;
		}

		public ZSTapPropMetaDataBuilder row_count(int row_count) {
			this.row_count = row_count;
			return this;
		}

		public ZSTapPropMetaDataBuilder is_view(boolean is_view) {
			this.is_view = is_view;
			return this;
		}

		public ZSTapPropMetaDataBuilder replication_method(String replication_method) {
			this.replication_method = replication_method;
			return this;
		}

		/**
		 * Follows the same accumulation rules as table_key_property, here for replication keys.
		 */
		public ZSTapPropMetaDataBuilder replication_key(String replication_key) {
			if (this.replication_keys == null) {
				this.replication_keys = new ArrayList<String>();
			}

			this.replication_keys.add(replication_key);
			return this;
		}

		public ZSTapPropMetaDataBuilder replication_keys(
				Collection<? extends String> replication_keys) {
			if (replication_keys == null) {
				throw new NullPointerException("replication_keys cannot be null");
			}
			if (this.replication_keys == null) {
				this.replication_keys = new ArrayList<String>();
			}

			this.replication_keys.addAll(replication_keys);
			return this;
		}

		public ZSTapPropMetaDataBuilder clearReplication_keys() {
			if (this.replication_keys != null) {
				this.replication_keys.clear();
			}
			return this;
		}

		public ZSTapPropMetaData build() {
			List<String> table_key_properties;
			// A size of 0 (including never set) gives Collections.emptyList, 1 gives a singleton
			// list, and larger sizes are copied into an unmodifiable list, so later builder calls
			// do not reach the built object. Example: calling table_key_property("id") twice gives
			// size 2, a copied list [id, id], and the JSON "table-key-properties":["id","id"].
			switch (this.table_key_properties == null ? 0 : this.table_key_properties.size()) {
			case 0:
				table_key_properties = Collections.emptyList();
				break;
			case 1:
				table_key_properties = Collections
						.singletonList(this.table_key_properties.get(0));
				break;
			default:
				table_key_properties = Collections
						.unmodifiableList(new ArrayList<String>(this.table_key_properties));
			}

			List<String> replication_keys;
			// Applies the same snapshot rules to the replication keys.
			switch (this.replication_keys == null ? 0 : this.replication_keys.size()) {
			case 0:
				replication_keys = Collections.emptyList();
				break;
			case 1:
				replication_keys = Collections.singletonList(this.replication_keys.get(0));
				break;
			default:
				replication_keys = Collections
						.unmodifiableList(new ArrayList<String>(this.replication_keys));
			}

			// Arguments are positional and must follow the constructor's parameter order; swapping
			// two of the same type, such as the three booleans, still compiles.
			return new ZSTapPropMetaData(table_key_properties, sql_datatype, inclusion,
					selected_by_default, selected, schema_name, database_name, row_count, is_view,
					replication_method, replication_keys);
		}
		
		@Override
		public String toString() {
			return "ZSTapPropMetaData.ZSTapPropMetaDataBuilder(table_key_properties="
					+ this.table_key_properties + ", sql_datatype=" + this.sql_datatype
					+ ", inclusion=" + this.inclusion + ", selected_by_default="
					+ this.selected_by_default + ", selected=" + this.selected + ", schema_name="
					+ this.schema_name + ", database_name=" + this.database_name + ", row_count="
					+ this.row_count + ", is_view=" + this.is_view + ", replication_method="
					+ this.replication_method + ", replication_keys=" + this.replication_keys
					+ ")";
		}
	}


}
