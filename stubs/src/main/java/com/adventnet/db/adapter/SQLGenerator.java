// Stand-in for the framework's SQL generator (com.adventnet.db.adapter): the query model and table definitions turned
// into SQL. This class writes the SQL PostgreSQL takes; the subclasses change what their database writes otherwise.
// Values go into a parameter list as '?' (see the Sql class); the methods that return plain text for callers that
// run it as it is write each value as an escaped literal instead.
package com.adventnet.db.adapter;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataTypeManager;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SQLGenerator {

    /** SQL text with '?' for each value, and the values in order. */
    public static class Sql {
        public final StringBuilder text = new StringBuilder();
        public final List<Object> params = new ArrayList<>();

        Sql append(Object part) {
            text.append(part);
            return this;
        }

        Sql value(Object value) {
            text.append('?');
            params.add(value);
            return this;
        }
    }

    /** PostgreSQL's reserved key words: names that must be quoted. */
    private static final java.util.Set<String> RESERVED = new java.util.HashSet<>(Arrays.asList(("ALL ANALYSE ANALYZE AND ANY ARRAY AS ASC"
            + " ASYMMETRIC AUTHORIZATION BINARY BOTH CASE CAST CHECK COLLATE COLLATION COLUMN CONCURRENTLY CONSTRAINT CREATE CROSS"
            + " CURRENT_CATALOG CURRENT_DATE CURRENT_ROLE CURRENT_SCHEMA CURRENT_TIME CURRENT_TIMESTAMP CURRENT_USER DEFAULT DEFERRABLE DESC"
            + " DISTINCT DO ELSE END EXCEPT FALSE FETCH FOR FOREIGN FREEZE FROM FULL GRANT GROUP HAVING ILIKE IN INITIALLY INNER INTERSECT"
            + " INTO IS ISNULL JOIN LATERAL LEADING LEFT LIKE LIMIT LOCALTIME LOCALTIMESTAMP NATURAL NOT NOTNULL NULL OFFSET ON ONLY OR ORDER"
            + " OUTER OVERLAPS PLACING PRIMARY REFERENCES RETURNING RIGHT SELECT SESSION_USER SIMILAR SOME SYMMETRIC TABLE TABLESAMPLE THEN TO"
            + " TRAILING TRUE UNION UNIQUE USER USING VARIADIC VERBOSE WHEN WHERE WINDOW WITH").split(" ")));

    /**
     * The name as it is when PostgreSQL takes it unquoted (a plain identifier, not a reserved word: it is folded to
     * lower case), else quoted in lower case; either way the object is the lower-case one.
     */
    public String getDBSpecificTableName(String tableName) {
        return tableName.matches("[A-Za-z_][A-Za-z0-9_]*") && !RESERVED.contains(tableName.toUpperCase()) ? tableName
                : '"' + tableName.toLowerCase() + '"';
    }

    public String getDBSpecificColumnName(String columnName) {
        return getDBSpecificTableName(columnName);
    }

    /** The SQL generator of the table's dynamic columns. */
    public DCSQLGenerator getDCSQLGeneratorForTable(String tableName) {
        return new DCSQLGenerator(this);
    }

    /** The column type of the database for a column of the dictionary. */
    protected String getSQLType(ColumnDefinition cd) {
        String type = DataTypeManager.getBaseType(cd.getDataType());
        switch (type) {
        case "CHAR": case "NCHAR": // as the framework makes them (DataTypeHandler's conversion), the max size a check (lengthCheck)
            return "CITEXT";
        case "SCHAR":
            return cd.getMaxLength() > 0 ? "VARCHAR(" + cd.getMaxLength() + ")" : "TEXT";
        case "TINYINT":
            return "SMALLINT";
        case "FLOAT":
            return "REAL";
        case "DOUBLE":
            return "DOUBLE PRECISION";
        case "DATETIME":
            return "TIMESTAMP";
        case "BLOB": case "SBLOB":
            return "BYTEA";
        default:
            return type;
        }
    }

    /** A value written into SQL text: strings quoted with quotes doubled, numbers and booleans as they are. */
    protected String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /** The SQL text with each '?' replaced by its value as a literal. */
    public String inline(Sql sql) {
        StringBuilder text = new StringBuilder();
        int next = 0;
        for (char c : sql.text.toString().toCharArray()) {
            text.append(c == '?' ? literal(sql.params.get(next++)) : String.valueOf(c));
        }
        return text.toString();
    }

    /** The SELECT as one statement, ended by ';' (PKIStartDBPreProcessor cuts that last character off to embed it). */
    public String getSQLForSelect(Query query) throws QueryConstructionException {
        Sql sql = new Sql();
        select(sql, (SelectQuery) query);
        return inline(sql) + ";";
    }

    public String getSQLForUpdate(String tableName, Map updateColumns, Criteria criteria) throws QueryConstructionException {
        return inline(update(tableName, updateColumns, criteria));
    }

    public String formWhereClause(Criteria criteria) throws QueryConstructionException {
        Sql sql = new Sql();
        where(sql, criteria);
        return inline(sql);
    }

    public void select(Sql sql, SelectQuery query) throws QueryConstructionException {
        sql.append("SELECT ").append(query.isDistinct() ? "DISTINCT " : "");
        List<Column> columns = query.getSelectColumns();
        if (columns.isEmpty()) {
            throw new QueryConstructionException("No select column in " + query);
        }
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ");
            column(sql, columns.get(i));
        }
        sql.append(" FROM ");
        table(sql, query.getTable());
        for (Join join : query.getJoins()) {
            join(sql, join);
        }
        if (query.getCriteria() != null) {
            sql.append(" WHERE ");
            where(sql, query.getCriteria());
        }
        if (query.getGroupByClause() != null) {
            sql.append(" GROUP BY ");
            List<GroupByColumn> groupBy = query.getGroupByClause().getGroupByColumns();
            for (int i = 0; i < groupBy.size(); i++) {
                sql.append(i == 0 ? "" : ", ");
                column(sql, groupBy.get(i).getColumn());
            }
            if (query.getGroupByClause().getCriteria() != null) {
                sql.append(" HAVING ");
                where(sql, query.getGroupByClause().getCriteria());
            }
        }
    }

    protected void table(Sql sql, Table table) throws QueryConstructionException {
        if (table instanceof DerivedTable) {
            sql.append("(");
            select(sql, (SelectQuery) ((DerivedTable) table).getSubQuery());
            sql.append(") ").append(getDBSpecificTableName(table.getTableAlias()));
            return;
        }
        sql.append(getDBSpecificTableName(table.getTableName()));
        if (!table.getTableAlias().equals(table.getTableName())) {
            sql.append(" ").append(getDBSpecificTableName(table.getTableAlias()));
        }
    }

    protected void join(Sql sql, Join join) throws QueryConstructionException {
        sql.append(join.getJoinType() == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
        table(sql, join.getReferencedTable());
        sql.append(" ON ");
        if (join.getCriteria() != null) {
            where(sql, join.getCriteria());
            return;
        }
        String base = getDBSpecificTableName(join.getBaseTable().getTableAlias());
        String referenced = getDBSpecificTableName(join.getReferencedTable().getTableAlias());
        for (int i = 0; i < join.getBaseTableColumns().length; i++) {
            sql.append(i == 0 ? "" : " AND ").append(base).append('.').append(getDBSpecificColumnName(join.getBaseTableColumns()[i]))
                    .append(" = ").append(referenced).append('.').append(getDBSpecificColumnName(join.getReferencedTableColumns()[i]));
        }
    }

    protected void column(Sql sql, Column column) throws QueryConstructionException {
        if (column instanceof DerivedColumn) {
            sql.append("(");
            select(sql, ((DerivedColumn) column).getSubQuery());
            sql.append(")");
        } else if (column.getFunctionName() != null) {
            sql.append(column.getFunctionName()).append("(");
            Object[] arguments = column.getFunctionArguments();
            for (int i = 0; i < arguments.length; i++) {
                sql.append(i == 0 ? "" : ", ");
                if (arguments[i] instanceof Column) {
                    column(sql, (Column) arguments[i]);
                } else {
                    sql.value(arguments[i]);
                }
            }
            sql.append(")");
        } else {
            if (column.getTableAlias() != null) {
                sql.append(getDBSpecificTableName(column.getTableAlias())).append('.');
            }
            sql.append("*".equals(column.getColumnName()) ? "*" : getDBSpecificColumnName(column.getColumnName()));
        }
    }

    public void where(Sql sql, Criteria criteria) throws QueryConstructionException {
        if (criteria.getOperator() != null) {
            sql.append("(");
            where(sql, criteria.getLeftCriteria());
            sql.append(" ").append(criteria.getOperator()).append(" ");
            where(sql, criteria.getRightCriteria());
            sql.append(")");
            return;
        }
        Object value = criteria.getValue();
        boolean lower = !criteria.isCaseSensitive() && !(value instanceof Number);
        sql.append("(").append(lower ? "LOWER(" : "");
        column(sql, criteria.getColumn());
        sql.append(lower ? ")" : "");
        switch (criteria.getComparator()) {
        case QueryConstants.EQUAL:
        case QueryConstants.NOT_EQUAL:
            boolean equal = criteria.getComparator() == QueryConstants.EQUAL;
            if (value == null) {
                sql.append(equal ? " IS NULL" : " IS NOT NULL");
            } else {
                sql.append(value instanceof DerivedColumn ? (equal ? " IN " : " NOT IN ") : (equal ? " = " : " <> "));
                operand(sql, value, lower);
            }
            break;
        case QueryConstants.LIKE:
            sql.append(" LIKE ");
            operand(sql, value.toString().replace("%", "\\%").replace("_", "\\_").replace('*', '%').replace('?', '_'), lower);
            break;
        case QueryConstants.CONTAINS:
            sql.append(" LIKE ");
            operand(sql, "%" + value.toString().replace("%", "\\%").replace("_", "\\_") + "%", lower);
            break;
        case QueryConstants.GREATER_THAN:
            sql.append(" > ");
            operand(sql, value, lower);
            break;
        case QueryConstants.IN:
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            if (values.isEmpty()) {
                throw new QueryConstructionException("No value for IN in " + criteria);
            }
            sql.append(" IN (");
            int i = 0;
            for (Object candidate : values) {
                sql.append(i++ == 0 ? "" : ", ");
                operand(sql, candidate, lower);
            }
            sql.append(")");
            break;
        default:
            throw new QueryConstructionException("Unknown comparator in " + criteria);
        }
        sql.append(")");
    }

    private void operand(Sql sql, Object value, boolean lower) throws QueryConstructionException {
        if (value instanceof Column) {
            sql.append(lower ? "LOWER(" : "");
            column(sql, (Column) value);
            sql.append(lower ? ")" : "");
        } else {
            sql.append(lower ? "LOWER(" : "").value(value).append(lower ? ")" : "");
        }
    }

    public Sql insert(String tableName, List<String> columns, List<Object> values) {
        Sql sql = new Sql().append("INSERT INTO ").append(getDBSpecificTableName(tableName)).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(getDBSpecificColumnName(columns.get(i)));
        }
        sql.append(") VALUES (");
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "" : ", ").value(values.get(i));
        }
        return sql.append(")");
    }

    public Sql update(String tableName, Map updateColumns, Criteria criteria) throws QueryConstructionException {
        Sql sql = new Sql().append("UPDATE ").append(getDBSpecificTableName(tableName)).append(" SET ");
        int i = 0;
        for (Object entry : updateColumns.entrySet()) {
            Map.Entry<?, ?> column = (Map.Entry<?, ?>) entry;
            sql.append(i++ == 0 ? "" : ", ").append(getDBSpecificColumnName(((Column) column.getKey()).getColumnName())).append(" = ");
            if (column.getValue() instanceof Column) {
                column(sql, (Column) column.getValue());
            } else {
                sql.value(column.getValue());
            }
        }
        if (criteria != null) {
            sql.append(" WHERE ");
            where(sql, criteria);
        }
        return sql;
    }

    /**
     * A DELETE of the table's rows that meet the criteria; with joins, of the rows whose primary key a SELECT over the
     * joins finds (read through a derived table, which MySQL needs to select from the table it deletes from).
     */
    public Sql delete(DeleteQuery query, List<String> primaryKey) throws QueryConstructionException {
        Sql sql = new Sql().append("DELETE FROM ").append(getDBSpecificTableName(query.getTableName()));
        if (query.getJoins().isEmpty()) {
            if (query.getCriteria() != null) {
                sql.append(" WHERE ");
                where(sql, query.getCriteria());
            }
            return sql;
        }
        StringBuilder keys = new StringBuilder();
        StringBuilder selected = new StringBuilder();
        for (String column : primaryKey) {
            keys.append(keys.length() == 0 ? "" : ", ").append(getDBSpecificColumnName(column));
            selected.append(selected.length() == 0 ? "" : ", ").append(getDBSpecificTableName(query.getTableName())).append('.')
                    .append(getDBSpecificColumnName(column));
        }
        sql.append(" WHERE (").append(keys).append(") IN (SELECT ").append(keys).append(" FROM (SELECT ").append(selected).append(" FROM ")
                .append(getDBSpecificTableName(query.getTableName()));
        for (Join join : query.getJoins()) {
            join(sql, join);
        }
        if (query.getCriteria() != null) {
            sql.append(" WHERE ");
            where(sql, query.getCriteria());
        }
        return sql.append(") matched)");
    }

    public String getSQLForCreateTable(TableDefinition td) throws QueryConstructionException {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(getDBSpecificTableName(td.getTableName())).append(" (");
        for (ColumnDefinition cd : td.getColumnList()) {
            sql.append(columnDefinition(cd)).append(", ");
        }
        sql.append("CONSTRAINT ").append(getDBSpecificTableName(td.getPrimaryKey().getName())).append(" PRIMARY KEY (")
                .append(columnList(td.getPrimaryKey().getColumnList())).append(")");
        if (td.getUniqueKeys() != null) {
            for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
                sql.append(", ").append(uniqueKey(uk));
            }
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            sql.append(", ").append(foreignKey(fk));
        }
        return sql.append(")").toString();
    }

    /** The CREATE INDEX statements of the table's indexes. */
    public List<String> getSQLForCreateIndexes(TableDefinition td) {
        List<String> statements = new ArrayList<>();
        if (td.getIndexes() != null) {
            for (IndexDefinition index : td.getIndexes()) {
                statements.add(createIndex(td.getTableName(), index));
            }
        }
        return statements;
    }

    protected String createIndex(String tableName, IndexDefinition index) {
        return "CREATE INDEX " + getDBSpecificTableName(index.getName()) + " ON " + getDBSpecificTableName(tableName) + " (" + columnList(index.getColumns()) + ")";
    }

    protected String columnDefinition(ColumnDefinition cd) {
        StringBuilder sql = new StringBuilder(getDBSpecificColumnName(cd.getColumnName())).append(' ').append(getSQLType(cd));
        if (cd.getDefaultValue() != null) {
            sql.append(" DEFAULT ").append(literal(cd.getDefaultValue()));
        }
        return sql.append(cd.isNullable() ? "" : " NOT NULL").append(cd.isUnique() ? " UNIQUE" : "").append(lengthCheck(cd)).toString();
    }

    /** A CITEXT column's max size as DataTypeHandler's conversion checks it: " CONSTRAINT <table>_<column>_C CHECK (…)"; else "". */
    protected String lengthCheck(ColumnDefinition cd) {
        return !"CITEXT".equals(getSQLType(cd)) || cd.getMaxLength() == -1 ? "" : " CONSTRAINT " + cd.getTableName() + "_" + cd.getColumnName()
                + "_C CHECK (LENGTH(" + getDBSpecificColumnName(cd.getColumnName()) + ") <= " + cd.getMaxLength() + ")";
    }

    /**
     * The statements, each after ";\n", that set the length checks of the CITEXT columns the alter modifies anew
     * (DataTypeHandler adds the checks of the columns it converts to the SQL of the alter itself).
     */
    public String getSQLForLengthChecks(AlterTableQuery atq) {
        StringBuilder statements = new StringBuilder();
        for (AlterOperation operation : atq.getAlterOperations()) {
            if (operation.getOperationType() == AlterOperation.MODIFY_COLUMN && "CITEXT".equals(getSQLType((ColumnDefinition) operation.getAlterObject()))) {
                ColumnDefinition cd = (ColumnDefinition) operation.getAlterObject();
                statements.append(";\nALTER TABLE ").append(getDBSpecificTableName(atq.getTableName())).append(" DROP CONSTRAINT IF EXISTS ")
                        .append(cd.getTableName()).append('_').append(cd.getColumnName()).append("_C").append(lengthCheck(cd).isEmpty() ? "" : ", ADD" + lengthCheck(cd));
            }
        }
        return statements.toString();
    }

    protected String columnList(List<String> columns) {
        StringBuilder sql = new StringBuilder();
        for (String column : columns) {
            sql.append(sql.length() == 0 ? "" : ", ").append(getDBSpecificColumnName(column));
        }
        return sql.toString();
    }

    protected String uniqueKey(UniqueKeyDefinition uk) {
        return "CONSTRAINT " + getDBSpecificTableName(uk.getName()) + " UNIQUE (" + columnList(uk.getColumns()) + ")";
    }

    protected String foreignKey(ForeignKeyDefinition fk) {
        return "CONSTRAINT " + getDBSpecificTableName(fk.getName()) + " FOREIGN KEY (" + columnList(fk.getFkColumns()) + ") REFERENCES "
                + getDBSpecificTableName(fk.getMasterTableName()) + " (" + columnList(fk.getFkRefColumns()) + ") ON DELETE CASCADE";
    }

    public String getSQLForDrop(String tableName, boolean cascade) {
        return "DROP TABLE IF EXISTS " + getDBSpecificTableName(tableName) + (cascade ? " CASCADE" : "");
    }

    /** The statements of the alter operations, separated by ";\n". */
    public String getSQLForAlterTable(AlterTableQuery atq) throws QueryConstructionException {
        StringBuilder statements = new StringBuilder();
        for (AlterOperation operation : atq.getAlterOperations()) {
            statements.append(statements.length() == 0 ? "" : ";\n").append(alter(atq.getTableName(), operation));
        }
        return statements.toString();
    }

    protected String alter(String tableName, AlterOperation operation) throws QueryConstructionException {
        String table = getDBSpecificTableName(tableName);
        Object object = operation.getAlterObject();
        switch (operation.getOperationType()) {
        case AlterOperation.ADD_COLUMN:
            return "ALTER TABLE " + table + " ADD " + columnDefinition((ColumnDefinition) object);
        case AlterOperation.MODIFY_COLUMN:
            return modifyColumn(table, (ColumnDefinition) object);
        case AlterOperation.REMOVE_COLUMN:
            return "ALTER TABLE " + table + " DROP COLUMN " + getDBSpecificColumnName((String) object);
        case AlterOperation.ADD_UNIQUE_KEY:
            return "ALTER TABLE " + table + " ADD " + uniqueKey((UniqueKeyDefinition) object);
        case AlterOperation.REMOVE_UNIQUE_KEY:
            return "ALTER TABLE " + table + " DROP CONSTRAINT " + getDBSpecificTableName((String) object);
        case AlterOperation.ADD_FOREIGN_KEY:
            return "ALTER TABLE " + table + " ADD " + foreignKey((ForeignKeyDefinition) object);
        case AlterOperation.REMOVE_FOREIGN_KEY:
            return "ALTER TABLE " + table + " DROP CONSTRAINT " + getDBSpecificTableName((String) object);
        case AlterOperation.ADD_INDEX:
            return createIndex(tableName, (IndexDefinition) object);
        case AlterOperation.REMOVE_INDEX:
            return "DROP INDEX " + getDBSpecificTableName((String) object);
        case AlterOperation.ADD_PRIMARY_KEY:
            return "ALTER TABLE " + table + " ADD CONSTRAINT " + getDBSpecificTableName(((PrimaryKeyDefinition) object).getName()) + " PRIMARY KEY ("
                    + columnList(((PrimaryKeyDefinition) object).getColumnList()) + ")";
        case AlterOperation.REMOVE_PRIMARY_KEY:
            return "ALTER TABLE " + table + " DROP CONSTRAINT " + getDBSpecificTableName((String) object);
        default:
            throw new QueryConstructionException("Unknown alter operation " + operation);
        }
    }

    protected String modifyColumn(String table, ColumnDefinition cd) {
        String column = getDBSpecificColumnName(cd.getColumnName());
        return "ALTER TABLE " + table + " ALTER COLUMN " + column + " TYPE " + getSQLType(cd) + ", ALTER COLUMN " + column
                + (cd.getDefaultValue() == null ? " DROP DEFAULT" : " SET DEFAULT " + literal(cd.getDefaultValue())) + ", ALTER COLUMN " + column
                + (cd.isNullable() ? " DROP NOT NULL" : " SET NOT NULL");
    }
}
