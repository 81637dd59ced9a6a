/*
 * Stand-in for the app framework's DataAccess (com.adventnet.persistence), which can't be had.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.persistence.metadata.util.TemplateMetaHandler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.interceptor.CreatePersistenceRequest;
import com.adventnet.persistence.interceptor.DeletePersistenceRequest;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.RetrievePersistenceRequest;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.persistence.internal.UniqueValueHolder;

import jakarta.transaction.Status;
import jakarta.transaction.TransactionManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Reads and writes DataObjects with SQL over RelationalAPI connections. */
public class DataAccess {

	private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());

	public static DataObject constructDataObject() {
		return new WritableDataObject();
	}

	public static TransactionManager getTransactionManager() {
		try {
			return RelationalAPI.getInstance().getTransactionManager();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static SQLGenerator generator() {
		return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
	}

	// ---- reads

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table(tableName));
		sq.addSelectColumn(new Column(tableName, "*"));
		sq.setCriteria(criteria);
		return get(sq);
	}

	/** The rows of the table that match the condition's values; a null condition matches every row. */
	public static DataObject get(String tableName, Row condition) throws DataAccessException {
		return get(tableName, condition == null ? null : criteriaOf(condition));
	}

	public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
		SelectQuery sq = new SelectQueryImpl(new Table((String) tableNames.get(0)));
		List<String> joined = new ArrayList<>();
		joined.add((String) tableNames.get(0));
		for (int i = 1; i < tableNames.size(); i++) {
			String t = (String) tableNames.get(i);
			Join join = null;
			for (String j : joined) {
				join = joinFor(j, t);
				if (join != null) {
					sq.addJoin(join);
					break;
				}
			}
			if (join == null) {
				sq.getTableList().add(new Table(t));
			}
			joined.add(t);
		}
		for (Object t : tableNames) {
			sq.addSelectColumn(new Column((String) t, "*"));
		}
		sq.setCriteria(criteria);
		return get(sq);
	}

	/** The rows of the tables related to the condition's row; the condition's table leads the joins when not listed. */
	public static DataObject get(List tableNames, Row condition) throws DataAccessException {
		List<Object> tables = new ArrayList<>(tableNames);
		if (!tables.contains(condition.getTableName())) {
			tables.add(0, condition.getTableName());
		}
		return get(tables, criteriaOf(condition));
	}

	private static Join joinFor(String a, String b) throws DataAccessException {
		try {
			for (String[] pair : new String[][] { { a, b }, { b, a } }) {
				TableDefinition td = MetaDataUtil.getTableDefinitionByName(pair[0]);
				if (td == null) {
					continue;
				}
				for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
					String master = fk.getMasterTableName();
					// an instance of a template table refers to the same instance of its master
					if (master.equalsIgnoreCase(pair[1]) || pair[0].startsWith(stem(pair[0]) + "_") && pair[1].equalsIgnoreCase(master + pair[0].substring(stem(pair[0]).length()))) {
						return new Join(a, b, (pair[0].equals(a) ? fk.getFKColumns() : fk.getReferencedColumns()).toArray(new String[0]),
								(pair[0].equals(a) ? fk.getReferencedColumns() : fk.getFKColumns()).toArray(new String[0]), Join.LEFT_JOIN);
					}
				}
			}
			// without a declared key, tables join where one carries the other's one-column primary key
			for (String[] pair : new String[][] { { a, b }, { b, a } }) {
				TableDefinition child = MetaDataUtil.getTableDefinitionByName(pair[0]), master = MetaDataUtil.getTableDefinitionByName(pair[1]);
				if (child != null && master != null && master.getPrimaryKey() != null && master.getPrimaryKey().getColumnList().size() == 1
						&& child.getColumnDefinitionByName(master.getPrimaryKey().getColumnList().get(0)) != null) {
					String[] key = { master.getPrimaryKey().getColumnList().get(0) };
					return new Join(a, b, key, key, Join.LEFT_JOIN);
				}
			}
			return null;
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	private static String stem(String tableName) {
		int i = tableName.lastIndexOf('_');
		return i > 0 && tableName.substring(i + 1).matches("\\d+") ? tableName.substring(0, i) : tableName;
	}

	static Criteria criteriaOf(Row row) throws DataAccessException {
		Map<String, Object> values = new LinkedHashMap<>(row.getValueMap());
		try {
			// a row whose primary key is set names that one row; its other values are no condition
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
			if (td != null && td.getPrimaryKey() != null && td.getPrimaryKey().getColumnList().stream().allMatch(k -> plain(values.get(k)) != null)) {
				values.keySet().retainAll(td.getPrimaryKey().getColumnList());
			}
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
		Criteria c = null;
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() == null) {
				continue;
			}
			Criteria one = new Criteria(new Column(row.getTableName(), e.getKey()), plain(e.getValue()), QueryConstants.EQUAL);
			c = c == null ? one : c.and(one);
		}
		return c;
	}

	private static Object plain(Object v) {
		return v instanceof UniqueValueHolder ? ((UniqueValueHolder) v).getValue() : v;
	}

	/** Runs a select query, after the persistence interceptors; the rows of each table in it go to the DataObject. */
	public static DataObject get(SelectQuery query) throws DataAccessException {
		DataObjectImpl dobj = intercepted(new RetrievePersistenceRequest(query), () -> select(query));
		if (!dobj.immutable) {
			return dobj;
		}
		// a cached read is shared by the reads after it: the caller gets its own rows to change
		WritableDataObject copy = new WritableDataObject();
		for (List<Row> rows : dobj.rows.values()) {
			for (Row r : rows) {
				copy.addLoadedRow((Row) r.clone());
			}
		}
		return copy;
	}

	private static DataObjectImpl select(SelectQuery query) throws DataAccessException {
		SelectQuery sq = (SelectQuery) query.clone();
		List<Column> wanted = new ArrayList<>();
		List<Column> stars = new ArrayList<>();
		for (Column c : new ArrayList<>(sq.getSelectColumns())) {
			if ("*".equals(c.getColumnName()) && c.getFunction() == 0) {
				boolean expanded = false;
				for (Table t : sq.getTableList()) {
					if (t instanceof DerivedTable || (c.getTableAlias() != null && !c.getTableAlias().equals(t.getTableAlias()))) {
						continue;
					}
					TableDefinition td = definition(t.getTableName());
					if (td != null) {
						for (String name : td.getColumnNames()) {
							wanted.add(new Column(t.getTableAlias(), name));
						}
						expanded = true;
					}
				}
				if (!expanded) {
					stars.add(c);
				}
			} else {
				wanted.add(c);
			}
		}
		sq.getSelectColumns().clear();
		List<Column> aliased = new ArrayList<>();
		for (int i = 0; i < wanted.size(); i++) {
			Column c = (Column) wanted.get(i).clone();
			c.setColumnAlias("c" + (i + 1));
			aliased.add(c);
			sq.addSelectColumn(c);
		}
		for (Column s : stars) {
			sq.addSelectColumn(s);
		}
		Map<String, String> aliasToTable = new LinkedHashMap<>();
		for (Table t : sq.getTableList()) {
			aliasToTable.put(t.getTableAlias(), t.getTableName());
		}
		WritableDataObject dobj = new WritableDataObject();
		String sql;
		try {
			sql = generator().getSQLForSelect(sq);
		} catch (Exception e) {
			throw new DataAccessException("cannot build the select query", e);
		}
		try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			Map<String, Map<List<Object>, Row>> seen = new LinkedHashMap<>();
			while (rs.next()) {
				Map<String, Row> rows = new LinkedHashMap<>();
				for (int i = 0; i < aliased.size(); i++) {
					Column c = wanted.get(i);
					String alias = c.getTableAlias() != null ? c.getTableAlias() : sq.getTableList().get(0).getTableAlias();
					String table = aliasToTable.getOrDefault(alias, alias);
					String name = c.getFunction() == 0 ? c.getColumnName() : c.getColumnAlias();
					rows.computeIfAbsent(alias, a -> new Row(table)).load(name, rs.getObject(i + 1));
				}
				for (int i = aliased.size() + 1; i <= md.getColumnCount(); i++) {
					String alias = stars.get(0).getTableAlias() != null ? stars.get(0).getTableAlias() : sq.getTableList().get(0).getTableAlias();
					rows.computeIfAbsent(alias, a -> new Row(aliasToTable.getOrDefault(a, a))).load(md.getColumnLabel(i), rs.getObject(i));
				}
				for (Map.Entry<String, Row> e : rows.entrySet()) {
					Row r = e.getValue();
					List<Object> key = new ArrayList<>();
					boolean allNull = true;
					for (String pk : r.getPKColumns()) {
						Object v = r.get(pk);
						key.add(v);
						allNull &= v == null;
					}
					if (allNull && rows.size() > 1) {
						continue;
					}
					Map<List<Object>, Row> perTable = seen.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>());
					if (!perTable.containsKey(key) || allNull) {
						perTable.put(key, r);
						clearUnique(r);
						dobj.addLoadedRow(r);
					}
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
		}
		return dobj;
	}

	private static void clearUnique(Row r) {
		for (Map.Entry<String, Object> e : r.getValueMap().entrySet()) {
			if (e.getValue() instanceof UniqueValueHolder) {
				e.setValue(null);
			}
		}
	}

	static TableDefinition definition(String tableName) {
		try {
			return MetaDataUtil.getTableDefinitionByName(tableName);
		} catch (Exception e) {
			return null;
		}
	}

	// ---- writes

	public static DataObject add(DataObject dobj) throws DataAccessException {
		return intercepted(new CreatePersistenceRequest(dobj), () -> save(dobj));
	}

	public static DataObject update(DataObject dobj) throws DataAccessException {
		return intercepted(new ModifyPersistenceRequest(dobj), () -> save(dobj));
	}

	/** A read or write, run after the persistence interceptors. */
	interface Write<T> {
		T run() throws DataAccessException;
	}

	private static final ThreadLocal<Write<?>> WRITE = new ThreadLocal<>();
	private static volatile PersistenceInterceptor chain;
	private static volatile String chainNames;
	private static volatile boolean interceptorsInPlace = true;
	/** The end of the chain: runs the read or write. */
	private static final PersistenceInterceptor RUN = new PersistenceInterceptor() {
		public String getInterceptorName() {
			return "write";
		}

		public void setNextInterceptor(PersistenceInterceptor pi) {
		}

		public void setBeanConfiguration(DataObject beanDO) {
		}

		public Object process(PersistenceRequest r) throws DataAccessException {
			return WRITE.get().run();
		}

		public void cleanup() {
		}
	};

	/**
	 * Puts the interceptors of "persistence.interceptors" in place, or takes them out (reads and writes then run
	 * directly). The service loader puts them in place once its services have started, as they may need what the
	 * services set up (the cache interceptor needs the cache segments).
	 */
	public static void setInterceptorsInPlace(boolean inPlace) {
		interceptorsInPlace = inPlace;
	}

	/**
	 * Runs a read or write through the chain of interceptors named (comma separated) by the setting
	 * "persistence.interceptors", built again when that setting changes. Each gets a BeanInterceptor row and, as
	 * BeanInterceptorProperties and as BeanProperties rows, the settings "persistence.interceptor.NAME.PROPERTY" (NAME =
	 * its class' simple name). As in the framework's persistence bean, a write called with no transaction on the
	 * thread runs in one of its own, so interceptors can hook its commit. Calls made inside the chain (by an
	 * interceptor) do not pass it again.
	 */
	static <T> T intercepted(PersistenceRequest request, Write<T> write) throws DataAccessException {
		Write<?> outer = WRITE.get();
		WRITE.set(write);
		TransactionManager own = null;
		TransactionManager tm;
		try {
			tm = RelationalAPI.getInstance().getTransactionManager();
		} catch (Exception e) {
			tm = null;
		}
		try {
			if (tm != null && request.getOperationType() != PersistenceRequest.RETRIEVE && tm.getStatus() == Status.STATUS_NO_TRANSACTION) {
				tm.begin();
				own = tm;
			}
			// what the interceptors read or write while they handle a request reaches the database directly
			@SuppressWarnings("unchecked")
			T result = (T) (interceptorsInPlace && outer == null ? chain() : RUN).process(request);
			if (own != null) {
				TransactionManager tm2 = own;
				own = null;
				tm2.commit();
			}
			return result;
		} catch (DataAccessException e) {
			throw e;
		} catch (Exception e) {
			throw new DataAccessException(e.getMessage(), e);
		} finally {
			WRITE.set(outer);
			if (own != null) {
				try {
					own.rollback();
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "rollback of the write's own transaction failed", e);
				}
			}
		}
	}

	private static synchronized PersistenceInterceptor chain() throws DataAccessException {
		String names = com.zoho.conf.Configuration.getString("persistence.interceptors", "");
		if (chain != null && names.equals(chainNames)) {
			return chain;
		}
		PersistenceInterceptor next = RUN;
		String[] classes = names.isEmpty() ? new String[0] : names.split(",");
		for (int i = classes.length - 1; i >= 0; i--) {
			try {
				PersistenceInterceptor pi = (PersistenceInterceptor) Class.forName(classes[i].trim()).getDeclaredConstructor().newInstance();
				DataObject beanDO = new WritableDataObject();
				Row incp = new Row("BeanInterceptor");
				incp.set("BEAN_INCP_ID", 1L);
				beanDO.addRow(incp);
				String prefix = "persistence.interceptor." + pi.getClass().getSimpleName() + ".";
				for (String key : com.zoho.conf.Configuration.keys()) {
					if (key.startsWith(prefix)) {
						Row r = new Row("BeanInterceptorProperties");
						r.set("BEAN_INCP_ID", 1L);
						r.set("PROPERTY", key.substring(prefix.length()));
						r.set("VALUE", com.zoho.conf.Configuration.getString(key));
						beanDO.addRow(r);
						// the same setting as a property of the bean the interceptor sits on
						Row b = new Row("BeanProperties");
						b.set("PROPERTY", key.substring(prefix.length()));
						b.set("VALUE", com.zoho.conf.Configuration.getString(key));
						beanDO.addRow(b);
					}
				}
				pi.setBeanConfiguration(beanDO);
				pi.setNextInterceptor(next);
				next = pi;
			} catch (ReflectiveOperationException e) {
				throw new DataAccessException(e);
			}
		}
		chain = next;
		chainNames = names;
		return chain;
	}

	/** Carries out the pending operations of the DataObject in order. */
	static DataObject save(DataObject dataObject) throws DataAccessException {
		DataObjectImpl dobj = (DataObjectImpl) dataObject;
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			for (DataObjectImpl.Operation op : new ArrayList<>(dobj.getOperations())) {
				switch (op.op) {
				case INSERT:
					insert(conn, op.row);
					break;
				case UPDATE:
					Map<String, Object> changed = resolved(op.row.getChangedValues());
					if (!changed.isEmpty()) {
						execute(conn, generator().getSQLForUpdate(op.row.getTableName(), changed, pkCriteria(op.row)));
					}
					break;
				default:
					execute(conn, generator().getSQLForDelete(op.row.getTableName(), pkCriteria(op.row)));
				}
				op.row.clearChanges();
			}
			for (String t : dobj.getTableNames()) {
				for (java.util.Iterator<Row> it = dobj.getRows(t); it.hasNext();) {
					resolveHolders(it.next());
				}
			}
			dobj.clearOperations();
			return dobj;
		} catch (DataAccessException e) {
			throw e;
		} catch (Exception e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	private static Map<String, Object> resolved(Map<String, Object> values) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getValue() instanceof UniqueValueHolder) {
				Object v = ((UniqueValueHolder) e.getValue()).getValue();
				if (v != null) {
					m.put(e.getKey(), v);
				}
			} else {
				m.put(e.getKey(), e.getValue());
			}
		}
		return m;
	}

	private static Criteria pkCriteria(Row row) {
		Criteria c = null;
		for (String pk : row.getPKColumns()) {
			Criteria one = new Criteria(new Column(row.getTableName(), pk), plain(row.get(pk)), QueryConstants.EQUAL);
			c = c == null ? one : c.and(one);
		}
		return c;
	}

	private static void insert(Connection conn, Row row) throws Exception {
		TableDefinition td = definition(row.getTableName());
		// a generated column whose generator the persistence settings name (SequenceGenerator.GENERATOR-NAME) takes that generator's next value
		for (Map.Entry<String, Object> e : row.getValueMap().entrySet()) {
			ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(e.getKey());
			if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() == null && cd != null && cd.getUniqueValueGeneration() != null
					&& PersistenceInitializer.getConfigurationValue("SequenceGenerator." + cd.getUniqueValueGeneration()) != null) {
				((UniqueValueHolder) e.getValue()).setValue(SequenceGeneratorRepository.get(cd.getUniqueValueGeneration()).nextValue());
			}
		}
		Map<String, Object> values = resolved(row.getValueMap());
		if (td != null) {
			for (ColumnDefinition cd : td.getColumnList()) {
				if (!values.containsKey(cd.getColumnName()) && cd.getDefaultValue() != null && cd.getUniqueValueGeneration() == null) {
					values.put(cd.getColumnName(), cd.getDefaultValue());
					row.load(cd.getColumnName(), cd.getDefaultValue());
				}
			}
		}
		String sql = generator().getSQLForInsert(row.getTableName(), values);
		LOGGER.log(Level.FINE, sql);
		try (Statement st = conn.createStatement()) {
			st.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
			for (Map.Entry<String, Object> e : row.getValueMap().entrySet()) {
				if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() == null) {
					try (ResultSet keys = st.getGeneratedKeys()) {
						if (keys.next()) {
							UniqueValueHolder h = (UniqueValueHolder) e.getValue();
							// PostgreSQL hands back the whole row: the generated column by its name
							Object key = keys.getMetaData().getColumnCount() > 1 ? keys.getObject(e.getKey()) : keys.getObject(1);
							ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(e.getKey());
							Object v = cd != null && "INTEGER".equalsIgnoreCase(cd.getDataType()) ? (Object) ((Number) key).intValue() : (Object) ((Number) key).longValue();
							h.setValue(v);
							e.setValue(v);
						}
					}
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	/** References to values generated on insert now hold the values. */
	private static void resolveHolders(Row row) {
		for (Map.Entry<String, Object> e : row.getValueMap().entrySet()) {
			if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() != null) {
				e.setValue(((UniqueValueHolder) e.getValue()).getValue());
			}
		}
	}

	static int execute(Connection conn, String sql) throws DataAccessException {
		LOGGER.log(Level.FINE, sql);
		try (Statement st = conn.createStatement()) {
			return st.executeUpdate(sql);
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
		}
	}

	static int execute(String sql) throws DataAccessException {
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			return execute(conn, sql);
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}

	public static int update(UpdateQuery uq) throws DataAccessException {
		try {
			return execute(generator().getSQLForUpdate(uq.getTableName(), resolved(uq.getUpdateColumns()), uq.getCriteria(), uq.getJoins()));
		} catch (DataAccessException e) {
			throw e;
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	public static int delete(Criteria criteria) throws DataAccessException {
		return delete(criteria.getTableAliases().get(0), criteria);
	}

	public static int delete(String tableName, Criteria criteria) throws DataAccessException {
		try {
			return execute(generator().getSQLForDelete(tableName, criteria));
		} catch (DataAccessException e) {
			throw e;
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	public static int delete(DeleteQuery dq) throws DataAccessException {
		return intercepted(new DeletePersistenceRequest(dq), () -> deleteNow(dq));
	}

	private static int deleteNow(DeleteQuery dq) throws DataAccessException {
		try {
			return execute(generator().getSQLForDelete(dq));
		} catch (DataAccessException e) {
			throw e;
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}

	// ---- tables

	/** Creates the table of a definition (and its indexes) unless it exists. */
	public static void createTable(TableDefinition td) throws DataAccessException {
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			boolean exists;
			try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, td.getTableName(), null)) {
				exists = rs.next();
			}
			if (!exists) {
				execute(conn, generator().getSQLForCreateTable(td));
				for (IndexDefinition idx : td.getIndexes()) {
					execute(conn, generator().getSQLForIndex(td.getTableName(), idx));
				}
			}
		} catch (DataAccessException e) {
			throw e;
		} catch (Exception e) {
			throw new DataAccessException("cannot create " + td.getTableName(), e);
		}
	}

	/** Creates every non-template table of a data dictionary that does not exist yet. */
	public static void createTables(DataDictionary dd) throws DataAccessException {
		for (TableDefinition td : dd.getTableDefinitions()) {
			if (!td.isTemplate() && td.creatable()) {
				createTable(td);
			}
		}
	}

	/** Creates the instance TEMPLATE_instanceName of a template table. */
	public static void createTableInstance(String templateTableName, String instanceName, Object options) throws DataAccessException {
		try {
			TableDefinition template = MetaDataUtil.getTableDefinitionByName(templateTableName);
			if (template == null) {
				throw new DataAccessException("Unknown template table " + templateTableName);
			}
			TableDefinition instance = template.instanceFor(templateTableName + "_" + instanceName);
			List<ForeignKeyDefinition> fks = new ArrayList<>();
			for (ForeignKeyDefinition fk : instance.getForeignKeyList()) {
				TableDefinition master = MetaDataUtil.getTableDefinitionByName(fk.getMasterTableName());
				fks.add(fk.withMaster(instance.getTableName(), master != null && master.isTemplate() ? fk.getMasterTableName() + "_" + instanceName : fk.getMasterTableName()));
			}
			instance.setForeignKeys(fks);
			createTable(instance);
			TemplateMetaHandler h = MetaDataUtil.getTemplateHandler(template.getModuleName());
			if (h != null) {
				h.addTemplateInstance(templateTableName, instanceName);
			}
		} catch (DataAccessException e) {
			throw e;
		} catch (Exception e) {
			throw new DataAccessException(e);
		}
	}
}
