package com.calvodex.pki.upgradepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.calvodex.pki.upgradepack.DuplicateDataHandlerPostgresUpgrade.Record;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The part of job 2's duplicate handling that runs without the pg_verify_uniq extension: the handler that lists a group
 * of rows sharing a key (logs/DuplicateDataValues.txt) and picks the row to keep.
 */
class PKIDuplicateRecordHandlerTest {

    @TempDir
    Path server;

    @AfterEach
    void clear() {
        System.clearProperty("server.dir");
    }

    private static Record record(TableDefinition table, ColumnDefinition id, ColumnDefinition name, String ctid, String nameValue) {
        Map<ColumnDefinition, Object> data = new LinkedHashMap<>();
        data.put(id, "7");
        data.put(name, nameValue);
        return new Record(table, ctid, data);
    }

    @Test
    void keepsTheKeyedRowOnlyWhenTheGroupAgreesOrUnequalRowsMayGo() throws Exception {
        System.setProperty("server.dir", server.toString());
        Files.createDirectories(server.resolve("logs"));
        TableDefinition table = new TableDefinition("Ptrx_Resource");
        ColumnDefinition id = new ColumnDefinition(), name = new ColumnDefinition();
        id.setColumnName("RESOURCEID");
        name.setColumnName("NAME");
        Record kept = record(table, id, name, "(0,1)", "web");
        PKIDuplicateRecordHandler handler = new PKIDuplicateRecordHandler();

        assertEquals("(0,1)", handler.handleRows(table, List.of(kept, record(table, id, name, "(0,2)", "web")), kept, false));
        List<Record> unequal = List.of(kept, record(table, id, name, "(0,3)", null));
        assertNull(handler.handleRows(table, unequal, kept, false));
        assertEquals("(0,1)", handler.handleRows(table, unequal, kept, true));
        assertNull(handler.handleRows(table, unequal, null, true));

        String listed = Files.readString(server.resolve("logs/DuplicateDataValues.txt"));
        assertTrue(listed.startsWith("Table Name : Ptrx_Resource\n"), listed);
        assertTrue(listed.contains("Ctid - (0,3)(7 , NULL)") && listed.contains("Retaining Values in Database :\n||||"), listed);
    }
}
