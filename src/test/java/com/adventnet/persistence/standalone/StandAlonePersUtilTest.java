package com.adventnet.persistence.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.adapter.mysql.MysqlDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.TestDatabases;
import com.adventnet.persistence.WritableDataObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StandAlonePersUtilTest {

    @TempDir
    Path conf;

    @AfterEach
    void unload() {
        MetaDataUtil.removeDataDictionaryConfiguration("Persistence");
        MetaDataUtil.removeDataDictionaryConfiguration("SaLibrary");
    }

    @Test
    void initializeConfFolderThenAddAndReadRows() throws Exception {
        Files.writeString(conf.resolve("database_params.conf"), "database=mysql\nurl=" + TestDatabases.MARIADB_URL
                + "\nusername=backend\npassword=backend\ndrivername=org.mariadb.jdbc.Driver\ntransactionalconnections=1\nnontransactionalconnections=1\n");
        Files.copy(getClass().getResourceAsStream("data-dictionary.xml"), conf.resolve("data-dictionary.xml"));

        StandAlonePersUtil.initialize(conf.toString());
        RelationalAPI api = StandAlonePersUtil.getRelAPI();
        assertTrue(api.getDBAdapter() instanceof MysqlDBAdapter);
        assertNotNull(MetaDataUtil.getDataDictionary("Persistence")); // the framework's own dictionary
        api.execute(api.getDBAdapter().getSQLGenerator().getSQLForDrop("SaBook", false));
        api.execute(api.getDBAdapter().getSQLGenerator().getSQLForDrop("SaAuthor", false));
        DataAccess.createTables("SaLibrary");

        Row author = new Row("SaAuthor");
        author.set("NAME", "Ursula");
        DataObject data = new WritableDataObject();
        data.addRow(author);
        DataAccess.add(data);
        DataObject books = new WritableDataObject();
        for (String title : new String[] {"Earthsea", "The Dispossessed"}) {
            Row book = new Row("SaBook");
            book.set("TITLE", title);
            book.set("AUTHOR_ID", author.get("AUTHOR_ID"));
            books.addRow(book);
        }
        DataAccess.add(books);

        // far more connections than the pool's two were taken and closed on the way: closing gives them back
        DataObject read = DataAccess.get("SaBook", new Criteria(Column.getColumn("SaAuthor", "NAME"), "Ursula", QueryConstants.EQUAL));
        assertEquals(2, read.size("SaBook"));
        assertEquals(author.get("AUTHOR_ID"), read.getFirstValue("SaBook", "AUTHOR_ID"));
    }
}
