package com.adventnet.db.persistence.metadata.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaDataUtilTest {

    private static final URL TEST_DD = MetaDataUtilTest.class.getResource("/com/adventnet/db/persistence/metadata/test-dd.xml");

    @TempDir
    Path dir;

    @AfterEach
    void unload() {
        for (String name : MetaDataUtil.getAllDataDictionarNames()) {
            MetaDataUtil.removeDataDictionaryConfiguration(name);
        }
    }

    @Test
    void loadsDictionaryIntoDefinitions() throws Exception {
        DataDictionary dd = MetaDataUtil.loadDataDictionary(TEST_DD);
        assertEquals("Test tables", dd.getDescription());
        TableDefinition emp = MetaDataUtil.getTableDefinitionByName("Employee");
        List<ColumnDefinition> cols = emp.getColumnList();
        assertEquals(List.of("ID", "NAME", "STATUS", "AGE", "DEPT_ID"), cols.stream().map(ColumnDefinition::getColumnName).toList());
        ColumnDefinition id = cols.get(0), name = cols.get(1), status = cols.get(2);
        assertEquals("BIGINT", id.getDataType());
        assertEquals(-1, id.getMaxLength());
        assertFalse(id.isNullable());
        assertEquals("Employee.ID", id.getUniqueValueGeneration().getGeneratorName());
        assertEquals(50, name.getMaxLength());
        assertTrue(name.isUnique());
        assertNull(name.getUniqueValueGeneration());
        assertEquals("ACTIVE", status.getDefaultValue());
        assertTrue(status.isNullable());
        assertEquals(List.of("ACTIVE", "LEFT"), status.getAllowedValues().getValueList());
        assertEquals(18, cols.get(3).getDefaultValue());
        assertEquals(List.of("ID"), emp.getPrimaryKey().getColumnList());
        assertEquals(List.of("NAME", "DEPT_ID"), emp.getUniqueKeyDefinitionByName("Employee_UK1").getColumns());
        assertEquals(List.of("AGE"), emp.getIndexes().get(0).getColumns());

        // The key references a table defined further down: its referenced column is that table's definition.
        ForeignKeyDefinition fk = emp.getForeignKeyList().get(0);
        TableDefinition dept = MetaDataUtil.getTableDefinitionByName("Dept");
        assertEquals("Employee", fk.getSlaveTableName());
        assertEquals("Dept", fk.getMasterTableName());
        assertEquals(List.of("DEPT_ID"), fk.getFkColumns());
        assertEquals(List.of("DEPT_NO"), fk.getFkRefColumns());
        assertSame(dept.getColumnDefinitionByName("DEPT_NO"), fk.getForeignKeyColumns().get(0).getReferencedColumnDefinition());
        assertEquals(List.of(fk), MetaDataUtil.getReferringForeignKeyDefinitions("Dept", "DEPT_NO"));

        assertEquals("DeptGen", dept.getColumnList().get(0).getUniqueValueGeneration().getGeneratorName());
        assertEquals(Boolean.TRUE, dept.getColumnList().get(1).getDefaultValue());
        assertNull(dept.getIndexes());
        assertNull(dept.getUniqueKeys());
    }

    @Test
    void registersAndLooksUpByNameAndModule() throws Exception {
        MetaDataUtil.loadDataDictionary(TEST_DD, false, "Staff");
        assertSame(MetaDataUtil.getDataDictionary("TestDD"), MetaDataUtil.getDataDictionary("Staff"));
        assertEquals("Staff", MetaDataUtil.getTableDefinitionByName("Dept").getModuleName());
        assertEquals(List.of("Staff"), MetaDataUtil.getAllModuleNames());
        assertNull(MetaDataUtil.getTableDefinitionByName("Unknown"));
        assertNull(MetaDataUtil.getDataDictionary("Unknown"));

        // A configuration of the same name replaces the loaded dictionary, tables and all.
        MetaDataUtil.addDataDictionaryConfiguration(new DataDictionary("TestDD", null, null, null));
        assertEquals(List.of("TestDD"), List.of(MetaDataUtil.getAllDataDictionarNames()));
        assertNull(MetaDataUtil.getTableDefinitionByName("Dept"));
        assertTrue(MetaDataUtil.getTableDefinitions().isEmpty());

        MetaDataUtil.removeDataDictionaryConfiguration("TestDD");
        assertEquals(0, MetaDataUtil.getAllDataDictionarNames().length);
    }

    @Test
    void refusesBrokenDictionaries() throws Exception {
        String pk = "<primary-key name='T_PK'><primary-key-column>C</primary-key-column></primary-key>";
        String[][] cases = {
            {"<column name='C'><data-type>CHAR</data-type></column>", "", "has no primary-key"},
            {"<column name='C'><data-type>TEXTISH</data-type></column>", pk, "no known data-type"},
            {"<column name='C'><data-type>INTEGER</data-type><default-value>x</default-value></column>", pk, "is not a INTEGER"},
            {"<column name='C'><data-type>CHAR</data-type></column><column name='C'><data-type>CHAR</data-type></column>", pk, "defined twice"},
            {"<column name='D'><data-type>CHAR</data-type></column>", pk, "not a column of T"},
            {"<column name='C'><data-type>CHAR</data-type></column>", pk + "<foreign-keys><foreign-key name='F' reference-table-name='T'>"
                + "<fk-columns><fk-column><fk-local-column>C</fk-local-column><fk-reference-column>X</fk-reference-column></fk-column>"
                + "</fk-columns></foreign-key></foreign-keys>", "pairs unknown columns"},
        };
        for (String[] c : cases) {
            Path file = Files.writeString(dir.resolve("dd.xml"),
                    "<data-dictionary name='Bad'><table name='T'><columns>" + c[0] + "</columns>" + c[1] + "</table></data-dictionary>");
            MetaDataException ex = assertThrows(MetaDataException.class, () -> MetaDataUtil.loadDataDictionary(file.toUri().toURL()));
            assertTrue(ex.getMessage().contains(c[2]), ex.getMessage());
            assertNull(MetaDataUtil.getDataDictionary("Bad"));
        }
    }

    @Test
    void loadsCustomAttributes() throws Exception {
        MetaDataUtil.loadDataDictionary(TEST_DD);
        URL first = Files.writeString(dir.resolve("a.attr"), "Employee.NAME.label=Name\n").toUri().toURL();
        URL second = Files.writeString(dir.resolve("b.attr"), "Employee.NAME.label=Full name\n").toUri().toURL();
        URL unknown = Files.writeString(dir.resolve("c.attr"), "Employee.SALARY.label=Pay\n").toUri().toURL();
        MetaDataUtil.loadCustomAttributes(List.of(first), true, false);
        assertThrows(MetaDataException.class, () -> MetaDataUtil.loadCustomAttributes(List.of(second), false, false));
        MetaDataUtil.loadCustomAttributes(List.of(second), false, true);
        assertThrows(MetaDataException.class, () -> MetaDataUtil.loadCustomAttributes(List.of(unknown), true, false));
    }
}
