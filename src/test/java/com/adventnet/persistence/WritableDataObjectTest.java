package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class WritableDataObjectTest {

    private static Row column(long view, String alias, int index) {
        Row row = new Row("ACTableColumns");
        row.set("VIEWNAME", view);
        row.set("COLUMNALIAS", alias);
        row.set("COLUMNINDEX", index);
        return row;
    }

    @Test
    void lookupsByTableCriteriaAndRow() throws Exception {
        DataObject dob = new WritableDataObject(Arrays.asList(column(1, "A", 1), column(1, "B", 2), column(2, "A", 1)).iterator());
        Criteria viewOne = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), 1L, QueryConstants.EQUAL);
        assertEquals(3, dob.size("ACTableColumns"));
        assertEquals(List.of("ACTableColumns"), dob.getTableNames());
        assertFalse(dob.containsTable("ACColumnConfiguration"));
        assertEquals(2, count(dob.getRows("ACTableColumns", viewOne)));
        assertEquals("B", dob.getValue("ACTableColumns", "COLUMNALIAS", viewOne.and(Column.getColumn("ACTableColumns", "COLUMNINDEX"), 2, 0)));
        assertEquals(1L, dob.getFirstValue("ACTableColumns", "VIEWNAME"));
        Row condition = new Row("ACTableColumns");
        condition.set("VIEWNAME", 2L);
        assertEquals("A", dob.getRow("ACTableColumns", condition).get("COLUMNALIAS"));
        assertEquals(3, count(dob.get("ACTableColumns", "COLUMNINDEX")));
        assertNull(dob.getRow("ACTableColumns", new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), "Z", 0)));
    }

    @Test
    void recordsActionsAndClearsThem() throws Exception {
        Row stored = column(1, "A", 1);
        WritableDataObject dob = new WritableDataObject(List.of(stored).iterator());
        assertNull(dob.getActionsFor("insert"));
        Row added = column(1, "B", 2);
        dob.addRow(added);
        Row changed = (Row) stored.clone();
        changed.set("COLUMNINDEX", 5);
        dob.updateRow(changed);
        dob.set("ACTableColumns", "COLUMNINDEX", 7);
        assertEquals(1, dob.getActionsFor("insert").get("ACTableColumns").size());
        assertSame(added, dob.getActionsFor("insert").get("ACTableColumns").get(0).getValue());
        // the added row is not also recorded as updated by set, nor the updated row twice
        assertEquals(1, dob.getActionsFor("update").get("ACTableColumns").size());
        assertEquals(List.of(3), changed.getChangedColumnIndices());
        assertEquals(1, changed.getOriginalValue("COLUMNINDEX"));
        dob.deleteRows("ACTableColumns", new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), "B", 0));
        assertEquals(1, dob.size("ACTableColumns"));
        assertSame(added, dob.getActionsFor("delete").get("ACTableColumns").get(0).getValue());
        assertEquals(List.of("ACTableColumns"), dob.getModifiedTables());
        dob.clearOperations();
        assertNull(dob.getActionsFor("delete"));
        assertTrue(dob.getModifiedTables().isEmpty());
    }

    @Test
    void mergeTakesRowsAndOperations() throws Exception {
        Row stored = column(1, "A", 1);
        WritableDataObject diff = new WritableDataObject(List.of(stored).iterator());
        WritableDataObject dummy = new WritableDataObject();
        dummy.addRow(stored);
        dummy.clearOperations();
        Row replacement = (Row) stored.clone();
        replacement.set("COLUMNINDEX", 4);
        dummy.updateRow(replacement);
        dummy.addRow(column(3, "C", 1));
        diff.merge(dummy);
        assertEquals(2, diff.size("ACTableColumns"));
        assertSame(replacement, diff.getFirstRow("ACTableColumns"));
        assertEquals(1, diff.getActionsFor("update").get("ACTableColumns").size());
        assertEquals(1, diff.getActionsFor("insert").get("ACTableColumns").size());
    }

    private static int count(java.util.Iterator<?> it) {
        int n = 0;
        for (; it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }
}
