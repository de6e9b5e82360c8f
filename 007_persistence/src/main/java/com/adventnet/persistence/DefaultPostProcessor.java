/*
 * Runs the database side of a patch install or revert for a server that keeps its schema in
 * data-dictionary files and its seed data in DO-XML files. install calls preInstall, initializes
 * through UpdateManagerUtil, prepares archiver and pgsql files, and then runs installPatch.
 * installPatch fixes ConfFile URLs, migrates the schema (updateDDs), may migrate SCHAR columns,
 * and applies DO-XML data (updateDOXmls) in one transaction before postInstall runs. revert runs
 * revertPatch, which undoes DO-XML data before the schema, and then revertConfigChanges. Each
 * stage decides what changed by comparing module.xml and the module folders under server conf with
 * their copies in the backup directory. Stages pass progress to a later revert through system
 * properties such as DD_XML_CHANGES_DONE and InstallFailure, and through static fields.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.migration.ConfigurationUpdater;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DDLChanges;
import com.adventnet.persistence.migration.DOXMLChangeListener;
import com.adventnet.persistence.migration.DataDictionariesInfo;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.persistence.util.OSCheckUtil;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Update hook implementation whose install and revert entry points are final. Subclasses can
 * change behavior only through the protected and public hook methods, such as preInstall,
 * postInstall, preRevert, postRevert, copyFile and handlePgFiles. Every install or revert outcome
 * is an int, where 1 means success and 9 or the value of UpdateManagerUtil.halt() means failure.
 */
public class DefaultPostProcessor implements PrePostProcessInterface {

    private static Logger logger = Logger.getLogger(DefaultPostProcessor.class.getName());
    /**
     * Set from the "backUpDir" system property after initialization succeeds in install or
     * revert, and before a configuration-only revert; revertConfigChanges reads it.
     */
    public static String backUpDir = null;
    private static final String SEPARATOR = File.separator;
    /**
     * Used as a system property key. install sets the property to "true" when initialization or
     * configuration updates throw, and revert reads it with Boolean.getBoolean so that it only
     * reverts configuration files.
     */
    private static final String CONFIG_CHANGES_FAILURE = "CONFIG_CHANGES_FAILURE";
    /**
     * Set by updateDDs when the schema migration fails during install and has already been rolled
     * back there. When it is "true", revert skips revertPatch so the undo does not run twice.
     */
    private static final String DD_XML_INSTALL_FAILURE = "DD_XML_INSTALL_FAILURE";
    /**
     * Key of the system property that installPatch sets to "true" when the DO-XML transaction
     * fails. revertPatch then only reverts schema and meta-dd changes, because the DO-XML data was
     * already rolled back.
     */
    private static final String DO_XML_INSTALL_FAILURE = "InstallFailure";
    /**
     * Static; set to true by installPatch on failure and cleared by install before each run.
     */
    private static boolean isInstallPatchFailed = false;

    /**
     * Set to true by revertPatch when it throws. revert reads it after revertPatch returns and
     * then reports failure through UpdateManagerUtil.halt().
     */
    private static boolean isRevertPatchFailed = false;

    /**
     * Filled from the caller's properties by installPatch and revertPatch. updateDDs reads
     * "ignore.maxsize" from it, so the setting only takes effect when one of those two methods
     * runs first; otherwise the default "false" is used.
     */
    private Properties ppmProperties = new Properties();



    /**
     * Applies meta-dd.xml differences between the new persistence jar and the backed-up one,
     * passing the new path first. Does nothing but log when UpdateManagerUtil reports no change.
     * Returns true on every path that does not throw.
     */
    public boolean updateMetaDD() throws Exception{
        if(UpdateManagerUtil.isMetaDDModified()) {
            File existingJarFile = UpdateManagerUtil.getNewPersistenceJar();
            File backUpJarFile = UpdateManagerUtil.getOldPersistenceJar();
            UpdateManagerUtil.applyMetaDDChanges(existingJarFile.getCanonicalPath(),
                    backUpJarFile.getCanonicalPath());
        } else {
            logger.info("No Changes in meta-dd.xml");
        }
        return true;
    }

    public String getErrorMsg() 
    {
        return "Error Occured...";
    }

    /**
     * Returning null leaves the file list to the update framework; this processor names no files
     * of its own.
     */
    public Object[] getFilesToModify() 
    {
        return null;
    }

    public boolean isFilesToBeBackedUp() 
    {
        return true;
    } 

    
    /**
     * Finds the ConfFile row whose URL equals the given name. Returns null when the DataObject has
     * no such row, so callers use it as a membership test for a DD name inside a parsed
     * dd-files.xml.
     */
    private Row getConfFileRow(DataObject dataObject, String confFileURL) throws DataAccessException {
        Criteria cri = new Criteria(Column.getColumn("ConfFile","URL"), confFileURL, QueryConstants.EQUAL);
        return dataObject.getRow("ConfFile", cri);
    }
    /**
     * Builds the data-dictionary URLs that changed between the backup conf tree and the current
     * one. Index 0 holds old DDs, meaning schema to retire or the before side of a change. Index 1
     * holds new DDs, meaning schema to create or the after side. Every module in the current
     * module.xml falls into one of three cases (newly added module, newly shipped DD file, or
     * per-file comparison), and modules that exist only in the backup add their DDs to the old
     * list. If no backup module.xml exists, every current module takes the comparison branch.
     */
    protected List[] getChangedDDs() throws Exception
    {
        List<URL> oldDDs = new ArrayList<URL>();
        List<URL> newDDs = new ArrayList<URL> ();

        String serverHome = System.getProperty("server.dir");
        String existingModuleXMLPath = serverHome +  SEPARATOR + "conf" + File.separator +  "module.xml";
        String backupModuleXMLPath = serverHome +  SEPARATOR + UpdateManagerUtil.getBackUpDir() + SEPARATOR + "conf" + SEPARATOR + "module.xml";

        File existingModuleXMLFile = new File (existingModuleXMLPath);
        File backupModuleXMLFile = new File (backupModuleXMLPath);

        DataObject backModuleXMLDO = null;
        // The backup module.xml is optional. backModuleXMLDO stays null when it is missing, and
        // each later read of it is guarded by the same exists() check.
        if (backupModuleXMLFile.exists()) {
            backModuleXMLDO = Xml2DoConverter.transform(backupModuleXMLFile.toURI().toURL());
        }

        DataObject existingModuleXMLDO = Xml2DoConverter.transform(existingModuleXMLFile.toURI().toURL());
        Iterator modules = existingModuleXMLDO.getRows("Module");

        while( modules.hasNext() ) {

            Row moduleEntry = (Row) modules.next();
            String moduleName = (String) moduleEntry.get("MODULENAME");
            Criteria cri = new Criteria( Column.getColumn("Module","MODULENAME"), moduleName, QueryConstants.EQUAL );

            // The module is absent from the backup module.xml, so it was added by this patch: all
            // its DDs go to the new list and none go to the old list. A dd-files.xml, when
            // present, lists DD file names in its ConfFile URL column; otherwise a single
            // data-dictionary.xml is used if it exists.
            if (backupModuleXMLFile.exists() && backModuleXMLDO.getRow("Module",cri) == null ) {  
                String ddPath;
                File ddFile;


                ddPath = existingModuleXMLFile.getParent() + File.separator +  moduleName + File.separator + "dd-files.xml";
                ddFile = new File (ddPath);
                if ( ddFile.exists() ) {
                    DataObject ddFileDO = Xml2DoConverter.transform(ddFile.toURI().toURL());
                    Iterator ddFileEntries = ddFileDO.getRows("ConfFile");
                    while (ddFileEntries.hasNext()) {
                        Row ddEntry = (Row) ddFileEntries.next();
                        String ddName = (String) ddEntry.get("URL");
                        // Entry names resolve against the folder of dd-files.xml. For example,
                        // conf/Foo/dd-files.xml with URL "a-dd.xml" gives conf/Foo/a-dd.xml.
                        String ddFilePath = ddFile.getParent()+File.separator+ddName;
                        File DDFIle = new File(ddFilePath);
                        newDDs.add(DDFIle.toURI().toURL());
                    }

                } else {

                    ddPath = existingModuleXMLFile.getParent() + SEPARATOR + moduleName + SEPARATOR + "data-dictionary.xml";
                    ddFile = new File (ddPath);
                    if ( ddFile.exists()  ) {
                        newDDs.add(ddFile.toURI().toURL());
                    }
                }
            } else {

                // The module existed before. The paths pair the module folder under current conf
                // with the same folder under backup conf.
                String existingModulePath = existingModuleXMLFile.getParent() + SEPARATOR + moduleName;
                String backupModulePath = backupModuleXMLFile.getParent() + SEPARATOR +  moduleName;


                String existingDDFilesPath = existingModulePath + SEPARATOR + "dd-files.xml";
                String backUpDDFilesPath = backupModulePath + SEPARATOR + "dd-files.xml";

                File existingDDFile = new File (existingDDFilesPath);
                File backUpDDFile = new File (backUpDDFilesPath);

                String existingDataDictionaryPath = existingModulePath + SEPARATOR + "data-dictionary.xml";
                String backUpDataDictionaryPath = backupModulePath + SEPARATOR + "data-dictionary.xml";

                File existingDataDictionaryFile = new File ( existingDataDictionaryPath );
                File backUpDataDictionaryFile = new File ( backUpDataDictionaryPath );

                // The patch ships a dd-files.xml that the backup lacks, so the module moved from
                // one data-dictionary.xml to a list. Every listed DD is new. The former single
                // file becomes old, taken from the backup if it is there, or else from current
                // conf when the patch did not ship it.
                if (! backUpDDFile.exists() && existingDDFile.exists() && UpdateManagerUtil.isExistInPPM("conf/" + moduleName +"/dd-files.xml")) {
                    DataObject ddFileDO = Xml2DoConverter.transform(existingDDFile.toURI().toURL());
                    Iterator ddFileEntries = ddFileDO.getRows("ConfFile");
                    while (ddFileEntries.hasNext()) {
                        Row ddEntry = (Row) ddFileEntries.next();
                        String ddName = (String) ddEntry.get("URL");
                        String ddFilePath = existingDDFile.getParent()+File.separator+ddName;
                        File DDFIle = new File(ddFilePath);
                        newDDs.add(DDFIle.toURI().toURL());
                    }
                    if ( backUpDataDictionaryFile.exists() ) {
                        oldDDs.add(backUpDataDictionaryFile.toURI().toURL());
                    } else if (existingDataDictionaryFile.exists() && !UpdateManagerUtil.isExistInPPM("conf/" + moduleName + "/data-dictionary.xml")) {
                        oldDDs.add(existingDataDictionaryFile.toURI().toURL());
                    }
                } else if ( ! backUpDataDictionaryFile.exists() &&
                        existingDataDictionaryFile.exists() && UpdateManagerUtil.isExistInPPM("conf/" + moduleName +"/data-dictionary.xml")) {
                    // The patch ships a data-dictionary.xml that the backup lacks, so the file
                    // only goes to the new list and has no old counterpart.
                    newDDs.add(existingDataDictionaryFile.toURI().toURL());
                }  else  {
                    // In all other cases files are compared one by one. This happens only when the
                    // backup has a folder for the module; without one, the module adds nothing to
                    // either list.
                    File backupModule = new File(backupModulePath);

                    if (backupModule.isDirectory()) {
                        List[] changedFiles = getChangedDDsOfModule(backupModulePath, existingModulePath);

                        oldDDs.addAll(changedFiles[0]);
                        newDDs.addAll(changedFiles[1]);
                    }
                }
            }
        }

        // Modules listed only in the backup module.xml were removed by the patch, so their DDs go
        // to the old list. The paths are resolved under current conf, which means a removed
        // module's files count only if they are still present there.
        if (backupModuleXMLFile.exists()) {
            Iterator it = backModuleXMLDO.getRows("Module");
            while (it.hasNext()) {
                Row moduleEntry = (Row) it.next();
                String moduleName = (String) moduleEntry.get("MODULENAME");
                Criteria cri = new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL);
                if (existingModuleXMLDO.getRow("Module", cri) == null) {
                    String ddFilesPath = existingModuleXMLFile.getParent() + SEPARATOR + moduleName + SEPARATOR + "dd-files.xml";
                    File ddFilesFile = new File(ddFilesPath);
                    if (ddFilesFile.exists()) {
                        DataObject ddFilesDO = Xml2DoConverter.transform(ddFilesFile.toURI().toURL());
                        Iterator ddFilesEntries = ddFilesDO.getRows("ConfFile");
                        while (ddFilesEntries.hasNext()) {
                            Row ddEntry = (Row) ddFilesEntries.next();
                            String ddName = (String) ddEntry.get("URL");
                            String ddFilePath = ddFilesFile.getParent() + SEPARATOR + ddName;
                            File ddFile = new File(ddFilePath);
                            oldDDs.add(ddFile.toURI().toURL());
                        }
                    } else {
                        // ddFilesFile.getParent() is the module folder, so this checks
                        // conf/<module>/data-dictionary.xml.
                        String ddPath = ddFilesFile.getParent() + SEPARATOR + "data-dictionary.xml";
                        File ddFile = new File(ddPath);
                        if (ddFile.exists()) {
                            oldDDs.add(ddFile.toURI().toURL());
                        }
                    }
                }
            }
        }

