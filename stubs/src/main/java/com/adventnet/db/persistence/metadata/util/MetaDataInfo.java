/*
 * Stand-in for the app framework's MetaDataInfo (com.adventnet.db.persistence.metadata.util), which can't be had.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.db.persistence.metadata.CustomFieldDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/** The table definitions known to the persistence layer. */
public interface MetaDataInfo {

	void addDataDictionaryConfiguration(DataDictionary dd) throws MetaDataException;

	DataDictionary getDataDictionary(String moduleName) throws MetaDataException;

	void addTableDefinition(String moduleName, TableDefinition td) throws MetaDataException;

	void alterTableDefinition(AlterTableQuery atq) throws MetaDataException;

	void validateTableDefinition(TableDefinition td) throws MetaDataException;

	void validateAlterTableQuery(AlterTableQuery atq) throws MetaDataException;

	boolean removeTableDefinition(String tableName) throws MetaDataException;

	TableDefinition getTableDefinitionByName(String tableName) throws MetaDataException;

	TableDefinition getTableDefinitionByName(String tableName, boolean caseSensitive) throws MetaDataException;

	List getTableDefinitions() throws MetaDataException;

	Enumeration getAllTableDefinitions() throws MetaDataException;

	List<String> getTableNamesInDefinedOrder() throws MetaDataException;

	String getDefinedTableName(String tableName) throws MetaDataException;

	String getDefinedTableNameByDisplayName(String tableName) throws MetaDataException;

	String getModuleNameOfTable(String tableName);

	ForeignKeyDefinition getForeignKeyDefinitionByName(String fkName) throws MetaDataException;

	List getForeignKeys(String tableName1, String tableName2) throws MetaDataException;

	List getAllRelatedTableDefinitions(String tableName) throws MetaDataException;

	List getReferringForeignKeyDefinitions(String tableName);

	List getReferringForeignKeyDefinitions(String tableName, String columnName) throws MetaDataException;

	List getReferringTableNames(String tableName);

	String getAttribute(String tableName, String columnName, String attributeName) throws MetaDataException;

	String getAttribute(String tableName, String attributeName) throws MetaDataException;

	String getAttribute(String key) throws MetaDataException;

	boolean setAttribute(String tableName, String columnName, String attributeName, String value, boolean dbHandling) throws MetaDataException, java.io.IOException, com.adventnet.persistence.DataAccessException;

	boolean removeAttribute(String tableName, String columnName, String attributeName, boolean dbHandling) throws java.io.IOException, com.adventnet.persistence.DataAccessException, MetaDataException;

	boolean isAttributePresentFor(String tableName) throws MetaDataException;

	boolean isAttributePresentFor(String tableName, String attributeName) throws MetaDataException;

	void addCustomField(String tableName, CustomFieldDefinition cfd) throws MetaDataException;

	void deleteCustomField(String tableName, String fieldName) throws MetaDataException;

	void deleteCustomFields(String tableName) throws MetaDataException;

	void deleteCustomFields(String tableName, String moduleName) throws MetaDataException;

	CustomFieldDefinition getCustomFieldDefinition(String tableName, String fieldName) throws MetaDataException;

	List getCustomFieldDefinitions(String tableName, String moduleName) throws MetaDataException;

	Map<String, List<CustomFieldDefinition>> getCustomFieldDefinitionsByTableName(String tableName) throws MetaDataException;

	TemplateMetaHandler getTemplateHandler(String ddName) throws MetaDataException;

	void dump();

	boolean isLoaded();

	void setLoaded(boolean loaded);
}
