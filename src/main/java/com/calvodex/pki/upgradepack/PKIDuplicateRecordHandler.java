/*
 * Chooses which ctid to keep among duplicate rows during the Postgres upgrade's duplicate
 * handling. handleRows logs the duplicates and the record selected from the old database, also
 * appending them to logs/DuplicateDataValues.txt under the server directory. It returns the
 * selected record's ctid when every duplicate has equal data or deleteDuplicateNotEqualRows is
 * true. It returns null when data differs without that flag, or when no selected record is given.
 */
package com.calvodex.pki.upgradepack;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.UpdateManagerUtil;
import com.calvodex.pki.upgradepack.DuplicateDataHandlerPostgresUpgrade.Record;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PKIDuplicateRecordHandler implements DuplicateDataHandlerPostgresUpgrade.DuplicateRecordHandler {

	private static final Logger LOGGER = Logger.getLogger(PKIDuplicateRecordHandler.class.getName());

	/**
	 * Renders the values in the map's iteration order, with no column names; for example, values 1
	 * and null give "(1 , NULL)".
	 */
	private String getRecordString(Record record) {
		StringBuilder result = new StringBuilder();
		result.append("(");
		Set set = record.data.entrySet();
		Iterator itr = set.iterator();
		while (itr.hasNext()) {
			Map.Entry entry = (Map.Entry) itr.next();
			String value = "NULL";
			if (entry.getValue() != null) {
				value = entry.getValue().toString();
			}
			result.append(value);
			if (itr.hasNext()) {
				result.append(" , ");
			}
		}
		result.append(")");
		return result.toString();
	}

	/**
	 * The java.util.logging log only receives the selected record and each record string. The
	 * table name and ctids go only to the text file, and each writeIntoLogFile call reopens and
	 * appends to it.
	 */
	private void printArguments(List<Record> records, Record oldDBSelectableRecord) {
		LOGGER.log(Level.INFO, "+++++++++++++++++++++++++++++++++++++++++++++");
		LOGGER.log(Level.INFO, "NormalQuerySelectedRecord\n|||||||||||||||||||||||||||||||||||||||||||||| \n"
				+ getRecordString(oldDBSelectableRecord) + "\n||||||||||||||||||||||||||||||||||||||||||||||\n");
		LOGGER.log(Level.INFO, "\nAllDuplicateRecords\n|||||||||||||||||||||||||||||||||||||||||||||| \n");
		writeIntoLogFile("Table Name : " + oldDBSelectableRecord.getTable().getTableName() + "\n");

		writeIntoLogFile("\nAllDuplicateRecords\n|||||||||||||||||||||||||||||||||||||||||||||| \n");

		for (Record r : records) {
			writeIntoLogFile("Ctid - " + r.getCtid());
			LOGGER.log(Level.INFO, getRecordString(r));
			writeIntoLogFile(getRecordString(r));
			writeIntoLogFile("\n");
		}
		writeIntoLogFile("\n||||||||||||||||||||||||||||||||||||||||||||||\n");

		writeIntoLogFile("\nRetaining Values in Database :\n|||||||||||||||||||||||||||||||||||||||||||||| \n"
				+ getRecordString(oldDBSelectableRecord) + "\n||||||||||||||||||||||||||||||||||||||||||||||\n");
		LOGGER.log(Level.INFO, "\n||||||||||||||||||||||||||||||||||||||||||||||\n+++++++++++++++++++++++++++++++++++++++++++++");
		writeIntoLogFile("\n||||||||||||||||||||||||||||||||||||||||||||||\n");

	}

	@Override
	public String handleRows(TableDefinition table, List<Record> records, Record oldDBSelectableRecord,
			boolean deleteDuplicateNotEqualRows) {
		if (oldDBSelectableRecord != null) {
			printArguments(records, oldDBSelectableRecord);
			for (Record record : records) {
				// Compares the data maps only, ignoring ctid. The first unequal record decides:
				// with the flag set, the selected ctid is returned at once; without it, null is
				// returned.
				if (!record.data.equals(oldDBSelectableRecord.data)) {
					LOGGER.log(Level.INFO, "Select record and other record are not equal record -");
					if (deleteDuplicateNotEqualRows) {
						LOGGER.log(Level.INFO,
								"Inside Data Not equal method retaining ctid -" + oldDBSelectableRecord.getCtid());
						return oldDBSelectableRecord.getCtid();
					} else {
						return null;
					}
				}
			}
			// Reached when every record's data equals the selected one, including when records is
			// empty.
			return oldDBSelectableRecord.getCtid();
		}
		LOGGER.log(Level.INFO, "Old Select table Record is null");
		return null;
	}

	/**
	 * Reopens the file in append mode on each call, so text from earlier runs stays. Any failure,
	 * such as a missing logs directory making createNewFile throw, is logged at INFO and that text
	 * is dropped.
	 */
	private static void writeIntoLogFile(String text) {
		String serverHome = UpdateManagerUtil.getServerDir();
		String file = serverHome + File.separator + "logs"
				+ File.separator + "DuplicateDataValues.txt";
		File dest = new File(file);
		BufferedWriter out = null;
		try {
			if (!dest.exists()) {
				dest.createNewFile();
			}
			// true to append
			// false to overwrite.
			out = new BufferedWriter(new FileWriter(dest, true));
			out.write(text);
		} catch (Exception exp) {
			LOGGER.info(exp.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException exp) {
					LOGGER.info(exp.getMessage());
				}
			}
		}
	}
}
