package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;
import javax.transaction.TransactionManager;

/**
 * Reads and writes the rows of the tables of the loaded data dictionaries, over JDBC on the data source the framework
 * was started with, with the SQL of the RelationalAPI's adapter (values as parameters). A criteria on a table other
 * than the one read is met through the foreign keys between the two.
 */
public class DataAccess {

    private static final Logger OUT = Logger.getLogger(DataAccess.class.getName());

    private static DataSource dataSource;
    private static TransactionManager transactionManager;
    /** The last value given by each generator of unique values. */
    private static final Map<String, Long> generatedValues = new HashMap<>();

    public static void setDataSource(DataSource ds) {
        dataSource = ds;
    }

    public static void setTransactionManager(TransactionManager tm) {
        transactionManager = tm;
    }

    public static TransactionManager getTransactionManager() {
        return transactionManager;
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Adds the dictionary to the loaded ones and creates its tables that the database does not hold yet. */
    public static void addDataDictionary(DataDictionary dd) throws DataAccessException {
        MetaDataUtil.addDataDictionaryConfiguration(dd);
        createTables(dd.getName());
    }

    private static SQLGenerator generator() {
        return RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
    }

    private static TableDefinition definition(String tableName) throws DataAccessException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td == null) {
            throw new DataAccessException("No data dictionary defines the table " + tableName);
        }
        return td;
    }

    // ---- reading

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return get(Collections.singletonList(tableName), criteria);
    }

    /**
     * The rows of the tables (the first table joined with each of the others through a foreign key, left) that meet
     * the criteria; a table that the criteria names and the list does not is joined too.
     */
    public static DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
        List<String> joined = new ArrayList<>(Collections.singletonList(tableNames.get(0)));
        List<String> wanted = new ArrayList<>(tableNames);
        collectTables(criteria, wanted);
        for (String tableName : wanted) {
            if (!joined.contains(tableName)) {
                query.addJoin(join(joined, tableName, tableNames.contains(tableName) ? Join.LEFT_JOIN : Join.INNER_JOIN));
                joined.add(tableName);
            }
        }
        for (String tableName : tableNames) {
            query.addSelectColumn(Column.getColumn(tableName, "*"));
        }
        query.setCriteria(criteria);
        return get(query);
    }

    private static void collectTables(Criteria criteria, List<String> tableNames) {
        if (criteria == null) {
            return;
        }
        if (criteria.getOperator() != null) {
            collectTables(criteria.getLeftCriteria(), tableNames);
            collectTables(criteria.getRightCriteria(), tableNames);
        } else if (criteria.getColumn().getTableAlias() != null && !tableNames.contains(criteria.getColumn().getTableAlias())) {
            tableNames.add(criteria.getColumn().getTableAlias());
        }
    }

    /** The join of a table with one of the joined tables, through the first foreign key between them. */
    public static Join join(List<String> joined, String tableName, int joinType) throws DataAccessException {
        for (String other : joined) {
            for (ForeignKeyDefinition fk : definition(tableName).getForeignKeyList()) {
                if (fk.getMasterTableName().equals(other)) {
                    return new Join(other, tableName, fk.getFkRefColumns().toArray(new String[0]), fk.getFkColumns().toArray(new String[0]), joinType);
                }
            }
            for (ForeignKeyDefinition fk : definition(other).getForeignKeyList()) {
                if (fk.getMasterTableName().equals(tableName)) {
                    return new Join(other, tableName, fk.getFkColumns().toArray(new String[0]), fk.getFkRefColumns().toArray(new String[0]), joinType);
                }
            }
        }
        throw new DataAccessException("No foreign key joins " + tableName + " with " + joined);
    }

    /**
     * The rows of the query's tables: each selected column (or "*" of a table) is read into the row of its table;
     * a table's row whose primary key was not found (a left join that met nothing) is left out, and a row read twice
     * is held once.
     */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        Map<String, String> tableOfAlias = new HashMap<>();
        tableOfAlias.put(query.getTable().getTableAlias(), query.getTable().getTableName());
        for (Join join : query.getJoins()) {
            tableOfAlias.put(join.getReferencedTable().getTableAlias(), join.getReferencedTable().getTableName());
        }
        SelectQuery expanded = new SelectQueryImpl(query.getTable());
        query.getJoins().forEach(expanded::addJoin);
        expanded.setCriteria(query.getCriteria());
        expanded.setDistinct(query.isDistinct());
        expanded.setGroupByClause(query.getGroupByClause());
        List<String[]> read = new ArrayList<>();
        for (Column column : query.getSelectColumns()) {
            String alias = column.getTableAlias() == null ? query.getTable().getTableAlias() : column.getTableAlias();
            List<String> names = new ArrayList<>();
            if ("*".equals(column.getColumnName())) {
                definition(tableOfAlias.get(alias)).getColumnList().forEach(cd -> names.add(cd.getColumnName()));
            } else {
                names.add(column.getColumnName());
            }
            for (String name : names) {
                expanded.addSelectColumn(Column.getColumn(alias, name));
                read.add(new String[] {alias, name});
            }
        }
        SQLGenerator.Sql sql = new SQLGenerator.Sql();
        try {
            generator().select(sql, expanded);
        } catch (QueryConstructionException e) {
            throw new DataAccessException("Cannot read " + query + ": " + e.getMessage(), e);
        }
        // a read is cached (while the cache repository caches) under its SQL and values, with the tables it reads
        CacheRepository cache = CacheManager.getCacheRepository();
        String cacheKey = cache != null && cache.getCachingStatus() ? sql.text + " " + sql.params : null;
        Object cached = cacheKey == null ? null : cache.getFromCache(cacheKey);
        if (cached != null) {
            return (DataObject) cached;
        }
        WritableDataObject dob = new WritableDataObject();
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement statement = prepare(connection, sql); ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    Map<String, Row> rows = new LinkedHashMap<>();
                    for (int i = 0; i < read.size(); i++) {
                        String alias = read.get(i)[0];
                        rows.computeIfAbsent(alias, a -> new Row(tableOfAlias.get(a))).set(read.get(i)[1], rs.getObject(i + 1));
                    }
                    for (Row row : rows.values()) {
                        Row clean = (Row) row.clone();
                        if (isFound(clean) && dob.getRow(clean.getTableName(), keyOf(clean)) == null) {
                            dob.addRow(clean);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read " + query + ": " + e.getMessage(), e);
        }
        dob.clearOperations();
        if (cacheKey != null) {
            cache.addToCache(cacheKey, copyOf(dob), new ArrayList<>(new LinkedHashSet<>(tableOfAlias.values())));
        }
        return dob;
    }

    /** A DataObject holding copies of the rows of the given one, with no operations recorded. */
    private static WritableDataObject copyOf(DataObject source) throws DataAccessException {
        WritableDataObject copy = new WritableDataObject();
        for (Iterator<?> it = source.getRows(null); it.hasNext();) {
            copy.addRow((Row) ((Row) it.next()).clone());
        }
        copy.clearOperations();
        return copy;
    }

    private static PreparedStatement prepare(Connection connection, SQLGenerator.Sql sql) throws SQLException {
        OUT.log(Level.FINE, "{0} {1}", new Object[] {sql.text, sql.params});
        PreparedStatement statement = connection.prepareStatement(sql.text.toString());
        for (int i = 0; i < sql.params.size(); i++) {
            statement.setObject(i + 1, sql.params.get(i));
        }
        return statement;
    }

    private static List<String> primaryKey(String tableName) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        return td == null ? new ArrayList<>() : td.getPrimaryKey().getColumnList();
    }

    private static boolean isFound(Row row) {
        for (String column : primaryKey(row.getTableName())) {
            if (row.get(column) == null) {
                return false;
            }
        }
        return true;
    }

    /** A row holding only the primary-key values of the given row (all its values for a table with no key known). */
    private static Row keyOf(Row row) {
        List<String> key = primaryKey(row.getTableName());
        Row condition = new Row(row.getTableName());
        for (String column : condition.getColumns()) {
            condition.set(column, null);
        }
        for (String column : key.isEmpty() ? row.getColumns() : key) {
            condition.set(column, row.getOriginalValue(column) != null ? row.getOriginalValue(column) : row.get(column));
        }
        return condition;
    }

    private static Criteria keyCriteria(Row row) {
        Row key = keyOf(row);
        Criteria criteria = null;
        for (String column : primaryKey(row.getTableName()).isEmpty() ? row.getColumns() : primaryKey(row.getTableName())) {
            Object value = key.get(column) instanceof Row.Pending ? null : key.get(column); // a new row's key: none yet
            Criteria part = new Criteria(Column.getColumn(row.getTableName(), column), value, QueryConstants.EQUAL);
            criteria = criteria == null ? part : criteria.and(part);
        }
        return criteria;
    }

    // ---- writing

    public static void add(DataObject dataObject) throws DataAccessException {
        add(dataObject, true);
    }

    /** Inserts every row of the DataObject, the tables that others refer to first. */
    public static void add(DataObject dataObject, boolean notify) throws DataAccessException {
        fillGeneratedValues(dataObject);
        List<Row> rows = new ArrayList<>();
        for (Iterator<?> it = dataObject.getRows(null); it.hasNext();) {
            rows.add((Row) it.next());
        }
        write(sortByReference(rows, false), new ArrayList<>(), new ArrayList<>());
        ((WritableDataObject) dataObject).clearOperations();
    }

    public static void update(DataObject dataObject) throws DataAccessException {
        update(dataObject, true);
    }

    /** Writes the inserts, updates and deletes the DataObject recorded, then forgets them. */
    public static void update(DataObject dataObject, boolean notify) throws DataAccessException {
        WritableDataObject dob = (WritableDataObject) dataObject;
        fillGeneratedValues(dob);
        write(sortByReference(actionRows(dob, "insert"), false), actionRows(dob, "update"), sortByReference(actionRows(dob, "delete"), true));
        dob.clearOperations();
    }

    private static List<Row> actionRows(WritableDataObject dob, String operation) {
        List<Row> rows = new ArrayList<>();
        Map<String, List<ActionInfo>> actions = dob.getActionsFor(operation);
        if (actions != null) {
            actions.values().forEach(list -> list.forEach(info -> rows.add(info.getValue())));
        }
        return rows;
    }

    /** The rows ordered so that a table comes after the tables it refers to (before them when reversed). */
    private static List<Row> sortByReference(List<Row> rows, boolean reversed) {
        List<String> order = new ArrayList<>();
        rows.forEach(row -> addInReferenceOrder(row.getTableName(), order, new ArrayList<>()));
        List<Row> sorted = new ArrayList<>(rows);
        sorted.sort((a, b) -> Integer.compare(order.indexOf(a.getTableName()), order.indexOf(b.getTableName())) * (reversed ? -1 : 1));
        return sorted;
    }

    private static void addInReferenceOrder(String tableName, List<String> order, List<String> visiting) {
        if (order.contains(tableName) || visiting.contains(tableName)) {
            return;
        }
        visiting.add(tableName);
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td != null) {
            td.getForeignKeyList().forEach(fk -> addInReferenceOrder(fk.getMasterTableName(), order, visiting));
        }
        order.add(tableName);
    }

    private static void write(List<Row> inserts, List<Row> updates, List<Row> deletes) throws DataAccessException {
        try (Connection connection = dataSource.getConnection()) {
            connection.setAutoCommit(false);
            try {
                for (Row row : inserts) {
                    List<Object> values = new ArrayList<>();
                    row.getColumns().forEach(column -> values.add(row.get(column)));
                    execute(generator().insert(row.getTableName(), row.getColumns(), values), connection);
                }
                for (Row row : updates) {
                    Map<Column, Object> changed = new LinkedHashMap<>();
                    row.getColumns().forEach(column -> changed.put(Column.getColumn(row.getTableName(), column), row.get(column)));
                    execute(generator().update(row.getTableName(), changed, keyCriteria(row)), connection);
                }
                for (Row row : deletes) {
                    execute(generator().delete(deleteQuery(row.getTableName(), keyCriteria(row)), null), connection);
                }
                connection.commit();
                List<String> written = new ArrayList<>();
                for (List<Row> rows : List.of(inserts, updates, deletes)) {
                    rows.forEach(row -> written.add(row.getTableName()));
                }
                dropCachedReads(written);
            } catch (SQLException | QueryConstructionException e) {
                connection.rollback();
                throw e;
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new DataAccessException("Cannot write rows: " + e.getMessage(), e);
        }
    }

    /** Drops the cached reads of the tables written to, and of the tables whose foreign keys refer to them (a delete cascades). */
    private static void dropCachedReads(List<String> tableNames) {
        CacheRepository cache = CacheManager.getCacheRepository();
        if (cache == null) {
            return;
        }
        LinkedHashSet<String> changed = new LinkedHashSet<>(tableNames);
        for (int added = -1; added != changed.size();) {
            added = changed.size();
            for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
                if (td.getForeignKeyList().stream().anyMatch(fk -> changed.contains(fk.getMasterTableName()))) {
                    changed.add(td.getTableName());
                }
            }
        }
        cache.changeCacheForChangeInTables(new OperationInfo(new ArrayList<>(changed)));
    }

    private static int execute(SQLGenerator.Sql sql, Connection connection) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql)) {
            return statement.executeUpdate();
        }
    }

    private static int execute(SQLGenerator.Sql sql) throws DataAccessException {
        try (Connection connection = dataSource.getConnection()) {
            return execute(sql, connection);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot run " + sql.text + ": " + e.getMessage(), e);
        }
    }

    public static int update(UpdateQuery query) throws DataAccessException {
        try {
            int count = execute(generator().update(query.getTableName(), query.getUpdateColumns(), query.getCriteria()));
            dropCachedReads(List.of(query.getTableName()));
            return count;
        } catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private static DeleteQuery deleteQuery(String tableName, Criteria criteria) {
        DeleteQuery query = new DeleteQueryImpl(tableName);
        query.setCriteria(criteria);
        return query;
    }

    /** Deletes the rows of the criteria's table that meet it. */
    public static int delete(Criteria criteria) throws DataAccessException {
        Criteria first = criteria;
        while (first.getOperator() != null) {
            first = first.getLeftCriteria();
        }
        return delete(first.getColumn().getTableAlias(), criteria);
    }

    /** Deletes the rows of the table that meet the criteria; every row when it is null. */
    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        return delete(deleteQuery(tableName, criteria));
    }

    /** Deletes the row of the table that has the row's primary-key values. */
    public static int delete(Row row) throws DataAccessException {
        return delete(row.getTableName(), keyCriteria(row));
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        try {
            int count = execute(generator().delete(query, primaryKey(query.getTableName())));
            dropCachedReads(List.of(query.getTableName()));
            return count;
        } catch (QueryConstructionException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /**
     * Gives each generated column of the rows that has no value yet the next value of its generator, and every column
     * that holds a new row's Pending value the value generated for it.
     */
    public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        Map<Row.Pending, Long> generated = new HashMap<>();
        for (Iterator<?> it = dataObject.getRows(null); it.hasNext();) {
            Row row = (Row) it.next();
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(row.getTableName());
            for (int i = 1; i <= row.getColumns().size(); i++) {
                ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(row.getColumns().get(i - 1));
                if (row.get(i) instanceof Row.Pending) {
                    Row.Pending pending = (Row.Pending) row.get(i);
                    if (!generated.containsKey(pending)) {
                        generated.put(pending, nextValue(definition(pending.tableName).getColumnDefinitionByName(pending.columnName)));
                    }
                    row.set(i, generated.get(pending));
                } else if (row.get(i) == null && cd != null && cd.getUniqueValueGeneration() != null) {
                    row.set(i, nextValue(cd));
                }
            }
        }
    }

    /** The generator continues after the value given (or after the column's largest stored value, if larger). */
    public static synchronized void setGeneratedValue(String generator, long last) {
        generatedValues.put(generator, last);
    }

    /** One more than the last value the generator gave, or than the column's largest stored value. */
    private static synchronized long nextValue(ColumnDefinition cd) throws DataAccessException {
        String generator = cd.getUniqueValueGeneration().getGeneratorName();
        long last = generatedValues.getOrDefault(generator, 0L);
        SQLGenerator.Sql sql = new SQLGenerator.Sql();
        sql.text.append("SELECT MAX(").append(generator().getDBSpecificColumnName(cd.getColumnName())).append(") FROM ")
                .append(generator().getDBSpecificTableName(cd.getTableName()));
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = prepare(connection, sql);
                ResultSet rs = statement.executeQuery()) {
            rs.next();
            last = Math.max(last, rs.getLong(1));
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read the values of " + generator + ": " + e.getMessage(), e);
        }
        generatedValues.put(generator, last + 1);
        return last + 1;
    }

    // ---- tables

    /** Creates the tables of the module (or dictionary) that the database does not hold yet. */
    public static void createTables(String moduleName) throws DataAccessException {
        DataDictionary dd = MetaDataUtil.getDataDictionary(moduleName);
        if (dd == null) {
            throw new DataAccessException("No data dictionary is loaded for " + moduleName);
        }
        List<String> tableNames = new ArrayList<>();
        dd.getTableDefinitions().forEach(td -> tableNames.add(td.getTableName()));
        createTables(tableNames);
    }

    /** Creates the named tables that the database does not hold yet, the tables that others refer to first. */
    public static void createTables(List tableNames) throws DataAccessException {
        List<String> order = new ArrayList<>();
        for (Object tableName : tableNames) {
            addInReferenceOrder((String) tableName, order, new ArrayList<>());
        }
        for (String tableName : order) {
            if (tableNames.contains(tableName)) {
                createTable(definition(tableName).getModuleName(), definition(tableName));
            }
        }
    }

    public static void createTable(String moduleName, TableDefinition td) throws DataAccessException {
        RelationalAPI api = RelationalAPI.getInstance();
        try (Connection connection = api.getConnection()) {
            for (String existing : api.getDBAdapter().getTables(connection)) {
                if (existing.equalsIgnoreCase(td.getTableName())) {
                    return;
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot list the tables: " + e.getMessage(), e);
        }
        try {
            api.createTable(td, null);
        } catch (SQLException | QueryConstructionException e) {
            throw new DataAccessException("Cannot create table " + td.getTableName() + " of " + moduleName + ": " + e.getMessage(), e);
        }
    }

    /** Drops the tables of the module (or dictionary), those that refer to others first. */
    public static void dropTables(String moduleName) throws DataAccessException {
        DataDictionary dd = MetaDataUtil.getDataDictionary(moduleName);
        if (dd == null) {
            throw new DataAccessException("No data dictionary is loaded for " + moduleName);
        }
        List<String> order = new ArrayList<>();
        dd.getTableDefinitions().forEach(td -> addInReferenceOrder(td.getTableName(), order, new ArrayList<>()));
        Collections.reverse(order);
        try {
            for (String tableName : order) {
                if (dd.getTableDefinitionByName(tableName) != null) {
                    RelationalAPI.getInstance().execute(generator().getSQLForDrop(tableName, false));
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot drop the tables of " + moduleName + ": " + e.getMessage(), e);
        }
    }

    /** Alters the table in the database, unless the query is marked not executable. */
    public static void alterTable(AlterTableQuery atq) throws DataAccessException {
        try {
            if (atq.isExecutable()) {
                RelationalAPI.getInstance().alterTable(atq);
            }
        } catch (SQLException | QueryConstructionException e) {
            throw new DataAccessException("Cannot alter table " + atq.getTableName() + ": " + e.getMessage(), e);
        }
    }

    // ---- conf data

    /** Adds the rows of the DataObject whose primary key the database does not hold yet; returns how many. */
    public static int addNew(DataObject dataObject) throws DataAccessException {
        WritableDataObject missing = new WritableDataObject();
        int count = 0;
        for (Iterator<?> it = dataObject.getRows(null); it.hasNext();) {
            Row row = (Row) it.next();
            if (primaryKey(row.getTableName()).stream().anyMatch(column -> row.get(column) == null)
                    || get(row.getTableName(), keyCriteria(row)).isEmpty()) {
                missing.addRow(row);
                count++;
            }
        }
        add(missing);
        return count;
    }

    /** Stores the error codes of the file (a DO-XML of ErrorCode rows) that the database does not hold yet. */
    public static void loadErrorCodes(URL url) throws DataAccessException {
        DataObject codes;
        try {
            codes = Xml2DoConverter.transform(url, true);
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("Cannot read the error codes " + url + ": " + e.getMessage(), e);
        }
        OUT.log(Level.FINE, "{0} new error codes of {1}", new Object[] {addNew(codes), url});
    }
}
