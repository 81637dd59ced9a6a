/*
 * Stand-in for the app framework's LocalMetaDataInfo (com.adventnet.db.persistence.metadata.util), which can't be had.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.CustomFieldDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

/** Table definitions held in memory, keyed by table name (case-insensitive). */
public class LocalMetaDataInfo implements MetaDataInfo {

	private static final Logger LOGGER = Logger.getLogger(LocalMetaDataInfo.class.getName());

	private final Map<String, DataDictionary> dataDictionaries = Collections.synchronizedMap(new LinkedHashMap<>());
	private final Map<String, TableDefinition> tables = Collections.synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
	private final List<String> tableOrder = new CopyOnWriteArrayList<>();
	private final Map<String, String> attributes = new ConcurrentHashMap<>();
	private final Map<String, TemplateMetaHandler> templateHandlers = new ConcurrentHashMap<>();
	private volatile boolean loaded;

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	@Override
	public void addDataDictionaryConfiguration(DataDictionary dd) throws MetaDataException {
		dataDictionaries.put(dd.getName(), dd);
		for (TableDefinition td : dd.getTableDefinitions()) {
			addTableDefinition(dd.getName(), td);
			// a table's MODULENAME attribute is the module of its data dictionary
			attributes.putIfAbsent(key(td.getTableName(), "MODULENAME"), dd.getName());
		}
		initTemplateMetaHandler(dd.getName(), DefaultTemplateHandler.class.getName());
		// a column of a foreign key refers to the referenced column's root (or to that column)
		for (TableDefinition td : dd.getTableDefinitions()) {
			for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
				TableDefinition master = tables.get(fk.getMasterTableName());
				for (int i = 0; master != null && i < fk.getFKColumns().size(); i++) {
					ColumnDefinition local = td.getColumnDefinitionByName(fk.getFKColumns().get(i));
					ColumnDefinition ref = master.getColumnDefinitionByName(fk.getReferencedColumns().get(i));
					if (local != null && ref != null) {
						local.setRootColumn(ref.getRootColumn() != null ? ref.getRootColumn() : ref);
					}
				}
			}
		}
	}

	/** Reads a data dictionary and adds its tables; with createTable their tables are created too. */
	public DataDictionary loadDataDictionary(java.net.URL url, boolean createTable) throws MetaDataException {
		DataDictionary dd = com.adventnet.persistence.PersistenceUtil.getDataDictionary(url);
		addDataDictionaryConfiguration(dd);
		if (createTable) {
			try {
				com.adventnet.persistence.DataAccess.createTables(dd);
			} catch (com.adventnet.persistence.DataAccessException e) {
				throw new MetaDataException(e.getMessage(), e);
			}
		}
		return dd;
	}

	public DataDictionary loadDataDictionary(java.net.URL url, boolean createTable, String module) throws MetaDataException {
		return loadDataDictionary(url, createTable);
	}

	/** Installs the template handler of a data dictionary by class name. */
	protected void initTemplateMetaHandler(String ddName, String className) {
		try {
			templateHandlers.put(ddName, (TemplateMetaHandler) Class.forName(className).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(className, e);
		}
	}

	public void removeDataDictionaryConfiguration(String moduleName) {
		DataDictionary dd = dataDictionaries.remove(moduleName);
		if (dd != null) {
			for (TableDefinition td : dd.getTableDefinitions()) {
				tables.remove(td.getTableName());
				tableOrder.remove(td.getTableName());
			}
		}
	}

	@Override
	public DataDictionary getDataDictionary(String moduleName) {
		return dataDictionaries.get(moduleName);
	}

	public List<String> getAllModuleNames() {
		return new ArrayList<>(dataDictionaries.keySet());
	}

	@Override
	public void addTableDefinition(String moduleName, TableDefinition td) throws MetaDataException {
		validateTableDefinition(td);
		td.setModuleName(moduleName);
		if (tables.put(td.getTableName(), td) == null) {
			tableOrder.add(td.getTableName());
		}
		DataDictionary dd = dataDictionaries.get(moduleName);
		if (dd != null && dd.getTableDefinitionByName(td.getTableName()) == null) {
			dd.addTableDefinition(td);
		}
	}

	@Override
	public void alterTableDefinition(AlterTableQuery atq) throws MetaDataException {
		validateAlterTableQuery(atq);
		TableDefinition td = getTableDefinitionByName(atq.getTableName());
		for (AlterOperation op : atq.getAlterOperations()) {
			Object o = op.getAlterObject();
			switch (op.getOperationType()) {
			case AlterOperation.ADD_COLUMN:
				td.addColumnDefinition((ColumnDefinition) o);
				break;
			case AlterOperation.DELETE_COLUMN:
				td.getColumnList().removeIf(cd -> cd.getColumnName().equalsIgnoreCase((String) o));
				break;
			case AlterOperation.MODIFY_COLUMN:
				ColumnDefinition cd = (ColumnDefinition) o;
				List<ColumnDefinition> cols = td.getColumnList();
				for (int i = 0; i < cols.size(); i++) {
					if (cols.get(i).getColumnName().equalsIgnoreCase(cd.getColumnName())) {
						cols.set(i, cd);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void validateTableDefinition(TableDefinition td) throws MetaDataException {
		if (td.getTableName() == null || td.getColumnList().isEmpty()) {
			throw new MetaDataException("Table definition without name or columns: " + td);
		}
	}

	@Override
	public void validateAlterTableQuery(AlterTableQuery atq) throws MetaDataException {
		if (getTableDefinitionByName(atq.getTableName()) == null) {
			throw new MetaDataException("Unknown table " + atq.getTableName());
		}
	}

	@Override
	public boolean removeTableDefinition(String tableName) throws MetaDataException {
		tableOrder.remove(tableName);
		return tables.remove(tableName) != null;
	}

	@Override
	public TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException {
		TableDefinition td = tables.get(tableName);
		if (td == null && tableName != null) {
			// an instance of a template table: NAME_id
			int i = tableName.lastIndexOf('_');
			if (i > 0) {
				TableDefinition template = tables.get(tableName.substring(0, i));
				if (template != null && template.isTemplate()) {
					td = template.instanceFor(tableName);
					td.setModuleName(template.getModuleName());
					// keys to other template tables point at the same instance
					List<com.adventnet.db.persistence.metadata.ForeignKeyDefinition> fks = new ArrayList<>();
					for (com.adventnet.db.persistence.metadata.ForeignKeyDefinition fk : td.getForeignKeyList()) {
						TableDefinition master = tables.get(fk.getMasterTableName());
						fks.add(master != null && master.isTemplate() ? fk.withMaster(tableName, fk.getMasterTableName() + tableName.substring(i)) : fk);
					}
					td.setForeignKeys(fks);
				}
			}
		}
		return td;
	}

	@Override
	public TableDefinition getTableDefinitionByName(String tableName, boolean caseSensitive) throws MetaDataException {
		TableDefinition td = getTableDefinitionByName(tableName);
		return td != null && (!caseSensitive || td.getTableName().equals(tableName)) ? td : null;
	}

	@Override
	public List getTableDefinitions() throws MetaDataException {
		List<TableDefinition> list = new ArrayList<>();
		for (String name : tableOrder) {
			list.add(tables.get(name));
		}
		return list;
	}

	@Override
	public Enumeration getAllTableDefinitions() throws MetaDataException {
		return Collections.enumeration(getTableDefinitions());
	}

	@Override
	public List<String> getTableNamesInDefinedOrder() throws MetaDataException {
		return new ArrayList<>(tableOrder);
	}

	@Override
	public String getDefinedTableName(String tableName) throws MetaDataException {
		TableDefinition td = getTableDefinitionByName(tableName);
		return td == null ? null : td.getTableName();
	}

	@Override
	public String getDefinedTableNameByDisplayName(String tableName) throws MetaDataException {
		return getDefinedTableName(tableName);
	}

	@Override
	public String getModuleNameOfTable(String tableName) {
		try {
			TableDefinition td = getTableDefinitionByName(tableName);
			return td == null ? null : td.getModuleName();
		} catch (MetaDataException e) {
			return null;
		}
	}

	@Override
	public ForeignKeyDefinition getForeignKeyDefinitionByName(String fkName) throws MetaDataException {
		for (TableDefinition td : tables.values()) {
			for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
				if (fk.getName().equalsIgnoreCase(fkName)) {
					return fk;
				}
			}
		}
		return null;
	}

	@Override
	public List getForeignKeys(String slaveTable, String masterTable) throws MetaDataException {
		List<ForeignKeyDefinition> list = new ArrayList<>();
		TableDefinition td = getTableDefinitionByName(slaveTable);
		if (td != null) {
			for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
				if (fk.getMasterTableName().equalsIgnoreCase(masterTable)) {
					list.add(fk);
				}
			}
		}
		return list;
	}

	@Override
	public List getAllRelatedTableDefinitions(String tableName) throws MetaDataException {
		List<TableDefinition> list = new ArrayList<>();
		for (Object name : getReferringTableNames(tableName)) {
			list.add(getTableDefinitionByName((String) name));
		}
		return list;
	}

	@Override
	public List getReferringForeignKeyDefinitions(String tableName) {
		List<ForeignKeyDefinition> list = new ArrayList<>();
		for (TableDefinition td : tables.values()) {
			for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
				if (fk.getMasterTableName().equalsIgnoreCase(tableName)) {
					list.add(fk);
				}
			}
		}
		return list;
	}

	@Override
	public List getReferringForeignKeyDefinitions(String tableName, String columnName) throws MetaDataException {
		List<ForeignKeyDefinition> list = new ArrayList<>();
		for (Object o : getReferringForeignKeyDefinitions(tableName)) {
			ForeignKeyDefinition fk = (ForeignKeyDefinition) o;
			if (fk.getReferencedColumns().stream().anyMatch(columnName::equalsIgnoreCase)) {
				list.add(fk);
			}
		}
		return list;
	}

	@Override
	public List getReferringTableNames(String tableName) {
		List<String> list = new ArrayList<>();
		for (Object o : getReferringForeignKeyDefinitions(tableName)) {
			String slave = ((ForeignKeyDefinition) o).getSlaveTableName();
			if (!list.contains(slave)) {
				list.add(slave);
			}
		}
		return list;
	}

	private static String key(String... parts) {
		return String.join("|", parts).toLowerCase();
	}

	@Override
	public String getAttribute(String tableName, String columnName, String attributeName) throws MetaDataException {
		return attributes.get(key(tableName, columnName, attributeName));
	}

	@Override
	public String getAttribute(String tableName, String attributeName) throws MetaDataException {
		return attributes.get(key(tableName, attributeName));
	}

	@Override
	public String getAttribute(String key) throws MetaDataException {
		return attributes.get(key(key));
	}

	@Override
	public boolean setAttribute(String tableName, String columnName, String attributeName, String value, boolean dbHandling) throws MetaDataException, java.io.IOException, com.adventnet.persistence.DataAccessException {
		String k = columnName == null ? key(tableName, attributeName) : key(tableName, columnName, attributeName);
		return !value.equals(attributes.put(k, value));
	}

	@Override
	public boolean removeAttribute(String tableName, String columnName, String attributeName, boolean dbHandling) throws MetaDataException, java.io.IOException, com.adventnet.persistence.DataAccessException {
		String k = columnName == null ? key(tableName, attributeName) : key(tableName, columnName, attributeName);
		return attributes.remove(k) != null;
	}

	@Override
	public boolean isAttributePresentFor(String tableName) throws MetaDataException {
		String p = tableName.toLowerCase() + "|";
		return attributes.keySet().stream().anyMatch(k -> k.startsWith(p));
	}

	@Override
	public boolean isAttributePresentFor(String tableName, String attributeName) throws MetaDataException {
		return attributes.containsKey(key(tableName, attributeName));
	}

	@Override
	public void addCustomField(String tableName, CustomFieldDefinition cfd) throws MetaDataException {
		cfd.setTableName(tableName);
		getTableDefinitionByName(tableName).addColumnDefinition(cfd);
	}

	@Override
	public void deleteCustomField(String tableName, String fieldName) throws MetaDataException {
		getTableDefinitionByName(tableName).getColumnList().removeIf(cd -> cd instanceof CustomFieldDefinition && ((CustomFieldDefinition) cd).getFieldName().equalsIgnoreCase(fieldName));
	}

	@Override
	public void deleteCustomFields(String tableName) throws MetaDataException {
		getTableDefinitionByName(tableName).getColumnList().removeIf(cd -> cd instanceof CustomFieldDefinition);
	}

	@Override
	public void deleteCustomFields(String tableName, String moduleName) throws MetaDataException {
		deleteCustomFields(tableName);
	}

	@Override
	public CustomFieldDefinition getCustomFieldDefinition(String tableName, String fieldName) throws MetaDataException {
		for (List<CustomFieldDefinition> l : getCustomFieldDefinitionsByTableName(tableName).values()) {
			for (CustomFieldDefinition c : l) {
				if (c.getFieldName().equalsIgnoreCase(fieldName)) {
					return c;
				}
			}
		}
		return null;
	}

	@Override
	public List getCustomFieldDefinitions(String tableName, String moduleName) throws MetaDataException {
		return getCustomFieldDefinitionsByTableName(tableName).getOrDefault(moduleName, new ArrayList<>());
	}

	@Override
	public Map<String, List<CustomFieldDefinition>> getCustomFieldDefinitionsByTableName(String tableName) throws MetaDataException {
		Map<String, List<CustomFieldDefinition>> map = new LinkedHashMap<>();
		TableDefinition td = getTableDefinitionByName(tableName);
		if (td != null) {
			for (ColumnDefinition cd : td.getColumnList()) {
				if (cd instanceof CustomFieldDefinition) {
					map.computeIfAbsent(td.getModuleName(), k -> new ArrayList<>()).add((CustomFieldDefinition) cd);
				}
			}
		}
		return map;
	}

	public TemplateMetaHandler getTemplateHandler() {
		return templateHandlers.isEmpty() ? null : templateHandlers.values().iterator().next();
	}

	@Override
	public TemplateMetaHandler getTemplateHandler(String ddName) throws MetaDataException {
		return templateHandlers.get(ddName);
	}

	@Override
	public void dump() {
		LOGGER.info("tables: " + tableOrder);
	}

	/** Remembers the created instances of each template table, per schema (that of the current data source, where they are made). */
	public static class DefaultTemplateHandler implements TemplateMetaHandler {

		private final Map<String, List<String>> instances = new ConcurrentHashMap<>();

		private static String key(String templateTableName) throws Exception {
			try (Connection c = RelationalAPI.getInstance().getConnection()) {
				return c.getCatalog() + "." + c.getSchema() + "." + templateTableName.toLowerCase();
			}
		}

		@Override
		public List<String> getTemplateTableInstances(String templateTableName) throws Exception {
			return instances.get(key(templateTableName));
		}

		@Override
		public void addTemplateInstance(String templateTableName, Object instanceId) throws Exception {
			instances.computeIfAbsent(key(templateTableName), k -> new CopyOnWriteArrayList<>()).add(templateTableName + "_" + instanceId);
		}

		@Override
		public boolean removeTemplateInstance(String templateTableName, Object instanceId) throws Exception {
			List<String> list = instances.get(key(templateTableName));
			return list != null && list.remove(templateTableName + "_" + instanceId);
		}
	}
}
