/*
 * Runs one scenario of the persistence API on each of two databases, postgres and mariadb. It
 * loads a test data dictionary and creates its tables, then adds rows from an XML data object and
 * one built by hand. It then reads them back with criteria, a foreign-key criteria and an explicit
 * join, and writes changes through a data object and through an update query. Finally it deletes
 * through a cascading foreign key, adds a column and drops the tables. Each step's expected counts
 * depend on the rows left by the steps before it, so the order cannot be changed freely.
 */
package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DataAccessTest {

    @AfterEach
    void unload() {
        // The dictionary is removed after each run so that the next database's run can load
        // "TestDD" again from scratch.
        MetaDataUtil.removeDataDictionaryConfiguration("TestDD");
    }

    /**
     * Builds a criteria on an Employee column. The comparator is a QueryConstants value such as
     * EQUAL, LIKE or GREATER_THAN.
     */
    private static Criteria employee(String column, Object value, int comparator) {
        return new Criteria(Column.getColumn("Employee", column), value, comparator);
    }

    @ParameterizedTest
    @ValueSource(strings = {"postgres", "mariadb"})
    void tablesRowsCriteriaJoinsAndAlter(String database) throws Exception {
        TestDatabases.use(database, "Employee", "Dept");
        MetaDataUtil.loadDataDictionary(getClass().getResource("/com/adventnet/db/persistence/metadata/test-dd.xml"), true);
        DataAccess.createTables("TestDD"); // tables that exist are left as they are

        DataObject data = Xml2DoConverter.transform(getClass().getResource("employees.xml"));
        DataAccess.add(data);
        DataObject dob = new WritableDataObject();
        Row carl = new Row("Employee");
        carl.set("NAME", "Carl");
        carl.set("DEPT_ID", 10);
        dob.addRow(carl);
        DataAccess.add(dob);
        // The add fills the generated ID and the STATUS default into carl itself, which is why
        // both can be read from the same Row object afterwards.
        assertTrue((Long) carl.get("ID") > 2L); // generated after the largest stored value
        assertEquals("ACTIVE", carl.get("STATUS"));

        // The two conditions are combined with OR, age above 18 or status LEFT, and together they
        // match two Employee rows.
        DataObject read = DataAccess.get("Employee", employee("AGE", 18, QueryConstants.GREATER_THAN).or(employee("STATUS", "LEFT", QueryConstants.EQUAL)));
        assertEquals(2, read.size("Employee"));
        // a criteria on another table is met through the foreign key
        read = DataAccess.get("Employee", new Criteria(Column.getColumn("Dept", "ACTIVE"), true, QueryConstants.EQUAL));
        assertEquals(2, read.size("Employee"));
        // The Dept table is only used to filter, so the result holds Employee rows alone.
        assertFalse(read.containsTable("Dept"));

        SelectQuery query = new SelectQueryImpl(Table.getTable("Dept"));
        query.addJoin(new Join("Dept", "Employee", new String[] {"DEPT_NO"}, new String[] {"DEPT_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Dept", "*"));
        query.addSelectColumn(Column.getColumn("Employee", "*"));
        // In the LIKE pattern "*" is the wildcard, so "*a*" matches names containing "a". That is
        // two employees, both in the same one Dept.
        query.setCriteria(employee("NAME", "*a*", QueryConstants.LIKE));
        read = DataAccess.get(query);
        assertEquals(1, read.size("Dept"));
        assertEquals(2, read.size("Employee"));
        assertEquals(Boolean.TRUE, read.getFirstValue("Dept", "ACTIVE"));

        Row asha = read.getRow("Employee", employee("NAME", "Asha", QueryConstants.EQUAL));
        // The new age is set on a copy of Asha's row and handed to updateRow. Together with Carl's
        // delete, it is written by the one DataAccess.update call below.
        Row older = (Row) asha.clone();
        older.set("AGE", 31);
        read.updateRow(older);
        read.deleteRows("Employee", employee("NAME", "Carl", QueryConstants.EQUAL));
        DataAccess.update(read);
        UpdateQuery leave = new UpdateQueryImpl("Employee");
        leave.setUpdateColumn("STATUS", "LEFT");
        leave.setCriteria(employee("ID", 1, QueryConstants.EQUAL));
        // The update query returns the count of affected rows: one, the employee with ID 1.
        assertEquals(1, DataAccess.update(leave));
        DataObject after = DataAccess.get("Employee", null);
        assertEquals(2, after.size("Employee"));
        // IDs are compared as 1L because the column is read back as a Long, as the cast on carl's
        // ID shows.
        assertEquals(31, after.getValue("Employee", "AGE", employee("ID", 1L, QueryConstants.EQUAL)));
        assertEquals("LEFT", after.getValue("Employee", "STATUS", employee("ID", 1L, QueryConstants.EQUAL)));

        // deleting a Dept deletes its employees (foreign keys cascade)
        DataAccess.delete(new Criteria(Column.getColumn("Dept", "DEPT_NO"), 20, QueryConstants.EQUAL));
        // Only one employee remains after dept 20's employees go with it.
        assertEquals(1, DataAccess.get("Employee", null).size("Employee"));

        // Defines a CHAR(100) column EMAIL to be added to the existing Employee table.
        ColumnDefinition email = new ColumnDefinition();
        email.setTableName("Employee");
        email.setColumnName("EMAIL");
        email.setDataType("CHAR");
        email.setMaxLength(100);
        AlterTableQuery atq = new AlterTableQueryImpl("Employee");
        atq.addColumn(email);
        DataAccess.alterTable(atq);
        // The new column is read through plain JDBC. The names are quoted by the adapter's SQL
        // generator so the same query runs on both databases, and the remaining row has no EMAIL
        // value, so it reads back as null.
        try (Connection c = RelationalAPI.getInstance().getConnection(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT " + RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getDBSpecificColumnName("EMAIL") + " FROM "
                        + RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getDBSpecificTableName("Employee"))) {
            assertTrue(rs.next());
            assertNull(rs.getString(1));
        }
        DataAccess.dropTables("TestDD");
        // Once the tables are dropped, reading Employee fails with a DataAccessException.
        assertThrows(DataAccessException.class, () -> DataAccess.get("Employee", null));
    }
}
