/*
 * Tests the static registry of data dictionaries. It covers loading a dictionary under a module
 * name, looking dictionaries and tables up by name, replacing and removing configurations, and
 * loading attribute files that set the same key twice. The registry is shared and static, so the
 * after-each step empties it for the next test.
 */
package com.adventnet.db.persistence.metadata.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaDataUtilTest {

    /**
     * A dictionary on the test class path. The lookups below expect it to be named TestDD and to
     * hold a table Dept.
     */
    private static final URL TEST_DD = MetaDataUtilTest.class.getResource("/com/adventnet/db/persistence/metadata/test-dd.xml");

    @TempDir
    Path dir;

    @AfterEach
    void unload() {
        // The names come back as an array, so every registered dictionary can be removed while
        // iterating. This keeps one test's loads from being seen by the next.
        for (String name : MetaDataUtil.getAllDataDictionarNames()) {
            MetaDataUtil.removeDataDictionaryConfiguration(name);
        }
    }

    @Test
    void registersAndLooksUpByNameAndModule() throws Exception {
        // The third argument names the module, so the same dictionary is found both by its own
        // name and by "Staff".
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
        // Removing the only configuration leaves no names at all.
        assertEquals(0, MetaDataUtil.getAllDataDictionarNames().length);
    }

    @Test
    void loadsCustomAttributes() throws Exception {
        URL first = Files.writeString(dir.resolve("a.attr"), "Employee.NAME.label=Name\n").toUri().toURL();
        URL second = Files.writeString(dir.resolve("b.attr"), "Employee.NAME.label=Full name\n").toUri().toURL();
        // Both files set Employee.NAME.label. The second load throws while the last flag is false
        // and is accepted once it is true.
        MetaDataUtil.loadCustomAttributes(List.of(first), false, false);
        assertThrows(MetaDataException.class, () -> MetaDataUtil.loadCustomAttributes(List.of(second), false, false));
        MetaDataUtil.loadCustomAttributes(List.of(second), false, true);
    }
}
