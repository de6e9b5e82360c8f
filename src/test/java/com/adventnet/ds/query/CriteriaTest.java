package com.adventnet.ds.query;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import org.junit.jupiter.api.Test;

class CriteriaTest {

    private static Row configuration(String key, Object value) {
        Row row = new Row("Ptrx_Configuration");
        row.set("CONFKEY", key);
        row.set("CONFVALUE", value);
        return row;
    }

    private static Column key() {
        return new Column("Ptrx_Configuration", "CONFKEY");
    }

    @Test
    void comparatorsMatchRowValues() {
        Row row = configuration("AUDIT_PURGE_DAYS", 30L);
        assertTrue(new Criteria(key(), "AUDIT_PURGE_DAYS", QueryConstants.EQUAL).matches(row));
        assertFalse(new Criteria(key(), "audit_purge_days", QueryConstants.EQUAL).matches(row));
        assertTrue(new Criteria(key(), "audit_purge_days", QueryConstants.EQUAL, false).matches(row));
        assertTrue(new Criteria(key(), "*PURGE*", QueryConstants.LIKE).matches(row));
        assertFalse(new Criteria(key(), "PURGE*", QueryConstants.LIKE).matches(row));
        assertTrue(new Criteria(key(), "PURGE_D", QueryConstants.CONTAINS).matches(row));
        assertTrue(new Criteria(key(), new String[] {"X", "AUDIT_PURGE_DAYS"}, QueryConstants.IN).matches(row));
        assertFalse(new Criteria(key(), new String[] {"X"}, QueryConstants.IN).matches(row));
        // numbers of other types compare by value
        assertTrue(new Criteria(Column.getColumn("Ptrx_Configuration", "CONFVALUE"), 30, QueryConstants.EQUAL).matches(row));
        assertTrue(new Criteria(Column.getColumn("Ptrx_Configuration", "CONFVALUE"), 1, QueryConstants.GREATER_THAN).matches(row));
        assertThrows(IllegalArgumentException.class, () -> new Criteria(key(), "x", 99).matches(row));
    }

    @Test
    void nullValuesAndColumnToColumn() {
        Row row = configuration("ISNTLM", null);
        assertTrue(new Criteria(Column.getColumn("Ptrx_Configuration", "CONFVALUE"), null, QueryConstants.EQUAL).matches(row));
        assertFalse(new Criteria(Column.getColumn("Ptrx_Configuration", "CONFVALUE"), null, QueryConstants.NOT_EQUAL).matches(row));
        assertFalse(new Criteria(key(), null, QueryConstants.LIKE).matches(row));
        row.set("CONFVALUE", "ISNTLM");
        assertTrue(new Criteria(key(), Column.getColumn("Ptrx_Configuration", "CONFVALUE"), QueryConstants.EQUAL).matches(row));
    }

    @Test
    void andOr() {
        Row row = configuration("A", "1");
        Criteria isA = new Criteria(key(), "A", QueryConstants.EQUAL);
        Criteria isB = new Criteria(key(), "B", QueryConstants.EQUAL);
        assertTrue(isA.or(isB).matches(row));
        assertFalse(isA.and(isB).matches(row));
        assertTrue(isB.or(isA).and(Column.getColumn("Ptrx_Configuration", "CONFVALUE"), "1", QueryConstants.EQUAL).matches(row));
        assertFalse(isA.and(Column.getColumn("Ptrx_Configuration", "CONFVALUE"), null, QueryConstants.EQUAL).matches(row));
    }
}
