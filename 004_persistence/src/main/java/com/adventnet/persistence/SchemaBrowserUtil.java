package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The schema browser: the data dictionaries recorded in the tables of the meta dictionary (meta-dd.xml),
 * SB_DataDictionary, SB_Table and SB_Column, and the personality configurations waiting to be stored with them.
 */
public class SchemaBrowserUtil {

    private static final Logger OUT = Logger.getLogger(SchemaBrowserUtil.class.getName());

    private static boolean ready;
    /** The names of the recorded dictionaries, as last read from SB_DataDictionary; null: not read yet. */
    private static Set<String> recorded;
    private static final List<DataDictionary> tempData = new ArrayList<>();
    private static final List<DataObject> pendingPCData = new ArrayList<>();

    /** Starts afresh: what the tables record is read again on the next question. */
    public static synchronized void init() {
        recorded = null;
        ready = false;
        tempData.clear();
        pendingPCData.clear();
    }

    public static synchronized void clearCache() {
        recorded = null;
    }

    public static synchronized void setReady(boolean isReady) {
        ready = isReady;
        OUT.log(Level.FINE, "Schema browser ready: {0}", isReady);
    }

    private static Set<String> recorded() throws DataAccessException {
        if (recorded == null) {
            recorded = new LinkedHashSet<>();
            for (Iterator<?> it = DataAccess.get("SB_DataDictionary", null).getRows("SB_DataDictionary"); it.hasNext();) {
                recorded.add((String) ((Row) it.next()).get("DDNAME"));
            }
        }
        return recorded;
    }

    public static synchronized boolean isDDExists(String ddName) throws DataAccessException {
        return recorded().contains(ddName);
    }

    /** The dictionaries to be recorded first by the next dumpData. */
    public static synchronized void setTempSBData(DataDictionary[] dataDictionaries) {
        tempData.clear();
        tempData.addAll(Arrays.asList(dataDictionaries));
    }

    /**
     * Holds the personality configuration to be stored by the next dumpData; returns the tables its personalities are
     * made of (Personality.DOMINANTTABLE, PersonalityTable.TABLENAME) that a loaded dictionary defines, which the
     * caller creates.
     */
    public static synchronized List<String> updateSBWithPCData(DataObject pcData) throws DataAccessException {
        pendingPCData.add(pcData);
        List<String> tables = new ArrayList<>();
        for (String[] column : new String[][] {{"Personality", "DOMINANTTABLE"}, {"PersonalityTable", "TABLENAME"}}) {
            for (Iterator<?> it = pcData.get(column[0], column[1]); it.hasNext();) {
                String table = (String) it.next();
                if (table != null && MetaDataUtil.getTableDefinitionByName(table) != null && !tables.contains(table)) {
                    tables.add(table);
                }
            }
        }
        return tables;
    }

    /**
     * Records every loaded dictionary not recorded yet (the ones of setTempSBData first) with its tables and columns,
     * then stores the personality configurations held by updateSBWithPCData.
     */
    public static synchronized void dumpData() throws DataAccessException {
        List<DataDictionary> dictionaries = new ArrayList<>(tempData);
        for (String name : MetaDataUtil.getAllDataDictionarNames()) {
            DataDictionary dd = MetaDataUtil.getDataDictionary(name);
            if (!dictionaries.contains(dd)) {
                dictionaries.add(dd);
            }
        }
        for (DataDictionary dd : dictionaries) {
            if (recorded().contains(dd.getName())) {
                continue;
            }
            WritableDataObject sb = new WritableDataObject();
            Row ddRow = new Row("SB_DataDictionary");
            ddRow.set("DDNAME", dd.getName());
            ddRow.set("DESCRIPTION", dd.getDescription());
            sb.addRow(ddRow);
            for (TableDefinition td : dd.getTableDefinitions()) {
                Row tableRow = new Row("SB_Table");
                tableRow.set("TABLENAME", td.getTableName());
                tableRow.set("DDNAME", dd.getName());
                sb.addRow(tableRow);
                for (ColumnDefinition cd : td.getColumnList()) {
                    Row columnRow = new Row("SB_Column");
                    columnRow.set("TABLENAME", td.getTableName());
                    columnRow.set("COLUMNNAME", cd.getColumnName());
                    columnRow.set("DATATYPE", cd.getDataType());
                    sb.addRow(columnRow);
                }
            }
            DataAccess.add(sb);
            recorded.add(dd.getName());
            OUT.log(Level.FINE, "Recorded data dictionary {0}", dd.getName());
        }
        tempData.clear();
        for (DataObject pcData : pendingPCData) {
            DataAccess.add(pcData);
        }
        pendingPCData.clear();
    }
}