        // The return value is a raw array of two lists. updateDDs casts them back to List<URL> in
        // the same order: old at index 0, new at index 1.
        return new List[] {oldDDs, newDDs};

    }
 
   /**
    * Compares one module's DD files between its backup folder and its current folder, and returns
    * {old, new} the same way as getChangedDDs. When either side has a dd-files.xml, the lists are
    * compared entry by entry. Only when neither side has one is a lone data-dictionary.xml
    * compared. Each file present on both sides is added to both lists in the same step, while
    * added or removed files go to one list only.
    */
   protected List[] getChangedDDsOfModule (String backupModuleDir, String existingModuleDir) throws Exception {


        List<URL> oldDDs = new ArrayList<URL>();
        List<URL> newDDs = new ArrayList<URL> ();


        String existingDDFilesPath = existingModuleDir + File.separator + "dd-files.xml";
        String backupDDFilesPath = backupModuleDir + File.separator + "dd-files.xml";

        File existingDDFile = new File ( existingDDFilesPath );
        File backupDDFile = new File ( backupDDFilesPath );
        logger.log(Level.INFO, "oldDDFilesPath :: {0}.........newDDFilesPath :: {1}", new String[] {backupDDFile.getCanonicalPath(), existingDDFile.getCanonicalPath() });


        if (existingDDFile.exists() || backupDDFile.exists()) {
            if ( existingDDFile.exists() ) {
                DataObject ddFileDO = Xml2DoConverter.transform(existingDDFile.toURI().toURL());
                Iterator ddFiles = ddFileDO.getRows("ConfFile");

                while (  ddFiles.hasNext() ) {
                    Row ddEntry = (Row) ddFiles.next();
                    String ddFileName = (String)ddEntry.get("URL");

                    String oldDDFilePath = backupModuleDir + File.separator + ddFileName ;
                    String newDDFilePath = existingModuleDir + File.separator + ddFileName ;
                    File oldDDFile = new File (oldDDFilePath);
                    File newDDFile = new File (newDDFilePath);
                    // An entry counts as possibly modified only if both physical files exist and
                    // the backup dd-files.xml, when present, also lists it. The backup list is
                    // parsed again for each entry instead of once.
                    boolean isExitsInBackupDDFile = true;
                    if(backupDDFile.exists() && getConfFileRow(Xml2DoConverter.transform(backupDDFile.toURI().toURL()),ddFileName) == null) {
                        isExitsInBackupDDFile = false;
                    }
                    if ( oldDDFile.exists() && newDDFile.exists() && isExitsInBackupDDFile) {
                        logger.log(Level.INFO, "Going to check whether modified :: :: {0}, {1}", new String[] {oldDDFile.getCanonicalPath(), newDDFile.getCanonicalPath() });

                        // Adding both URLs together keeps the before and after copies of a
                        // modified DD adjacent in their lists.
                        oldDDs.add(oldDDFile.toURI().toURL());
                        newDDs.add(newDDFile.toURI().toURL());
                    }
                }
            }
            
            if ( backupDDFile.exists() ) {
                DataObject oldDDFileDO = Xml2DoConverter.transform(backupDDFile.toURI().toURL());
                DataObject newDDFileDO = existingDDFile.exists() ? Xml2DoConverter.transform(existingDDFile.toURI().toURL()) : null;

                Iterator ddFiles = oldDDFileDO.getRows("ConfFile");
                while ( ddFiles.hasNext() ) {
                    Row ddEntry = (Row) ddFiles.next();
                    String ddFileName = (String)ddEntry.get("URL");
                    // A listed name that is missing from the current dd-files.xml is treated as
                    // removed. When the backup folder lacks the file itself, the copy in the
                    // current folder is used instead.
                    if ( newDDFileDO == null || getConfFileRow(newDDFileDO, ddFileName) == null ) {
                         //If that dd not exists in new dd-files, then
                        File oldDD = new File (backupModuleDir + File.separator + ddFileName);
                        if(!oldDD.exists()) {
                           oldDD = new File(existingModuleDir + File.separator + ddFileName); 
                        }
                        logger.log(Level.INFO, "Going to removed xml :: :: {0}", new String[] {oldDD.getCanonicalPath()   });
                        oldDDs.add(oldDD.toURI().toURL());
                    }
                } 

                // Without a current dd-files.xml an empty iterator is used, so the added-entries
                // loop does nothing.
                ddFiles = newDDFileDO != null ? newDDFileDO.getRows("ConfFile") : new ArrayList<Row>().iterator();
                while ( ddFiles.hasNext() ) {
                    Row ddEntry = (Row) ddFiles.next();
                    String ddFileName = (String)ddEntry.get("URL");
                    // A name that is in the current list but not in the backup list is a DD added
                    // to an existing module.
                    if ( getConfFileRow(oldDDFileDO, ddFileName) == null ){
                         //If that dd not exists in old dd-files, then
                        File newDD = new File (existingModuleDir + File.separator + ddFileName);
                        logger.log(Level.INFO, "Going to add xml :: :: {0}", new String[] {newDD.getCanonicalPath()});
                        newDDs.add(newDD.toURI().toURL());
                    }   
                } 



            }
        } else {
            existingDDFilesPath = existingModuleDir + File.separator + "data-dictionary.xml";
            existingDDFile = new File ( existingDDFilesPath );

            backupDDFilesPath = backupModuleDir + File.separator + "data-dictionary.xml";
            backupDDFile = new File ( backupDDFilesPath );

            // If only the current data-dictionary.xml exists, nothing is recorded. A newly shipped
            // file like this is handled earlier by getChangedDDs.
            if(existingDDFile.exists() && backupDDFile.exists()) {
                logger.log(Level.INFO, "Going to check whether modified :: :: {0}, {1}", new String[] {backupDDFile.getCanonicalPath(), existingDDFile.getCanonicalPath() });

                oldDDs.add(backupDDFile.toURI().toURL());
                newDDs.add(existingDDFile.toURI().toURL());
            } else if(backupDDFile.exists()) {
                //Removed data-dicionay.xml
                logger.log(Level.INFO, "Going to removed xml :: :: {0}", new String[] {backupDDFile.getCanonicalPath()});

                oldDDs.add(backupDDFile.toURI().toURL());
            }
        }


        return new List[] {oldDDs, newDDs};

    }

    /**
     * Brings the Module and SB_Applications tables in line with the module.xml at modulePath.
     * install passes the current module.xml and a revert passes the backup copy. A module missing
     * from the Module table gets a Module row, an SB_Applications row and a DataDictionary
     * configuration. A known module gets a new MODULEORDER if it differs, plus an SB_Applications
     * row and configuration if it had none. Both DataObjects are written at the end.
     */
    protected  void updateModuleDO (String modulePath) throws Exception
    {
        DataObject moduleDO = DataAccess.get("Module", (Criteria) null);
        DataObject sbApplicationDO = DataAccess.get("SB_Applications",(Criteria) null);


        logger.log(Level.INFO, "moduleDO :: " + moduleDO);
        logger.log(Level.INFO, "SB_Applications DO :: " + sbApplicationDO);


        DataObject moduleXMLDO = Xml2DoConverter.transform(modulePath);

        logger.log(Level.INFO, "moduleXMLDO :: " + moduleXMLDO);


        // Rows come from the parsed module.xml. Each one is matched against the database by
        // MODULENAME.
        Iterator moduleIterator = moduleXMLDO.getRows(null);
        while (moduleIterator.hasNext()) {
            Row moduleXMLRow = (Row) moduleIterator.next();
            Row moduleRow = moduleDO.getRow("Module", new Criteria(new Column("Module", "MODULENAME"), moduleXMLRow.get("MODULENAME"), QueryConstants.EQUAL));
            if (moduleRow == null) {
                moduleDO.addRow(moduleXMLRow);

                Row ddRow = new Row("SB_Applications");
                ddRow.set("APPL_NAME", moduleXMLRow.get("MODULENAME"));
                sbApplicationDO.addRow(ddRow);

                DataDictionary dd = new DataDictionary((String)moduleXMLRow.get("MODULENAME"));
                MetaDataUtil.addDataDictionaryConfiguration(dd);
            } else {

                // The orders are compared as ints parsed from their string form, so a stored
                // Integer 3 and an XML value "3" are equal and no update happens. A value that is
                // not numeric throws NumberFormatException.
                int moduleOrderInXml = (new Integer(moduleXMLRow.get("MODULEORDER").toString())).intValue();
                int moduleOrder = (new Integer(moduleRow.get("MODULEORDER").toString())).intValue();

                if ( moduleOrderInXml != moduleOrder ) {
                    moduleRow.set("MODULEORDER", Integer.valueOf(moduleOrderInXml));
                    moduleDO.updateRow(moduleRow);
                }

                // A module row can exist without an SB_Applications entry. In that case the entry
                // and the DataDictionary configuration are added just as for a new module.
                Row sbRow = sbApplicationDO.getRow("SB_Applications", new Criteria(Column.getColumn("SB_Applications", "APPL_NAME"),moduleRow.get("MODULENAME"), QueryConstants.EQUAL));
                if (sbRow == null) {
                    sbRow = new Row("SB_Applications");
                    sbRow.set("APPL_NAME",moduleRow.get("MODULENAME"));
                    sbApplicationDO.addRow(sbRow);

                    DataDictionary dd = new DataDictionary((String)moduleXMLRow.get("MODULENAME"));
                    MetaDataUtil.addDataDictionaryConfiguration(dd);

                }
            }
        }

        // Generated column values are filled before each write. Module rows are written before
        // SB_Applications rows.
        DataAccess.fillGeneratedValues(moduleDO);
        logger.log(Level.INFO, "Updating the modified moduleDO :: " + moduleDO);
        DataAccess.update(moduleDO);



        DataAccess.fillGeneratedValues(sbApplicationDO);
        logger.log(Level.INFO, "Updating the modified sb_DO :: " + sbApplicationDO);
        DataAccess.update(sbApplicationDO);

    }

    /**
     * Removes SB_Applications rows that have no TableDetails rows, and then Module rows for
     * modules that are missing from the given module.xml. The left join brings each application's
     * tables into the same DataObject, so an application with none is detected without another
     * query.
     */
    protected void updateSBDO (String moduleXMLPath) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(new Table("SB_Applications"));
        sq.addSelectColumn(new Column(null,"*"));
        sq.addJoin(new Join("SB_Applications","TableDetails",new String[]{"APPL_ID"},new String[]{"APPL_ID"},Join.LEFT_JOIN));
        DataObject sbDO = DataAccess.get(sq);

        Iterator iter = sbDO.getRows("SB_Applications");
        while (iter.hasNext()) {
            Row sbRow = (Row)iter.next();
            // Looks up the joined TableDetails row for this application. Null means no table is
            // defined under it.
            Row tabDetRow = sbDO.getRow("TableDetails", sbRow);

            if (tabDetRow == null) {
                logger.log(Level.INFO, "Deleting SB_Applications dependent row " + sbRow);
                DataAccess.delete(sbRow);
            }
        }

        clearRemovedModules(moduleXMLPath);

    }

    /**
     * Deletes each Module table row whose MODULENAME does not appear in the module.xml at the
     * given path. If that file does not exist, nothing is deleted.
     */
    protected void clearRemovedModules(String moduleXMLPath) throws Exception {

        File moduleXMLFile = new File( moduleXMLPath);
        if ( moduleXMLFile.exists() ) {

            DataObject dbModuleDO = DataAccess.get("Module",(Criteria)null);
            DataObject XMLModuleDO = Xml2DoConverter.transform(moduleXMLFile.toURI().toURL());
            Iterator it = dbModuleDO.getRows(null);
            while ( it.hasNext() ) {

                Row dbModuleEntryRow = (Row) it.next();
                String moduleName = (String) dbModuleEntryRow.get("MODULENAME");

                Row xmlModuleEntryRow = XMLModuleDO.getRow("Module",new Criteria(new Column("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));

                if ( xmlModuleEntryRow == null ){

                    //module removed so delete that entry from the table
                    logger.log(Level.INFO, "Deleting Module \"" + moduleName + "\" from Module table.");
                    DataAccess.delete(new Criteria(new Column("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
                }
            }
        }

    }
    /**
     * Migrates persistence's own data-dictionary, read from inside the new and the backed-up
     * persistence jars through jar: URLs. For example, a new jar at /srv/lib/p.jar gives
     * jar:file:/srv/lib/p.jar!/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml.
     * Install migrates from old to new, and revert swaps the two. PERS_DD_XML_CHANGES_DONE is set
     * to "true" only after the migration returns without throwing.
     */
    protected void updatePersistenceDD(boolean isInstall, DDChangeListener listener) throws Exception {


        File existingJarFile = UpdateManagerUtil.getNewPersistenceJar();
        File backUpJarFile = UpdateManagerUtil.getOldPersistenceJar();
        String persDDEntry = "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";
        String newJarUrlString = "jar:file:"+existingJarFile.getCanonicalPath()+"!/"+persDDEntry;
        String oldJarUrlString = "jar:file:"+backUpJarFile.getCanonicalPath()+"!/"+persDDEntry;
        URL oldPersistenceDD = new URL(oldJarUrlString);
        URL newPersistenceDD = new URL(newJarUrlString);
        if( isInstall ){
            MigrationUtil.applyDDLChanges (new URL[]{oldPersistenceDD} , new URL[]{newPersistenceDD}, listener);
        } else {
            MigrationUtil.applyDDLChanges (new URL[]{newPersistenceDD} , new URL[]{oldPersistenceDD}, listener);
        }
        System.setProperty("PERS_DD_XML_CHANGES_DONE", "true");

    }

    /**
     * Applies or reverts schema changes for persistence's own DD and for the module DDs found by
     * getChangedDDs, and keeps the Module and SB_Applications rows in step. The listener class is
     * loaded through the context class loader and needs a public no-argument constructor. Install
     * order: module rows, persistence DD, module DDs, then cleanup of removed modules. Revert
     * order: module rows from the backup, module DDs reversed, persistence DD reversed, then
     * cleanup. Each failure undoes the steps already done and then rethrows.
     */
    public void updateDDs() throws Exception
    {
        logger.log(Level.INFO, "UpdateDDs called:::::: ");

        DDChangeListener listener = null;

        String listenerClass = UpdateManagerUtil.getDefaultDDListener();

        listener = (DDChangeListener) Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();




        String serverHome = System.getProperty("server.dir");

        String existingModuleXMLPath = serverHome +  SEPARATOR + "conf" + File.separator +  "module.xml";
        String backupModuleXMLPath = serverHome +  SEPARATOR + UpdateManagerUtil.getBackUpDir() + SEPARATOR + "conf" + SEPARATOR + "module.xml";

        File backupModuleXMLFile = new File (backupModuleXMLPath);




        List[] changedDDs = getChangedDDs();

        List<URL> oldDDs = (List<URL>) changedDDs[0];
        List<URL> newDDs = (List<URL>) changedDDs[1];


        // The two arrays are sized independently. One side can be empty, for example when a module
        // is only added, and the other still carries its URLs.
        URL [] oldDDsArray = new URL[oldDDs.size()];
        URL [] newDDsArray = new URL[newDDs.size()];

        for(int i=0;i<oldDDs.size();i++){
            logger.log(Level.INFO, "Old DD File {0} --> {1}", new Object[]{i, oldDDs.get(i).toString()});
            oldDDsArray[i]= oldDDs.get(i);
        }
        for(int j=0;j<newDDs.size();j++){
            logger.log(Level.INFO, "New DD File {0} --> {1}", new Object[]{j, newDDs.get(j).toString()});
            newDDsArray[j] = newDDs.get(j);
        }


        // Read from ppmProperties, which installPatch or revertPatch filled. It decides whether
        // max-size reductions are skipped when a change runs in the revert direction.
        boolean ignoreMaxSizeReduction = Boolean.parseBoolean(ppmProperties.getProperty("ignore.maxsize", "false"));
        logger.log(Level.INFO, "Ignore Max-size reduction on Install-failure or Uninstall time : "+ignoreMaxSizeReduction);


        boolean isPersistenceDDModified = UpdateManagerUtil.isPersistenceDDModified();
        if(UpdateManagerUtil.isInstall()) {
            listener.setMigrationType(DDChangeListener.MigrationType.INSTALL);

            // Module rows are written only when a backup module.xml exists. Without one there is
            // no earlier module set to compare against.
            if (backupModuleXMLFile.exists()) {
                logger.log(Level.INFO, "Updating Module changes started.....");
                updateModuleDO(existingModuleXMLPath);
                logger.log(Level.INFO, "Updating Module changes completed.....");
            }
            if(isPersistenceDDModified) {
                logger.log(Level.INFO, "Updating Persistence DD changes started.....");
                updatePersistenceDD(true, listener);
                logger.log(Level.INFO, "Updating Persistence DD changes completed.....");

            }
            try {
                if(!oldDDs.isEmpty() || !newDDs.isEmpty() ){
                    logger.log(Level.INFO, "Updating DD changes started.....");
                    // For install, the old DDs are the source and the new DDs are the target of
                    // the DDL migration.
                    DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(oldDDsArray, newDDsArray);
                    if(ignoreMaxSizeReduction) {
                        dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
                    }
                    MigrationUtil.applyDDLChanges (dataDictionariesInfo , listener);
                    logger.log(Level.INFO, "Updating DD changes completed.....");

                }
            } catch (Exception e) {
                // Need to revert the modules and retrun the exception
                listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);

                // Marks the schema failure for revert, which then skips revertPatch. The
                // persistence DD is moved back first. updateSBDO with the backup module.xml then
                // removes the rows of modules that the backup does not list.
                System.setProperty("DD_XML_INSTALL_FAILURE", "true");
                if(isPersistenceDDModified) {
                    logger.log(Level.INFO, "Exception occured while updating DD changes, reverting Persistence DD changes started .......");
                    updatePersistenceDD(false, listener);
                    logger.log(Level.INFO, "Reverting Persistence DD changes completed.....");

                }
                logger.log(Level.INFO, "Reverting Module changes started.....");
                updateSBDO(backupModuleXMLPath);
                logger.log(Level.INFO, "Reverting Module changes completed.....");
                throw e;
            }
            logger.log(Level.INFO,"Going to delete Removed Module Entries");
            // After success, Module rows for modules missing from the current module.xml are
            // deleted.
            updateSBDO(existingModuleXMLPath);
             logger.log(Level.INFO,"Deleted Removed Module Entries");

        } else {
            // Revert path. Module rows are first synchronized to the backup module.xml, so the
            // earlier module set is registered before the schema moves back.
            listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
            if (backupModuleXMLFile.exists()) {
                logger.log(Level.INFO, "Updating Module changes started.....");
                updateModuleDO(backupModuleXMLPath);
                logger.log(Level.INFO, "Updating Module changes completed.....");
            }

            /**
             * This part of code will be executed only in uninstallation/revert case
             * */
            try{
                if(!oldDDs.isEmpty() || !newDDs.isEmpty() ){
                    logger.log(Level.INFO, "Updating DD changes started.....");
                    // The arrays are swapped compared with install: the current DDs are the source
                    // and the backup DDs are the target.
                    DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(newDDsArray,oldDDsArray);
                    if(ignoreMaxSizeReduction) {
                        dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
                        // Mark the DDL operation as a revert
                        dataDictionariesInfo.setDDLOperationType(DDLChanges.DDLOperationType.REVERT);
                    }
                    MigrationUtil.applyDDLChanges (dataDictionariesInfo, listener);
                    logger.log(Level.INFO, "Updating DD changes completed.....");

                }

            } catch(Exception e){
                logger.log(Level.INFO, "Exception occured while updating DD changes, reverting module changes started.......");
                // The module DDs are still in their installed state, so the cleanup uses the
                // current module.xml to match them.
                updateSBDO(existingModuleXMLPath);
                logger.log(Level.INFO, "Reverting Module changes completed.....");
                throw e;
            }
           // On revert, persistence's own DD goes back only after the module DDs. This is the
           // reverse of the install order.
           if(isPersistenceDDModified) {
               try {
                   logger.log(Level.INFO, "Updating Persistence DD changes started.....");
                   updatePersistenceDD(false, listener);
                   logger.log(Level.INFO, "Updating Persistence DD changes completed.....");

               } catch (Exception e) {
                   // Reset to install operation to reapply the DD changes
                   listener.setMigrationType(DDChangeListener.MigrationType.INSTALL);
                   // When the persistence DD revert fails, the module DDs are migrated forward
                   // again with the install direction and module cleanup runs. The original
                   // exception is then rethrown.
                   if(!oldDDs.isEmpty() || !newDDs.isEmpty() ){
                       logger.log(Level.INFO, "Exception occured while updating Persistence DD changes, reverting DD changes and module changes started.......");
                       DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(oldDDsArray, newDDsArray);
                       if(ignoreMaxSizeReduction) {
                           dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
                       }
                       MigrationUtil.applyDDLChanges (dataDictionariesInfo, listener);
                       logger.log(Level.INFO, "Reverting DD changes completed.....");
                       updateSBDO(existingModuleXMLPath);
                       logger.log(Level.INFO, "Reverting Module changes completed.....");

                   }
                   throw e;
               }
           }
            logger.log(Level.INFO,"Going to remove Removed Module Entries");
            // On success, Module rows for modules absent from the backup module.xml are removed.
            updateSBDO(backupModuleXMLPath);
            logger.log(Level.INFO,"Going to remove Removed Module Entries");

        }
    }

    /**
     * Overridable hook that reloads dynamic value handlers before the DO-XML data is touched.
     */
    protected void loadDynamicValueHandlers() throws Exception {
        UpdateManagerUtil.loadAllDVH();
    }

    /**
     * Overridable hook that reloads personality definitions. installPatch clears
     * DominantTableConfig before calling it.
     */
    protected void loadPersonalities() throws Exception {
        UpdateManagerUtil.loadPersonalities();
    }

    /**
     * Applies or reverts DO-XML data, meaning the rows populated from each module's
     * conf-files.xml. The caller must open the transaction; installPatch and revertPatch begin and
     * commit it around this call. Install visits current modules in module.xml order, and revert
     * visits them in reverse order. The cases are: a module new to this patch, a conf-files.xml
     * newly shipped for an existing module, and a per-file comparison delegated to MigrationUtil.
     */
    public void updateDOXmls() throws Exception
    {
        DataObject backUPModuleDO = null;

        String serverHome = System.getProperty("server.dir");

        String listenerClass = UpdateManagerUtil.getDefaultDoListener();

        DOXMLChangeListener doXmlChangeListener = (DOXMLChangeListener) Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();



        if(UpdateManagerUtil.isInstall()) {
            String backUpModuleXMLPath = serverHome + SEPARATOR + UpdateManagerUtil.getBackUpDir() + SEPARATOR + "conf" + SEPARATOR + "module.xml";

            File backUpModuleXMLFile = new File(backUpModuleXMLPath);
            if (backUpModuleXMLFile.exists()) {
                backUPModuleDO = Xml2DoConverter.transform(backUpModuleXMLFile.toURI().toURL());
            }

            String existingModuleXMLPath = serverHome + SEPARATOR + "conf" + SEPARATOR + "module.xml";
            DataObject existingXMLModuleDO = Xml2DoConverter.transform(existingModuleXMLPath);
            Iterator it = existingXMLModuleDO.getRows("Module");
            while (it.hasNext()) {
                Row xmlModuleRow = (Row) it.next();
                String moduleName = (String) xmlModuleRow.get("MODULENAME");
                // The comparison with the backup module.xml runs only when that file exists;
                // otherwise every module goes to the checks below.
                if (backUpModuleXMLFile.exists()) {
                    Row backUpModuleRow = backUPModuleDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
                    if (backUpModuleRow == null) { // means new module added, so need to populate all do-xml files entries in DB
                        logger.log(Level.INFO, "Going to populate do-xml's entries of newly added \"" + moduleName + "\" module in DB.");

                        String confFilesXmlPath = serverHome + SEPARATOR + "conf" + SEPARATOR + moduleName + SEPARATOR + "conf-files.xml";
                        MigrationUtil.populateDOXMLFiles(new File(confFilesXmlPath), moduleName, doXmlChangeListener);

                        continue;
                    }
                }

                // Case: When we're upgrading the build, the modules will remain same but we have to add do-xmls entries of new do-xml added in an existing module
                String backUpConfFilesPath = serverHome + SEPARATOR + UpdateManagerUtil.getBackUpDir() + SEPARATOR + "conf" + SEPARATOR + moduleName + SEPARATOR + "conf-files.xml";
                // conf-files.xml is in the patch file list but not in the backup, so the whole
                // file is populated rather than compared.
                if(UpdateManagerUtil.isExistInPPM("conf/" + moduleName + "/conf-files.xml") && (!new File(backUpConfFilesPath).exists())) {
                    logger.log(Level.INFO, "Going to populate existing \"" + moduleName + "\" module's newly added do-xmls's entries in DB.");

                    String confFilesXmlPath = serverHome + SEPARATOR + "conf" + SEPARATOR + moduleName + SEPARATOR + "conf-files.xml";
                    MigrationUtil.populateDOXMLFiles(new File(confFilesXmlPath), moduleName, doXmlChangeListener);

                    continue;
                }

                // The current and backup module folders are handed to
                // MigrationUtil.applyDOChanges, which applies the per-file differences.
                String existingModuleDir = serverHome + SEPARATOR + "conf" + SEPARATOR + moduleName;
                String backupModuleDir = serverHome + SEPARATOR + UpdateManagerUtil.getBackUpDir() + "conf" + SEPARATOR + moduleName;

                MigrationUtil.applyDOChanges(backupModuleDir, existingModuleDir, doXmlChangeListener);
            }


            // Modules that appear only in the backup module.xml have all their DO-XML entries
            // removed. Install passes true as the third argument of removeDOXMLFiles, and revert
            // passes false.
            if (backUpModuleXMLFile.exists()) {
                Iterator iterator = backUPModuleDO.getRows("Module");
                while (iterator.hasNext()) {
                    Row backUpModuleRow = (Row) iterator.next();
                    String moduleName = (String) backUpModuleRow.get("MODULENAME");
                    Row existingModuleRow = existingXMLModuleDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
                    if (existingModuleRow == null) { // means this module is no more exists, so we have to delete that do-xml files entries from DB
                        logger.log(Level.INFO, "Going to delete removed \"" + moduleName + "\" module's do-xml's entries from DB.");
                        MigrationUtil.removeDOXMLFiles(moduleName, doXmlChangeListener, true);
                    }
                }
            }
        } else {



            String existingModuleXMLPath = serverHome + SEPARATOR + "conf" + SEPARATOR + "module.xml";
            DataObject existingXMLModuleDO = Xml2DoConverter.transform(existingModuleXMLPath);

            String backUpModuleXmlPath = serverHome + SEPARATOR + UpdateManagerUtil.getBackUpDir() + SEPARATOR + "conf" + SEPARATOR + "module.xml";
            File backUpModuleFile = new File (backUpModuleXmlPath);
            DataObject backUpModuleXMLDO = null;
            if (backUpModuleFile.exists()) {
                backUpModuleXMLDO = Xml2DoConverter.transform(backUpModuleFile.toURL());
            }


            // The rows are walked backward. For example, modules A, B, C are visited as C, B, A,
            // so data is removed in the reverse of the order it was installed.
            ListIterator li = getListIterator(existingXMLModuleDO.getRows("Module"));
            while (li.hasPrevious()) {
                Row existingModuleRow = (Row) li.previous();
                String moduleName = (String) existingModuleRow.get("MODULENAME");


                if (backUpModuleFile.exists()) {
                    Row backUpModuleRow = backUpModuleXMLDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
                    if (backUpModuleRow == null) {  // module was added by the installation, so delete its do-xml files entries from DB
                        logger.log(Level.INFO, "Going to delete removed \"" + moduleName + "\" module's do-xml's entries from DB.");
                        MigrationUtil.removeDOXMLFiles(moduleName, doXmlChangeListener, false);
                        continue;
                    }
                }


                // Case: When we're upgrading the build, the modules will remain same but we have to add do-xmls entries of new do-xml added in an existing module
                // In the case of revert, this case will come into picture, when the older version does not have the do-xml added in new upgrade
                String backUpConfFilesPath = serverHome + SEPARATOR + UpdateManagerUtil.getBackUpDir() + SEPARATOR + "conf" + SEPARATOR + moduleName + SEPARATOR + "conf-files.xml";
                // The mirror of the install case. conf-files.xml arrived with the patch and had no
                // backup copy, so every entry it populated is removed.
                if(UpdateManagerUtil.isExistInPPM("conf/" + moduleName + "/conf-files.xml") && (!new File(backUpConfFilesPath).exists())) {
                    logger.log(Level.INFO, "Going to delete existing \"" + moduleName + "\" module's do-xmls's entries from DB. There were added during installation.");
                    MigrationUtil.removeDOXMLFiles(moduleName, doXmlChangeListener, false);
                    continue;
                }


                String existingModuleDir = serverHome + SEPARATOR + "conf" + SEPARATOR + moduleName;
                String backupModuleDir = serverHome + SEPARATOR + UpdateManagerUtil.getBackUpDir() + SEPARATOR + "conf" + SEPARATOR + moduleName;

                // Existing modules with a backup copy have their DO-XML differences undone by
                // MigrationUtil.revertDOChanges.
                MigrationUtil.revertDOChanges(backupModuleDir, existingModuleDir, doXmlChangeListener);
            }

            // Modules that exist only in the backup are not repopulated on revert. This loop only
            // logs a warning for each of them.
            if (backUpModuleFile.exists()) {

                ListIterator listIterator = getListIterator(backUpModuleXMLDO.getRows("Module"));
                while (listIterator.hasPrevious()) {
                    Row backUpModuleRow = (Row) listIterator.previous();
                    String moduleName = (String) backUpModuleRow.get("MODULENAME");

                    Row existingModuleRow = existingXMLModuleDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
                    if (existingModuleRow == null) { // module removed by the installation, its do-xml files are not populated again
                        logger.log(Level.WARNING, new StringBuilder().append("\"").append(moduleName).append("\" module's table configurations were not populted in DB.").
                                append(" So skipping \"").append(moduleName).append("\" module's do-xml files population.").toString());
                    }
                }
            }


        }
    }

    /**
     * Copies the rows into a list and returns a ListIterator placed after the last element, so
     * hasPrevious and previous walk from last to first. An empty iterator gives a ListIterator
     * whose hasPrevious is false at once.
     */
    private static ListIterator getListIterator ( Iterator it) {
        List<Row> rows = new ArrayList<Row>();
        while ( it.hasNext() ) {
            Row r = (Row) it.next();
            rows.add(r);
        }
        return rows.listIterator(rows.size());
    }

    /**
     * Empty hook kept for the interface. Non-DO XML files are not processed here.
     */
    public void updateNonDOXmls() throws Exception
    {

    }

    public void updateConfFiles() throws Exception
    {
    }

    public void updatePropertyFiles() throws Exception
    {
    }

    /**
     * Overridable gate. Returning 1 lets install continue, and any other value is returned by
     * install as is, without touching the database.
     */
    public int preInstall ( Properties properties ) throws Exception
    {
        return 1;
    }

    /**
     * Moves the server's fixes folder into the backup folder, but only when it exists and holds at
     * least one entry. returnVal is not read, so the move happens whether or not the install
     * succeeded.
     */
    public void postInstall ( Properties properties, int returnVal )  throws Exception
    {
        String serverHome = UpdateManagerUtil.getServerDir();
        File srcDir = new File (serverHome + SEPARATOR + "fixes");
        File destnDir = new File (serverHome + SEPARATOR + UpdateManagerUtil.getBackUpDir() + SEPARATOR + "fixes");
        if(srcDir.exists() && srcDir.listFiles().length>0)
        {
            UpdateManagerUtil.moveFolder(srcDir, destnDir);
        }
    }

    /**
     * Top-level install. It returns preInstall's value if that is not 1, 9 on any failure, or 1 on
     * success. returnVal starts at -1, which means keep going. Setup (init, archiver files, pgsql
     * files, file list, configuration updates, version) runs before installPatch, and a failure
     * there sets CONFIG_CHANGES_FAILURE. The database is stopped after installPatch whether it
     * succeeds or not, and postInstall runs last.
     */
    public final int install ( Properties properties ) 
    {
        int returnVal = -1;
        logger.log(java.util.logging.Level.INFO, "Entering Into :: DefaultPostProcessor :: install");
        try {

            logger.log(java.util.logging.Level.INFO, "Invoking preInstall() method.");
            int preReturn = preInstall(properties);
            if (preReturn != 1) {
                return preReturn;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpdateManagerUtil.revertToConsoleLog();
            return 9;
        }

        try{
            try {
                // UpdateManagerUtil.init must run first, because the helpers after it read the
                // server dir and backup dir through UpdateManagerUtil.
                UpdateManagerUtil.init(properties);
                handle7zBinaries(properties);
                handlePgFiles();
                UpdateManagerUtil.loadPPMFileList(properties);

                // confDir comes from the server.home property and falls back to "." when it is
                // unset.
                String confDir = System.getProperty("server.home","."
                        )+File.separator+"conf"+File.separator;

                // Relative backup location, for example Patch/<patchversion>/<context>/conf/ built
                // from the caller's properties.
                String backupConfDir = "Patch" + File.separator + properties.getProperty("patchversion")
                        + File.separator + properties.getProperty("context")+File.separator+"conf"+File.separator;

                String listenerClass = UpdateManagerUtil.getDefaultConfigurationUpdator();

                ConfigurationUpdater confUpdater = (ConfigurationUpdater) Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();

                listenerClass = UpdateManagerUtil.getDefaultConfigChangeListener();

                // Persistence configuration files are updated only when this preference is on. The
                // configuration-change listener class name is passed along for that update.
                if(UpdateManagerUtil.getExtendedPersConfFilePreference()) {
                    confUpdater.applyPersistenceConfChanges (confDir,backupConfDir, listenerClass);
                }

                // The properties are copied, so adding the handlePersDDChanges default of "true"
                // leaves the caller's map unchanged.
                Properties props = new Properties();
                props.putAll(properties);
                if(!props.containsKey("handlePersDDChanges")){
                    props.setProperty("handlePersDDChanges", "true");
                }
                logger.log(java.util.logging.Level.INFO, "properties in DefaultPostProcessor :: install :: {0}", props);

                // Falls back to MICKEYLITE_1_0_M5_33 when the version cannot be read
                try{
                    String version = PersistenceUtil.getVersion();
                    System.setProperty("TO_VERSION", version);
                }catch(Throwable t) {
                    System.setProperty("TO_VERSION", "MICKEYLITE_1_0_M5_33");// No I18N
                }
                logger.log(java.util.logging.Level.INFO, "Installation invoked for migrating [{0}] To [{1}]", 
                        new Object[]{UpdateManagerUtil.getFromVersion(), UpdateManagerUtil.getToVersion()});

                // When initialization reports false, returnVal becomes 1 and install returns
                // success without running installPatch.
                if (!UpdateManagerUtil.initializeForInstall(props)) {
                    returnVal = 1;
                }

            } catch (Exception e) {
                // A setup failure flags configuration-only damage for a later revert. It returns 9
                // before any schema or data change is attempted.
                System.setProperty("CONFIG_CHANGES_FAILURE", "true");
                e.printStackTrace();
                returnVal = 9;
                UpdateManagerUtil.revertToConsoleLog();
            }
            if (returnVal != -1) {
                return returnVal;
            }
            // Set only after setup succeeded. revertConfigChanges depends on it.
            backUpDir = System.getProperty("backUpDir");

            try {
                try {
                    isInstallPatchFailed = false;
                    installPatch(properties);
                    // installPatch sets the flag and rethrows, so a failure normally lands in the
                    // catch below. The flag is cleared before each call, so only this run counts.
                    if(isInstallPatchFailed){
                        UpdateManagerUtil.revertToConsoleLog();
                        returnVal = 9;
                    } else {
                        returnVal = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    UpdateManagerUtil.revertToConsoleLog();
                    returnVal = 9;
                }
            } finally {
                try {
                    PersistenceInitializer.stopDB();
                } catch (Exception e) {
                }
            }
            try{
                logger.log(java.util.logging.Level.INFO, "Invoking postInstall() method");
                // A postInstall failure turns a success into 9. A run that has already failed
                // stays at 9.
                postInstall(properties, returnVal);
            } catch(Exception e){
                e.printStackTrace();
                if(returnVal==1){
                    returnVal=9;
                }
            }
            if(returnVal == 1) {
                // UpdateOperation is set to "0" only after a successful install.
                System.setProperty("UpdateOperation", String.valueOf(0));
            }
            if(properties.getProperty("REVERT_TO_CONSOLE_LOG", "false").equalsIgnoreCase("true")) {
                UpdateManagerUtil.revertToConsoleLog();
            }
            return returnVal;
        }finally{
            logger.log(java.util.logging.Level.INFO, "Returning from DefaultPostProcessor install with the value :: " + returnVal);
        }
    }


    /**
     * Revert gate. Returning 1 continues, and any other value is returned by revert unchanged.
     */
    public int preRevert ( Properties properties ) throws Exception
    {
        return 1;
    }

    public void postRevert ( Properties properties, int returnVal )  throws Exception
    {
    }

    /**
     * Top-level revert. It returns preRevert's value if that is not 1, 1 on success, or
     * UpdateManagerUtil.halt() on a failure during preRevert, initialization or revertPatch; a
     * postRevert failure after a success gives 9. When install failed during configuration setup,
     * only configuration files are reverted. Otherwise revertPatch runs (unless updateDDs already
     * handled a schema failure), the database is stopped, configuration changes are reverted, and
     * postRevert runs.
     */
    public final int revert ( Properties properties )
    {

        logger.log(java.util.logging.Level.INFO, "Entering Into :: DefaultPostProcessor :: revert");

        try {
            logger.log(java.util.logging.Level.INFO, "Invoking preRevert() method.");
            int preReturn = preRevert(properties);
            if (preReturn != 1) {
                return preReturn;
            }
        } catch (Exception e) {
            e.printStackTrace();
            UpdateManagerUtil.revertToConsoleLog();
            return UpdateManagerUtil.halt();
        }

        int returnVal = -1;
        // Falls back to MICKEYLITE_1_0_M5_33 when the version cannot be read
        try{
            String version = PersistenceUtil.getVersion();
            System.setProperty("FROM_VERSION", version);
        }catch(Throwable t) {
            System.setProperty("FROM_VERSION", "MICKEYLITE_1_0_M5_33");// No I18N
        }
        logger.log(java.util.logging.Level.INFO, "Installation invoked for migrating [{0}] To [{1}]", 
                new Object[]{UpdateManagerUtil.getFromVersion(), UpdateManagerUtil.getToVersion()});
        // Boolean.getBoolean reads the system property that install set on a setup failure. In
        // that case no database work was done, so only configuration files are restored, and the
        // method returns 1.
        try {
            if (Boolean.getBoolean("CONFIG_CHANGES_FAILURE")) {
                UpdateManagerUtil.init(properties);
                backUpDir = System.getProperty("backUpDir");
                revertConfigChanges();
                returnVal = 1;
                return returnVal;
            }
            // When initialization reports false, revert returns 1 without running revertPatch.
            if (!UpdateManagerUtil.initializeForRevert(properties)) {
                returnVal = 1;
            }
            UpdateManagerUtil.loadPPMFileList(properties);


        } catch (Exception e) {

            e.printStackTrace();
            logger.log(java.util.logging.Level.INFO, "Returning from :: DefaultPostProcessor :: revert with FAILURE_REVERT_COMPLETE for exception while initializing MicKey in revert");
            UpdateManagerUtil.revertToConsoleLog();
            returnVal = UpdateManagerUtil.halt();
        }

        if (returnVal != -1) {
            return returnVal;
        }
        backUpDir = System.getProperty("backUpDir");

        try {
            try {
                // The flag defaults to "false", so revertPatch runs unless updateDDs recorded that
                // it had already undone a failed schema migration.
                if(System.getProperty(DD_XML_INSTALL_FAILURE, "false").equalsIgnoreCase("false")) {
                    revertPatch(properties);
                    if(properties.getProperty("REVERT_TO_CONSOLE_LOG", "false").equalsIgnoreCase("true")) {
                        UpdateManagerUtil.revertToConsoleLog();
                    }
                } else {
                    logger.info("DD INSTALL_FAILURE already handled in updateDDs method... Hence revertPatch method invocation ignored");
                }
                if(isRevertPatchFailed){
                    UpdateManagerUtil.revertToConsoleLog();
                    returnVal = UpdateManagerUtil.halt();
                } else {
                    returnVal = 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.log(java.util.logging.Level.INFO, "Returning from :: DefaultPostProcessor :: exception occured while reverting the Patch");
                UpdateManagerUtil.revertToConsoleLog();
                returnVal = UpdateManagerUtil.halt();
            }
        } finally {
            try {
                PersistenceInitializer.stopDB();
            } catch (Exception e) {
                System.out.println("Error occured While StopDB :: ");
                e.printStackTrace();
            }
        }

        // Configuration changes are reverted after the database is stopped, on every path that
        // reaches here. Failures are only logged and do not change returnVal.
        try{
            revertConfigChanges();
        }catch(Exception e){
            logger.log(java.util.logging.Level.INFO, "Exception occured while reverting config changes");
            e.printStackTrace();
        }

        try {
            logger.log(java.util.logging.Level.INFO, "Invoking postRevert() method");
            postRevert(properties, returnVal);
        } catch (Exception e) {
            e.printStackTrace();
            if (returnVal == 1) {
                returnVal = 9;
            }
        }
        return returnVal;
    }

    /**
     * Finds every column whose DATA_TYPE in ColumnDetails is SCHAR and returns the
     * ColumnDefinition for each, taken from the loaded metadata. The DataSet and the connection
     * are closed in finally, the DataSet first.
     */
    private List<ColumnDefinition> getSCHARColumns()
            throws DataAccessException, SQLException, QueryConstructionException, MetaDataException
    {

        List<ColumnDefinition> ScharColumns = new ArrayList<ColumnDefinition>();

        Table tab = Table.getTable("TableDetails");

        SelectQuery sq = new SelectQueryImpl(tab);
        sq.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
        sq.addSelectColumn(Column.getColumn("ColumnDetails", "COLUMN_NAME"));

        Join j = new Join("TableDetails", "ColumnDetails", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"}, Join.LEFT_JOIN);
        sq.addJoin(j);

        Criteria cri = new Criteria(Column.getColumn("ColumnDetails", "DATA_TYPE"), "SCHAR", QueryConstants.EQUAL);
        sq.setCriteria(cri);

        RelationalAPI relationalAPI = RelationalAPI.getInstance();

        Connection con=null;

        DataSet dset=null;

        try {
            con = relationalAPI.getConnection();
            dset = relationalAPI.executeQuery((Query) sq, con);

            // Positions 1 and 2 follow the order of the select columns: table name, then column
            // name.
            while (dset.next()) {
                String tableName  = (String) dset.getValue(1);
                String columnName = (String) dset.getValue(2);
                ScharColumns.add( MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName) );
            }
        }finally {
            if (dset != null) {
                dset.close();
            }
            if(con != null){
                con.close();
            }
        }


        return ScharColumns;

    }

    /**
     * Runs the install steps in a fixed order: ConfFile URL fix, clearing DominantTableConfig,
     * CHAR column conversion, schema migration, SCHAR migration when needed, handler and
     * personality reload, DO-XML data in a transaction, status update, pgsql archive script, PPM
     * backup entry and jreCorrector backup. Any exception sets isInstallPatchFailed and is
     * rethrown to install.
     */
    public void installPatch( Properties properties ) throws Exception
    {
        try {
            logger.log(java.util.logging.Level.INFO, "Entering Into :: DefaultPostProcessor :: installPatch");
            ppmProperties.putAll(properties);
            // Both markers start at "false" and turn "true" only after their stage completes.
            // revertPatch reads them to skip stages that never ran.
            System.setProperty("DD_XML_CHANGES_DONE", "false");
            System.setProperty("DO_XML_CHANGES_DONE", "false");

            logger.info("Going to update Confile Table URL");
            updateConfFileURL();
            logger.info("ConfFile URL updation completed.");

            logger.log(java.util.logging.Level.INFO, "Clearing up Personalities details started...");
            // Every DominantTableConfig row is deleted, and loadPersonalities later repopulates
            // it.
            DataAccess.delete("DominantTableConfig", (Criteria) null);
            logger.log(java.util.logging.Level.INFO, "Clearing up Personalities details completed...");


            logger.log(java.util.logging.Level.INFO, "Going to change CHAR columns as CITEXT in DB.");
            DataTypeHandler.start();
            logger.log(java.util.logging.Level.INFO, "Changing CHAR columns as CITEXT in DB finished.");

            updateDDs();
            logger.log(java.util.logging.Level.INFO, "updateDDs finished");
            System.setProperty("DD_XML_CHANGES_DONE", "true");

            // SCHAR columns are migrated only when moving away from MICKEYLITE_1_0_M5_33.
            // getSCHARColumns queries the database twice here, once for the logged count and once
            // for the migration.
            if (UpdateManagerUtil.getFromVersion().equals("MICKEYLITE_1_0_M5_33") && !UpdateManagerUtil.getToVersion().equals("MICKEYLITE_1_0_M5_33")) {

                logger.info("Going to modify SCHAR columns sizes... ");
                logger.log(java.util.logging.Level.INFO, "Total columns going to migrate :: {0}", getSCHARColumns().size());
                RelationalAPI.getInstance().getDBAdapter().migrateScharDatatype(getSCHARColumns());
                logger.info("Migrating SCHAR columns completed!!!");
            } else {                
                logger.log(java.util.logging.Level.INFO, "From MICKEYLITE_1_0_M5_33 = {0}", (UpdateManagerUtil.getFromVersion().equals("MICKEYLITE_1_0_M5_33")));
                logger.log(java.util.logging.Level.INFO, "To MICKEYLITE_1_0_M5_33 = {0}", (UpdateManagerUtil.getToVersion().equals("MICKEYLITE_1_0_M5_33")));
                logger.log(java.util.logging.Level.INFO, "Installation invoked for migrating [{0}] To [{1}]", 
                        new Object[]{UpdateManagerUtil.getFromVersion(), UpdateManagerUtil.getToVersion()});
                logger.info("Migrating SCHAR columns ignored, since its already migrated!!!");
            }

            loadDynamicValueHandlers();
            logger.log(java.util.logging.Level.INFO, "loadDynamicValueHandlers finished");

            logger.log(java.util.logging.Level.INFO, "LoadPersonalities started.");
            loadPersonalities();
            logger.log(java.util.logging.Level.INFO, "LoadPersonalities completed.");
            try {

                // All DO-XML changes share one transaction. On failure it is rolled back,
                // InstallFailure is set for revertPatch, and the exception is rethrown.
                DataAccess.getTransactionManager().begin();
                updateDOXmls();
                logger.log(java.util.logging.Level.INFO, "updateDOXmls finished");
                DataAccess.getTransactionManager().commit();
                System.setProperty("DO_XML_CHANGES_DONE", "true");
            } catch (Exception e){
                e.printStackTrace();
                System.setProperty(DO_XML_INSTALL_FAILURE, "true");
                DataAccess.getTransactionManager().rollback();
                throw e;
            }
          
            logger.log(java.util.logging.Level.INFO, "Updating Migration Status");
            UpdateManagerUtil.updateStatus(7);
            logger.log(java.util.logging.Level.INFO, "Updated Migration Status ::  MIGRATION_COMPLETED");

            String dbName = PersistenceInitializer.getConfigurationValue("DBName");
            boolean  startdbserver = Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"));
            // The archive script is copied only when the configured DBName is "postgres" and
            // StartDBServer is true. Otherwise the step is skipped.
            if(dbName.equals("postgres") && startdbserver) {
                copyFile();
            }
	        UpdateManagerUtil.addPPMBackupEntry();
            logger.log(java.util.logging.Level.FINE, "Added PPM Backup Entry");
            logger.info("Going to take backup of jreCorrector script files.");
            copyJRECorrectorScript();
            logger.log(java.util.logging.Level.INFO, "Returning from :: DefaultPostProcessor :: installPatch");
        } catch (Exception e) {
            isInstallPatchFailed = true;
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Copies the archive script for the server's OS from tools/postgres/bin into pgsql/data.
     * pg_home is db.home only when that path ends in "pgsql"; otherwise it is server.home/pgsql,
     * so db.home=/opt/db gives <server.home>/pgsql. A missing pgsql folder skips the copy, while a
     * missing script throws IOException.
     */
    protected void copyFile() throws Exception{
        String pg_home = System.getProperty ("db.home", System.getProperty("server.home")+File.separator+"pgsql");
        if (!pg_home.endsWith("pgsql")) {
            pg_home = System.getProperty("server.home")+ File.separator+"pgsql";
        }

        if(!new File(pg_home).exists()){
            logger.info("pgsql directory not exists. So, skipping archive script copy task.");
            return;
        }
        boolean isWindows = com.adventnet.persistence.util.OSCheckUtil.isWindows(OSCheckUtil.getOS());

        String archiveScriptLocation = System.getProperty("server.home") + File.separator + "tools" + File.separator + "postgres" + File.separator + "bin"  + File.separator +"archive"+ (isWindows ? ".bat" : ".sh");
        String dataDir = pg_home + File.separator + "data" + File.separator + "archive" + (isWindows ? ".bat" : ".sh");

        File archiveFile =  new File(archiveScriptLocation);
        File dataFolder = new File(dataDir);

        if(archiveFile.exists()){
            FileUtils.copyFile(archiveFile, dataFolder);
        }else {
            throw new IOException("archive script is not found either in PPM or in product.");
        }
    }

    /**
     * Undoes an install based on the progress markers. RevertCompleted "true" returns at once.
     * InstallFailure "true" reverts only the schema and meta-dd. Otherwise DO-XML data is reverted
     * in a transaction, then the schema, then meta-dd. Both DONE markers default to "true" when
     * unset, so a process that never saw install's properties reverts every stage.
     */
    public void revertPatch( Properties properties )  throws Exception    {
        try {
            logger.log(java.util.logging.Level.INFO, "Entering Into :: DefaultPostProcessor :: revertPatch");
            ppmProperties.putAll(properties);
            if (System.getProperty("RevertCompleted", "false").equals("true")) {
                logger.log(java.util.logging.Level.INFO, "Revert operation completed....");
                return;
            }

            if (System.getProperty(DO_XML_INSTALL_FAILURE, "false").equals("true")) { // Installation Failure
                updateDDs();
                logger.log(java.util.logging.Level.INFO, "updateDDs finished");
                updateMetaDD();
                logger.log(java.util.logging.Level.INFO, "updateMetaDD finished");
                logger.log(java.util.logging.Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch");
                return;
            }

            // DO-XML data is reverted before the schema. This is the reverse of installPatch, so
            // rows are gone before their tables change.
            if (System.getProperty("DO_XML_CHANGES_DONE", "true").equals("true")) { // If DO_XML Changes already done

                loadDynamicValueHandlers();
                logger.log(java.util.logging.Level.INFO, "loadDynamicValueHandlers finished");

                logger.log(java.util.logging.Level.INFO, "LoadPersonalities started.");
                 loadPersonalities();
                logger.log(java.util.logging.Level.INFO, "LoadPersonalities completed.");
                try {
                    DataAccess.getTransactionManager().begin();
                    updateDOXmls();
                    logger.log(java.util.logging.Level.INFO, "updateDOXmls finished");
                    DataAccess.getTransactionManager().commit();
                } catch(Exception e){
                    DataAccess.getTransactionManager().rollback();
                    logger.log(java.util.logging.Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch :: error occured while reverting DoXml changes.");
                    throw e;
                }


            }
            if (System.getProperty("DD_XML_CHANGES_DONE", "true").equals("true")) { // If DD_XML Changes already done
                updateDDs();
                logger.log(java.util.logging.Level.INFO, "updateDDs finished");
            }

            updateMetaDD();
            logger.log(java.util.logging.Level.INFO, "updateMetaDD finished");

        } catch (Exception e){
            isRevertPatchFailed = true;
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Restores persistence configuration and then DB parameter changes from the static backUpDir.
     * Callers assign that field from the backUpDir system property before calling this.
     */
    private void revertConfigChanges () throws Exception{
        String listenerClass = UpdateManagerUtil.getDefaultConfigurationUpdator();

        ConfigurationUpdater confUpdater = (ConfigurationUpdater) Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();
        confUpdater.revertPersistenceConfChanges (backUpDir);

        confUpdater.revertDBParamsChanges (backUpDir);
    }

    /**
     * Trims the tools/archiver folder when it holds more than one file. Every file except the
     * supported binary for this OS is deleted. On non-Windows systems, a supported file whose name
     * contains "_64" is renamed to 7za in the same folder, and a failed rename throws IOException.
     * A folder with zero or one file is left as is.
     */
    protected void handle7zBinaries(Properties props) throws IOException {
        boolean isWindows = OSCheckUtil.isWindows(OSCheckUtil.getOS());
        File archiverDir = new File ( UpdateManagerUtil.getServerDir() + File.separator + "tools" + File.separator +  "archiver");
        File supported7zBinFile = new File(UpdateManagerUtil.getServerDir() + File.separator + UpdateManagerUtil.get7zipPath(props,isWindows));

        if ( archiverDir.exists() ) {
            File[] listFiles = archiverDir.listFiles();
            if ( listFiles.length > 1 ) {
                for(File file : listFiles){
                    if(!file.getAbsolutePath().equals(supported7zBinFile.getAbsolutePath())) {
                        logger.log(java.util.logging.Level.INFO, "Deleting file ::: {0}", file.getAbsolutePath());
                        file.delete();
                    }
                }
                String name = supported7zBinFile.getName();
                if(!isWindows && name.contains("_64")){
                    File newFile = new File(supported7zBinFile.getParent() + File.separator + "7za");
                    logger.log(java.util.logging.Level.INFO, "Renaming {0} To {1}", new Object[]{supported7zBinFile.getAbsolutePath(), newFile.getAbsolutePath()});
                    boolean isRenamed = supported7zBinFile.renameTo(newFile);
                    if(!isRenamed) {
                        throw new IOException(" Unable to rename 7za_64 binary file ");
                    }
                }
            }
        }
    }

    /**
     * Makes sure pgsql/bin holds pg_isready (with .exe on Windows), then updates the pgsql
     * configuration. pg_home is resolved the same way as in copyFile. A missing file is copied
     * from <backup>/PostInstall/pgsql/64bit or 32bit, chosen by whether sun.arch.data.model is
     * "64", and its permissions are changed. If the backup copy is also missing, IOException is
     * thrown.
     */
    protected void handlePgFiles () throws Exception{
        String pg_home = System.getProperty ("db.home", System.getProperty("server.home")+File.separator+"pgsql");
        if (!pg_home.endsWith("pgsql")) {
            pg_home = System.getProperty("server.home")+ File.separator+"pgsql";
        }

        if(!new File(pg_home).exists()){
            logger.info("pgsql directory not exists. So, skipping pg_isready file presence check.");
            return;
        }
        // Move the pg_isready file to PSQL bin/ dir
        boolean isWindows = com.adventnet.persistence.util.OSCheckUtil.isWindows(OSCheckUtil.getOS());


        String existingFileLocation = pg_home + File.separator + "bin"
                + File.separator + "pg_isready" + (isWindows ? ".exe" : "");

        File existingFile =  new File(existingFileLocation);

        if(!existingFile.exists()){

            boolean is64Bit = System.getProperty("sun.arch.data.model").equals("64");

            String backupFileLocation =  System.getProperty("server.home") + File.separator + UpdateManagerUtil.getBackUpDir() + File.separator + "PostInstall" + File.separator  + "pgsql" + File.separator
                    + (is64Bit ? "64bit" : "32bit") + File.separator +"pg_isready"+ (isWindows ? ".exe" : "");

            File backupFile =  new File(backupFileLocation);
            if(!backupFile.exists()){
                logger.log(java.util.logging.Level.INFO,"pg_isready file not included in ppm file");
                throw new IOException("pg_isready file, which is mandatory(from milestone MICKEYLITE_2_0_M7) for DB server start/stop, does not exist. Add pg_isready"
                                        + " binaries under pgsql/32bit or pgsql/64bit directory in the PPM.");
            }
            logger.log(java.util.logging.Level.INFO, "Going to move {0}, to {1}", new String[]{backupFile.getCanonicalPath(), existingFile.getCanonicalPath()});
            FileUtils.copyFile(backupFile, existingFile);
            FileUtils.changePermissionForFile(existingFile.getCanonicalPath());
        } else {
            logger.log(java.util.logging.Level.INFO, "pg_isready file already exists.");
        }

        //Update Postgres.conf
        updatePgConf();
    }


    /**
     * Rewrites ConfFile URLs selected by a criteria on the URL column against "server.home". Each
     * URL for which ConfUrlInfo.getRelativePath returns a value is replaced by that value, and
     * URLs that give null are kept. The whole DataObject is written once, and nothing happens when
     * no row matches.
     */
    private void updateConfFileURL() throws DataAccessException{
        SelectQuery sq = new SelectQueryImpl( Table.getTable("ConfFile"));
        sq.addSelectColumn( Column.getColumn(null,"*"));
        sq.setCriteria(new Criteria(Column.getColumn("ConfFile","URL"), "server.home", 13));
        DataObject confFileDO = DataAccess.get(sq);
        if(!confFileDO.isEmpty()) {
            logger.log(java.util.logging.Level.INFO, "Going to update the wrong URL in ConfFile table.");
            Iterator it = confFileDO.getRows("ConfFile");
            while(it.hasNext()) {
                Row confFileRow = (Row)it.next();
                String url = (String)confFileRow.get("URL");
                String relativePath = ConfUrlInfo.getRelativePath(url);
                if(relativePath != null) {
                    logger.log(java.util.logging.Level.INFO, "Going to update URL from \"{0}\" to \"{1}\".", new String[]{url, relativePath});
                    confFileRow.set("URL", relativePath);
                    confFileDO.updateRow(confFileRow);
                }
            }
            DataAccess.update(confFileDO);
        }
    }

    /**
     * When the backup folder holds the jre_migrated marker, copies both jreCorrector.sh and
     * jreCorrector.bat from the server bin folder into the backup folder. The file names are
     * appended straight to the backup dir string.
     */
    private void copyJRECorrectorScript () throws IOException {
        String backupDir = UpdateManagerUtil.getBackUpDir();
        String serverHome = System.getProperty("server.home");
        String jreMigrationIndicatorFileLocation = backupDir + "jre_migrated";
        File jreMigrationIndicatorFile = new File(jreMigrationIndicatorFileLocation);
        if(jreMigrationIndicatorFile.exists()) {
            String existingShellFileLocation = serverHome + File.separator + "bin" + File.separator + "jreCorrector.sh";
            File existingShellFile = new File(existingShellFileLocation);
            String destinationShellFileLocation = backupDir + "jreCorrector.sh";
            File destinationShellFile = new File(destinationShellFileLocation);
            logger.info("Going to copy \"" + existingShellFile.getCanonicalPath() + "\" to \"" +
                    destinationShellFile.getCanonicalPath() + "\".");

            FileUtils.copyFile(existingShellFile, destinationShellFile);

            String existingBatchFileLocation = serverHome + File.separator + "bin" + File.separator + "jreCorrector.bat";
            File existingBatchFile = new File(existingBatchFileLocation);
            String destinationBatchFileLocation = backupDir + "jreCorrector.bat";
            File destinationBatchFile = new File(destinationBatchFileLocation);
            logger.info("Going to copy \"" + existingBatchFile.getCanonicalPath() + "\" to \"" +
                    destinationBatchFile.getCanonicalPath() + "\".");
            FileUtils.copyFile(existingBatchFile, destinationBatchFile);
        }
    }


    /**
     * Turns on WAL archiving in pgsql/data/postgres_ext.conf, creating the file if needed, and in
     * the share folder's postgresql.conf.sample if that file exists. Settings are appended only
     * when archive_mode is missing or its trimmed value starts with "off". Errors are logged and
     * never thrown, and a missing pgsql or data folder skips everything.
     */
    private void updatePgConf(){
        String pg_home = System.getProperty ("db.home", System.getProperty("server.home")+File.separator+"pgsql");
        if (!pg_home.endsWith("pgsql")) {
            pg_home = System.getProperty("server.home")+ File.separator+"pgsql";
        }

        if(!new File(pg_home).exists()){
            logger.info("pgsql directory not exists. So, skipping archive script copy task.");
            return;
        }
        File pgsqlDataDir = new File(pg_home + File.separator + "data");
        boolean writeProps = false;
        if(pgsqlDataDir.exists()){

            String pgsqlConfLocation = pg_home + File.separator + "data" + File.separator + "postgres_ext.conf" ;
            File pgsqlConfFile =  new File(pgsqlConfLocation);
            try{
                if(pgsqlConfFile.exists()) {
                    logger.log(java.util.logging.Level.INFO, "Appending to existing file :: {0}", pgsqlConfLocation);
                    Properties props = FileUtils.readPropertyFile(pgsqlConfFile);
                    // Example: "archive_mode = off # comment" reads as a value starting with
                    // "off", so the settings are appended. "archive_mode = on" leaves the file
                    // untouched.
                    if( props.getProperty("archive_mode") == null || props.getProperty("archive_mode").trim().startsWith("off")) {
                        writeProps = true;
                    }
                }else{
                    logger.log(java.util.logging.Level.INFO, "Creating new file :: {0}", pgsqlConfLocation);
                    writeProps = true;
                }
                if(writeProps){
                    writePropsToConfFile(pgsqlConfLocation);
                }
            }catch(Exception e){
                logger.log(java.util.logging.Level.SEVERE, "Exception occured while updating postgres configurations");
                e.printStackTrace();
            }

            File pgsqlShareDir = null;
            // The sample file is under share on Windows and under share/postgresql elsewhere.
            if(OSCheckUtil.getOS() == OSCheckUtil.WINDOWS){
                pgsqlShareDir = new File(pg_home + File.separator + "share");
            }else{
                pgsqlShareDir = new File(pg_home + File.separator + "share"+ File.separator + "postgresql");
            }
            writeProps = false;
            if(pgsqlShareDir.exists()){
                String pgsqlSampleLocation = pgsqlShareDir.getAbsolutePath() + File.separator + "postgresql.conf.sample"  ;
                File pgsqlSampleFile =  new File(pgsqlSampleLocation);
                try{
                    if(pgsqlSampleFile.exists()){
                        logger.log(java.util.logging.Level.INFO, "Appending to existing file :: {0}", pgsqlSampleLocation);
                        Properties props = FileUtils.readPropertyFile(pgsqlSampleFile);
                        if( props.getProperty("archive_mode") == null || props.getProperty("archive_mode").trim().startsWith("off")){
                            writeProps = true;
                        }
                        if(writeProps) {
                            writePropsToConfFile(pgsqlSampleLocation);
                        }
                    }else{
                        logger.log(java.util.logging.Level.INFO, "File Not Found :: {0}", pgsqlSampleLocation);
                    }

                }catch(Exception e){
                    logger.log(java.util.logging.Level.SEVERE, "Exception occured while updating postgres sample configurations");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends wal_level, archive_command and archive_mode = on to the given file, each preceded by
     * a line separator. The file is opened in append mode, so existing content is kept. The
     * Windows command runs archive.bat if it exists, while the other command runs archive.sh or
     * else echoes a message. Both pass the %p and %f placeholders. An IOException is printed and
     * not rethrown.
     */
    private void writePropsToConfFile(String confFile){
        String archiveCommand = null;
        if( OSCheckUtil.getOS() == OSCheckUtil.WINDOWS){
            archiveCommand = "'IF EXIST archive.bat (archive.bat \"%p\" \"%f\")'";
        }else{
            archiveCommand = "'if [ -f \"archive.sh\" ]; then sh archive.sh \"%p\" \"%f\"; else echo \"Archive Script Not Found\"; fi'";
        }
        try {
            logger.log(java.util.logging.Level.INFO, "Writing Props to file :: {0}", confFile);
            PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(confFile, true)));
            out.println(System.getProperty("line.separator")+"wal_level = archive");
            out.println(System.getProperty("line.separator")+"archive_command = "+archiveCommand);
            out.println(System.getProperty("line.separator")+"archive_mode = on "+ System.getProperty("line.separator"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
