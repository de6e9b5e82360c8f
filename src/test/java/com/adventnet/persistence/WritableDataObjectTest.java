package com.adventnet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
        assertTrue(dob.getActionsFor("insert").get("ACTableColumns").isEmpty()); // not written, then deleted
        assertEquals(List.of("ACTableColumns"), dob.getModifiedTables());
        dob.clearOperations();
        assertNull(dob.getActionsFor("delete"));
        assertTrue(dob.getModifiedTables().isEmpty());
    }
}
