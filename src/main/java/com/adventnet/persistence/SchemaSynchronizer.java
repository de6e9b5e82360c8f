/*
 * Adds unique keys that the data dictionaries of installed modules declare on single columns but
 * the live table metadata lacks. createMissedUniqueKeys drives the flow: it optionally loads a
 * SchemaChangeListener by class name, collects each module's dictionary URL, finds the uncovered
 * unique columns of each dictionary and issues one alter-table query per column. The listener is
 * kept in a static field that is assigned only when a class name is given, so a later call with
 * null reuses the listener from an earlier call.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.xml.Xml2DoConverter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.xml.sax.SAXException;

class SchemaSynchronizer {
	private static final Logger OUT = Logger.getLogger(SchemaSynchronizer.class
			.getName());
	private static final String SEPARATOR = File.separator;
	private static SchemaChangeListener listener = null;

	/***
	 * Getter for List of data dictionary URLs of all modules
	 * @return List of URL 
	 * @throws DataAccessException
	 * @throws IOException
	 * @throws SAXException
	 */

	private static List<URL> getAllDDs() throws DataAccessException,IOException, SAXException {
		List<URL> dds = new ArrayList<URL>();
		// Reads module.xml under the "server.dir" system property. Each Module row's MODULENAME
		// picks a directory under conf, where dd-files.xml is preferred and data-dictionary.xml is
		// the fallback. A module with no directory, or with neither file, contributes no URL.
		String serverHome = System.getProperty("server.dir");
		String existingModuleXMLPath = serverHome + SEPARATOR + "conf"+ File.separator + "module.xml";
		File existingModuleXML = new File(existingModuleXMLPath);
		DataObject moduleDO = Xml2DoConverter.transform(existingModuleXML.toURI()
				.toURL());
		Iterator modules = moduleDO.getRows("Module");
		while (modules.hasNext()) {
			Row moduleEntry = (Row) modules.next();
			String moduleName = (String) moduleEntry.get("MODULENAME");
			String moduleDirPath = serverHome + SEPARATOR + "conf" + SEPARATOR
			+ moduleName;
			File moduleDir = new File(moduleDirPath);
			if (moduleDir.exists()) {
				String ddFilesPath = moduleDir.getCanonicalPath() + SEPARATOR+ "dd-files.xml";
				File ddFile = new File(ddFilesPath);
				if (ddFile.exists()) {
					dds.add(ddFile.toURI().toURL());
				} else {
					ddFilesPath = moduleDir.getCanonicalPath() + SEPARATOR+ "data-dictionary.xml";
					ddFile = new File(ddFilesPath);
					if (ddFile.exists()) {
						dds.add(ddFile.toURI().toURL());
					}
				}
			}
		}
		return dds;
	}

	/***
	 * Returns the unique columns which have no unique key yet
	 * @param dd
	 * @return List of Column Definition
	 * @throws MetaDataException
	 */

	private static List<ColumnDefinition> getMissedUKColumns(DataDictionary dd)throws MetaDataException {
		List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
		for (TableDefinition td : dd.getTableDefinitions()) {
			for (ColumnDefinition cd : td.getColumnList()) {
				if (cd.isUnique()) {
					boolean isUKExists = false;
					// Existing keys come from the runtime metadata, not from the parsed
					// dictionary, and only single-column keys count. A column covered only by a
					// composite key, such as (A,B) for column A, is still reported.
					List<UniqueKeyDefinition> existingUKS = MetaDataUtil.getTableDefinitionByName(td.getTableName()).getUniqueKeys();
					if (existingUKS != null) {
						for (UniqueKeyDefinition ukDef : existingUKS) {
							if (ukDef.getColumns().size() == 1) {
								if (ukDef.getColumns().contains(cd.getColumnName())) {
									isUKExists = true;
									break;
								}
							}
						}
					}
					if (!isUKExists) {
						PrimaryKeyDefinition pkDef = td.getPrimaryKey();
						// A column that alone forms the primary key is skipped; one that is part
						// of a composite primary key still gets its own unique key.
						if (pkDef.getColumnList().size() == 1) {
							if (pkDef.getColumnList().contains(cd.getColumnName())) {
								OUT.warning("Skipped UK creation for PK column :: \""+ td.getTableName() + "\"." + "\"" + cd.getColumnName() + "\".");
								continue;
							}
						}
						// Records the owning table on the column definition because
						// createUKForColumns reads the table name back from it.
						cd.setTableName(td.getTableName());
						columns.add(cd);
					}
				}
			}
		}
		return columns;
	}

	/***
	 * Creates unique keys for the given columns
	 * @param columns
	 * @throws Exception
	 */

	private static void createUKForColumns(List<ColumnDefinition> columns) throws Exception {
		SQLGenerator gen = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator();
		for (ColumnDefinition cd : columns) {
			String tableName = cd.getTableName();
			String columnName = cd.getColumnName();
			UniqueKeyDefinition ukDef = new UniqueKeyDefinition();
			ukDef.addColumn(columnName);
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			List<UniqueKeyDefinition> ukDefs = td.getUniqueKeys();
			// The name search starts at the current key count and increases until a name is free.
			// For example, table T with keys T_UK0 and T_UK2 tries T_UK2, finds it taken, and
			// settles on T_UK3.
			int uks = (ukDefs == null) ? 0 : ukDefs.size();
			String ukName = tableName + "_UK";
			while (true) {
				if (td.getUniqueKeyDefinitionByName(ukName + uks) == null) {
					ukName = ukName + uks;
					break;
				} else {
					uks++;
				}
			}
			ukDef.setName(ukName);
			// The listener is called after the name is chosen and before the alter query is built.
			if (listener != null) {
				listener.preInvokeForUK(tableName, ukDef);
			}
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			atq.addUniqueKey(ukDef);
			OUT.info("Going to execute :: " + gen.getSQLForAlterTable(atq));
			try {
				DataAccess.alterTable(atq);
			} catch (Exception e) {
				OUT.severe("Exception while adding unique-key for column :: \""+ tableName + "\"." + "\"" + columnName + "\"");
				e.printStackTrace();
				if (listener != null) {
					OUT.info("Going to invoke listener class.");
					// A true answer triggers exactly one retry, whose exception is not caught. A
					// false answer, or having no listener, rethrows and stops processing of all
					// remaining columns and dictionaries.
					boolean retry = listener.handleExceptionForUK(ukDef, e);
					if (retry) {
						OUT.info("Going to retry Unique-key creation again.");
						DataAccess.alterTable(atq);
					} else {
						throw e;
					}
				} else {
					throw e;
				}
			}
		}
	}

	/***
	 * Creates the missing unique keys of all modules' data dictionaries
	 * @param listenerClass
	 * @throws Exception
	 */

	protected static void createMissedUniqueKeys(String listenerClass)throws Exception {
		OUT.info("Entering into UKHandler class.");
		if (listenerClass != null) {
			listener = (SchemaChangeListener) Thread.currentThread()
					.getContextClassLoader().loadClass(listenerClass)
					.newInstance();
		}
		List<URL> dds = getAllDDs();
		for (URL ddUrl : dds) {
			DataDictionary dd = DataDictionaryParser.getDataDictionary(ddUrl);
			createUKForColumns(getMissedUKColumns(dd));
		}
	}
}
