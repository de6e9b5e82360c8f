/*
 * Strips the Ctrl-Z character (code point 001A) from text-like columns of PostgreSQL tables.
 * getTablesFromAppProp fills a static list from two fixed tables, the organization tables and the
 * removeControlZChar.table.names property. prepareOldDB then scans either every non-template table
 * in tabledetails or only the listed tables, submitting one CtrlZScanner per table to a pool sized
 * ten. Each scanner opens its own JDBC connection from the url, username and password properties,
 * collects matching row ctids and rewrites the column. getTablesFromAppProp has to run before a
 * narrowed prepareOldDB, because that scan reads the list it fills.
 */
package com.calvodex.pki.upgradepack;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.passtrix.utils.QueryUtil;
import com.zoho.db.scanner.util.ExecutorPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ClearCtrlzChar
{

    /**
     * Limits a narrowed scan; it is written only by getTablesFromAppProp and read by
     * prepareTableNamesToScan. Because it is static, every further call keeps appending, so
     * entries can repeat.
     */
    private static List<String> tablesToScanInitially = new ArrayList<String>();
    private static final Logger LOGGER = Logger.getLogger(ClearCtrlzChar.class.getName());

    /**
     * Starts with two fixed names; getTablesFromAppProp appends organization tables here and then
     * copies the whole list into tablesToScanInitially.
     */
    private static List<String> problematictables = new ArrayList<>(Arrays.asList("ptrx_useraudit", "ptrx_usersessions"));

    public static void getTablesFromAppProp() throws Exception
    {
        LOGGER.log(Level.INFO, "Entered method getTablesFromAppProp");
        ArrayList<String> orgTableNames = PKIStartDBPreProcessor.getAllOrganizationTableNames(true);
        for (int i = 0; i < orgTableNames.size(); i++)
        {
            problematictables.add(orgTableNames.get(i));
        }

        tablesToScanInitially.addAll(problematictables);

        String tablesListStr = "";
        // getProperty with a default never returns null here, so only the empty check matters, and
        // an unset property adds nothing.
        tablesListStr = System.getProperty("removeControlZChar.table.names", "");
        LOGGER.log(Level.INFO, "Entered method getTablesFromAppProp - tablesListStr" + tablesListStr);
        if (tablesListStr != null && !"".equals(tablesListStr))
        {
            // The value is split on commas without trimming, so "a, b" yields "a" and " b", and
            // each piece is matched against table_name exactly as written.
            String[] tableArr = tablesListStr.split(",");
            tablesToScanInitially.addAll(Arrays.asList(tableArr));
            LOGGER.log(Level.INFO, "Entered method getTablesFromAppProp - tablesToScanInitially" + tablesToScanInitially);
        }
    }

    /**
     * With allTableScan true, every non-template table in tabledetails plus the organization
     * tables are scanned; otherwise only the names from prepareTableNamesToScan. A failure while
     * collecting names is printed, and scanning proceeds with whatever names were gathered,
     * possibly none.
     */
    protected static void prepareOldDB(Properties oldDbParams, boolean allTableScan) throws Exception
    {
        LOGGER.log(Level.INFO, "Entered method prepareOldDB");
        List<String> tablesToMigrate = new ArrayList<String>();
        // Used below to pick out organization tables, whose fetched definitions get their name
        // reset before scanning.
        ArrayList<String> orgTableNames = PKIStartDBPreProcessor.getAllOrganizationTableNames();
        TableDefinition tableDef = null;
        QueryUtil quObj = new QueryUtil();
        ResultSet resultSet = null;
        try
        {
            // In the full-scan branch this connection goes unused, since that query runs through
            // QueryUtil; only the narrowed branch passes it on.
            try (Connection connection = RelationalAPI.getInstance().getConnection();)
            {
                if (allTableScan)
                {
                    //Yes getting all the table names from database
                    resultSet = quObj.executeQuery("select table_name from tabledetails where istemplate is false;");
                    while (resultSet.next())
                    {
                        // Lowercased before being used for the MetaDataUtil lookup and the
                        // orgTableNames.contains check.
                        String tablename = resultSet.getString("table_name").toLowerCase();//No I18N
                        tablesToMigrate.add(tablename);
                    }

                    // Appended without checking whether tabledetails already returned them.
                    for (int i = 0; i < orgTableNames.size(); i++)
                    {
                        tablesToMigrate.add(orgTableNames.get(i));
                    }
                    LOGGER.log(Level.INFO, "Entered method prepareOldDB - Getting all tablenames");
                } else
                {
                    prepareTableNamesToScan(connection, tablesToMigrate);
                    LOGGER.log(Level.INFO, "Going to Scan Tables {0} ", new Object[]
                            {
                                    tablesToMigrate.toString()
                            });
                }
            }
        } catch (Exception ex)
        {
            LOGGER.info("Exception while selecting tables");
            ex.printStackTrace();
        } finally
        {
            if (resultSet != null)
            {
                resultSet.close();
            }
            quObj.safeClose();
        }
        // Each submitted scanner runs as a task of this pool, which is sized 10.
        ExecutorPool executorPool = new ExecutorPool(10);
        try
        {
            for (String table : tablesToMigrate)
            {
                // Both branches fetch the same definition. For organization tables the name is
                // then set to the listed name, so the scanner's queries and logger use exactly
                // that name.
                if (orgTableNames.contains(table))
                {
                    tableDef = MetaDataUtil.getTableDefinitionByName(table);
                    tableDef.setTableName(table);
                } else
                {
                    tableDef = MetaDataUtil.getTableDefinitionByName(table);
                }
                // A key missing from oldDbParams passes null to DriverManager in the scanner.
                executorPool.submitTaskForWorker(new CtrlZScanner(tableDef, oldDbParams.getProperty("url"), oldDbParams.getProperty("username"), oldDbParams.getProperty("password")));
            }
            // Blocks until every submitted scanner finishes. Scanners catch their own exceptions,
            // so a single table's failure does not surface here.
            executorPool.waitForTaskCompletion();
        } catch (Exception e)
        {
            // Any failure while submitting or waiting ends the method and is rethrown to the
            // caller.
            executorPool.waitForWorkerPoolShutdown();
            throw e;
        } finally
        {
            // Runs on both paths; on failure it follows the shutdown wait.
            executorPool.close();
        }
    }

    /**
     * Quotes each name from tablesToScanInitially into an IN list and keeps only the names
     * tabledetails confirms as non-template. It then appends organization tables unconditionally.
     * For example, [ptrx_useraudit, x] produces in ('ptrx_useraudit','x'), and only rows that
     * exist are added. Errors are printed and swallowed, which can leave tablesToMigrate partly
     * filled.
     */
    private static void prepareTableNamesToScan(Connection connection, List<String> tablesToMigrate) throws SQLException
    {
        Statement stmt = null;
        ResultSet resultSet = null;
        Iterator<String> tableIterator = tablesToScanInitially.iterator();
        StringBuilder query = new StringBuilder("select table_name from tabledetails where  istemplate is false and table_name in ("); //No I18N
        try
        {
            StringBuilder tablesList = new StringBuilder();
            while (tableIterator.hasNext())
            {
                String tableName = tableIterator.next();
                tablesList.append("'").append(tableName).append("'").append(",");
            }
            String tablesListStr = tablesList.toString();
            // Drops the trailing comma the loop leaves after the last name.
            if (tablesListStr.endsWith(","))
            {
                tablesListStr = tablesListStr.substring(0, tablesListStr.length() - 1);
            }
            query.append(tablesListStr);
            query.append(");");
            LOGGER.log(Level.INFO, "Going to  Executing query :: {0}", new Object[]
                    {
                            query
                    });
            stmt = connection.createStatement();
            resultSet = stmt.executeQuery(query.toString());
            while (resultSet.next())
            {
                String tablename = resultSet.getString("table_name");
                tablesToMigrate.add(tablename);
            }

            ArrayList<String> orgTableNames = PKIStartDBPreProcessor.getAllOrganizationTableNames(true);
            for (int i = 0; i < orgTableNames.size(); i++)
            {
                tablesToMigrate.add(orgTableNames.get(i));
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            if (stmt != null)
            {
                stmt.close();
            }
            if (resultSet != null)
            {
                resultSet.close();
            }
        }
    }

    /**
     * Callable that the pool runs once per table. It checks each column whose type name contains
     * char, citext or text for code point 001A and removes it from matching rows. Exceptions are
     * logged under the table's logger rather than thrown, so other tables keep being scanned.
     */
    static class CtrlZScanner implements Callable<Boolean>
    {

        TableDefinition table;
        String url;
        String username;
        String password;
        Logger logger;

        CtrlZScanner(TableDefinition table, String url, String username, String password)
        {
            this.table = table;
            this.url = url;
            this.username = username;
            this.password = password;
            // The logger is named after the table, so each table's messages are grouped under that
            // name.
            this.logger = Logger.getLogger(table.getTableName());
        }

        @Override
        public Boolean call() throws Exception
        {
            // Opens a fresh connection for each table rather than using RelationalAPI, so each
            // task works in its own session against the old database URL.
            try (Connection connection = DriverManager.getConnection(url, username, password))
            {
                try (Statement statement = connection.createStatement())
                {
                    logger.info("Scanning table");
                    List<ColumnDefinition> columns = table.getColumnList();
                    for (ColumnDefinition column : columns)
                    {
                        String type = column.getDataType().toLowerCase(Locale.ENGLISH);
                        // Lowercasing with a fixed locale keeps the substring tests independent of
                        // the default locale. Any type containing "char", such as varchar,
                        // qualifies.
                        if (type.contains("char") || type.contains("citext") || type.contains("text"))
                        { //No I18N
                          //Constructing ->SELECT ctid FROM 029137jhe WHERE adssdas ILIKE U&'%\001A%'
                            StringBuilder selectquery = new StringBuilder();
                            // ILIKE with U&'%\001A%' matches values containing code point 001A
                            // anywhere. The Java literal doubles the backslash so SQL receives a
                            // single one.
                            selectquery.append("SELECT").append(" ").append("ctid").append(" ")//No I18N
                                    .append("FROM").append(" ").append(table.getTableName()).append(" ")//No I18N
                                    .append("WHERE").append(" ").append(column.getColumnName()).append(" ")//No I18N
                                    .append("ILIKE").append(" ").append("U&'%\\001A%'");//No I18N
                            logger.info(selectquery.toString());
                            List<String> ctids = new ArrayList<>();
                            // All ctids are read, and the ResultSet closed, before updating,
                            // because the same Statement runs the UPDATE and executing on it would
                            // close an open result set.
                            try (ResultSet resultSet = statement.executeQuery(selectquery.toString()))
                            {
                                while (resultSet.next())
                                {
                                    ctids.add(resultSet.getString(1));
                                }
                            }
                            // A column with no matches issues no UPDATE.
                            if (ctids.size() != 0)
                            {
                                logger.info("Found " + ctids.size() + " rows with ^Z character in column " + column.getColumnName());

                                //Constructing ->UPDATE 029137jhe SET adssdas = REPLACE(adssdas,U&'\001A','') WHERE ctid IN (...)
                                StringBuilder updateQuery = new StringBuilder();
                                updateQuery.append("UPDATE").append(" ").append(table.getTableName()).append(" ") //No I18N
                                        .append("SET").append(" ").append(column.getColumnName()).append(" ") //No I18N
                                        .append("=").append(" ").append("REPLACE(").append(column.getColumnName()) //No I18N
                                        .append(",").append("U&'\\001A'").append(",").append("''").append(")").append(" ")//No I18N
                                        .append("WHERE").append(" ").append("ctid").append(" ").append("IN").append(" ").append("("); //No I18N
                                // Each ctid is quoted and comma-separated; for example, ctids
                                // (0,1) and (0,5) give IN ('(0,1)','(0,5)').
                                for (int i = 0; i < ctids.size(); i++)
                                {
                                    String ctid = ctids.get(i);
                                    updateQuery.append("'").append(ctid).append("'");
                                    if (i + 1 < ctids.size())
                                    {
                                        updateQuery.append(",");
                                    }
                                }
                                updateQuery.append(")");
                                logger.info(updateQuery.toString());
                                // REPLACE removes every occurrence in the value, not just the
                                // first, and updCount is the number of rows changed.
                                int updCount = statement.executeUpdate(updateQuery.toString());
                                logger.info("Removed ^Z character in " + updCount + " rows");
                            }
                        }
                    }
                }
            } catch (Exception e)
            {
                logger.log(Level.SEVERE, "Exception :: ", e);
            }
            return null;
        }

    }

}
