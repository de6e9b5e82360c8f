/*
 * Runs the database-level steps of an update package, for both install and revert. install() runs
 * preInstall, applies configuration and encryption changes, loads metadata, and then calls
 * installPatch. installPatch applies data-dictionary (DD) schema changes, extended-DD attributes
 * and DO-XML data changes, and install() finishes with postInstall. revert() mirrors this, using
 * system properties set during install (DD_XML_CHANGES_DONE, DO_XML_CHANGES_DONE, InstallFailure
 * and others) to decide which steps to undo. Changes are found by comparing the live conf tree
 * (module.xml and each module's dd-files.xml, data-dictionary.xml and conf-files.xml) with its
 * copy in the backup directory, and by comparing entries in the live and backed-up
 * AdvPersistence.jar. Static fields carry listener class names, directories and flags between
 * these calls.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ElementTransformer;
import com.adventnet.db.persistence.metadata.MetaDataAccess;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.migration.ConfigurationUpdater;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DDLChanges;
import com.adventnet.persistence.migration.DOXMLChangeListener;
import com.adventnet.persistence.migration.DataDictionariesInfo;
import com.adventnet.persistence.migration.ExtendedDDAggregator;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.OSCheckUtil;
import com.zoho.framework.utils.crypto.EnDecryptUtil;
import com.zoho.framework.utils.crypto.EncryptionHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This is a default implementation.
 * All PPM's Pre & Post processor should extend this.
 *
 */
@SuppressWarnings("rawtypes")
public class DefaultPostProcessor implements PrePostProcessInterface {
  private static final Logger LOGGER = Logger.getLogger(DefaultPostProcessor.class.getName());

  /**
   * Relative backup directory name from UpdateManagerUtil.getBackUpDir(), set by install, revert
   * and revertConfigChanges. Most paths place it under server.dir. When it is null,
   * getOldPersistenceJarFile returns the live jar instead.
   */
  protected static String backUpDir=null;
  /**
   * Names of system properties used as flags between install and a later revert.
   * DO_XML_INSTALL_FAILURE's value is the same name that revertPatch reads literally as
   * "InstallFailure".
   */
  private static final String CONFIG_CHANGES_FAILURE = "CONFIG_CHANGES_FAILURE";
  private static final String DD_XML_INSTALL_FAILURE = "DD_XML_INSTALL_FAILURE";
  private static final String DO_XML_INSTALL_FAILURE = "InstallFailure";
  /**
   * These are static, so all instances in the JVM share them. They are set when installPatch or
   * revertPatch throws; install clears isInstallPatchFailed before each run.
   */
  private static boolean isInstallPatchFailed = false;
  /**
   * Set only in revertPatch's catch block; revert() returns UpdateManagerUtil.halt() when it is
   * true after revertPatch.
   */
  private static boolean isRevertPatchFailed = false;
  /**
   * Collects the properties passed to installPatch or revertPatch via putAll. updateDDs and
   * applyExtendedDDChanges read "ignore.maxsize" from it, so those two methods rely on one of
   * those callers having run first.
   */
  private Properties ppmProperties = new Properties();
  /**
   * The backed-up and live AdvPersistence.jar. Both are set by revert() or
   * initMickeyAndApplyMedataDDChanges, and must be set before updateMetaDD, updatePersistenceDD or
   * revertPatch dereference them.
   */
  private File backupPersistenceFile = null;
  private File existingPersistenceFile = null;
  /**
   * Made true in initMickeyAndApplyMedataDDChanges when data-dictionary.xml differs between the
   * two jars, and recomputed in revertPatch. updateDDs reads it to decide whether the persistence
   * DD is migrated along with the module DDs.
   */
  private static boolean isPersistenceDDModified = false;
  /**
   * Fully qualified listener and updater class names, filled by initListeners from the package
   * properties (or defaults). They are later loaded through the context class loader.
   */
  private static String configChangeListener = null;
  protected static String doXMLDefaultListener = null;
  private static String defaultConfigurationUpdator = null;
  private static String metaDDListener = null;
  protected static String ddXMLDefaultListener = null;
  /**
   * Server root from UpdateManagerUtil.getServerDir(); the persistence jar lookups and the jTDS
   * backup path are built from it.
   */
  protected static String serverDir = null;
  /**
   * Entry paths of the meta-dd and persistence data-dictionary inside AdvPersistence.jar, used
   * both to build jar: URLs and to compare the two jars.
   */
  private final String metaDDEntry = "com/adventnet/db/persistence/metadata/conf/meta-dd.xml";
  private final String persDDEntry = "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml";

  /**
   * Apply MetaDD changes.
   *
   * @param isInstall true if installation mode. false if revert mode.
   * @throws Exception
   */
  public void updateMetaDD(boolean isInstall) throws Exception {
    // metaDDListener must have been set by initListeners, since the listener is instantiated by
    // class name on each call.
    DDChangeListener listener = (DDChangeListener) Thread.currentThread().getContextClassLoader().loadClass(metaDDListener).newInstance(); //NO I18N
    // The backup jar path always goes first and the live jar second; isInstall tells MigrationUtil
    // which direction to apply.
    MigrationUtil.applyMetaDDChanges(backupPersistenceFile.getCanonicalPath() , existingPersistenceFile.getCanonicalPath() , listener,isInstall);
    // revert() reads this flag with a default of "true", and initMickeyAndApplyMedataDDChanges
    // skips loading from the backup jar once it is true. So after this line the meta-dd change
    // counts as applied for the rest of the JVM.
    System.setProperty("META_DD_XML_CHANGES_DONE","true");//NO I18N
  }


  public String getErrorMsg() {
    return "Error Occured...";
  }

  public Object[] getFilesToModify() {
    return null;
  }

  public boolean isFilesToBeBackedUp() {
    return true;
  }
  private Row getConfFileRow(DataObject dataObject, String confFileURL) throws DataAccessException{
    // Finds the ConfFile row whose URL equals the given DD file name, or null when the
    // dd-files.xml DataObject does not list it. It serves as a membership test.
    Criteria cri = new Criteria(Column.getColumn("ConfFile","URL"),confFileURL,QueryConstants.EQUAL);
    return dataObject.getRow("ConfFile", cri);
  }

  /**
   * Get Changed and newly added DD files paths in the list of array.
   * list[0] - old DD files.
   * list[1] - existing DD files.
   */
  protected List[] getChangedDDs() throws Exception{
    // Builds two lists: old DDs (backup copies, or live files the package did not ship) and new
    // DDs (live files). A first pass covers every module in the live module.xml; a second pass
    // covers modules left only in the backup module.xml. Index 0 is old and index 1 is new.
    // updateDDs passes them to DataDictionariesInfo in that order on install and swapped on
    // revert.
    List<URL> oldDDs = new ArrayList<URL>();
    List<URL> newDDs = new ArrayList<URL>();
    String serverHome = System.getProperty("server.dir");
    Path existingModuleXMLPath = Paths.get(serverHome, "conf", "module.xml");
    Path backupModuleXMLPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", "module.xml");
    File existingModuleXMLFile = existingModuleXMLPath.toFile();
    File backupModuleXMLFile = backupModuleXMLPath.toFile();

    DataObject backModuleXMLDO = null;

    // When no backup module.xml exists, backModuleXMLDO stays null. The exists() checks below keep
    // it from being dereferenced, and every live module falls into the per-module branch.
    if(backupModuleXMLFile.exists()) {
      backModuleXMLDO = Xml2DoConverter.transform(backupModuleXMLFile.toURI().toURL());
    }

    DataObject existingModuleXMLDO = Xml2DoConverter.transform(existingModuleXMLFile.toURI().toURL());
    Iterator modules = existingModuleXMLDO.getRows("Module");

    while(modules.hasNext()) {
      Row moduleEntry = (Row)modules.next();

      String moduleName = (String)moduleEntry.get("MODULENAME");
      Criteria cri = new Criteria(Column.getColumn("Module","MODULENAME"),moduleName,QueryConstants.EQUAL);

      // A module in the live module.xml but absent from the backup is new. Its DDs go to newDDs
      // only, so nothing of it appears on the old side.
      if(backupModuleXMLFile.exists() && backModuleXMLDO.getRow("Module",cri) == null) {
        // dd-files.xml lists DD files by URL relative to the module directory. For example,
        // conf/Foo/dd-files.xml listing "a.xml" resolves to conf/Foo/a.xml. Each entry is added
        // without an existence check.
        Path ddPath = Paths.get(existingModuleXMLFile.getParent(), moduleName, "dd-files.xml");
        File ddFile = ddPath.toFile();

        if(ddFile.exists()) {
          DataObject ddFileDO = Xml2DoConverter.transform(ddFile.toURI().toURL());
          Iterator ddFileEntries = ddFileDO.getRows("ConfFile");

          while(ddFileEntries.hasNext()) {
            Row ddEntry = (Row)ddFileEntries.next();
            String ddName = (String)ddEntry.get("URL");
            Path ddFilePath = Paths.get(ddFile.getParent(), ddName);
            File DDFIle = ddFilePath.toFile();
            newDDs.add(DDFIle.toURI().toURL());
          }
        } else {
          // Only when the new module has no dd-files.xml is its single data-dictionary.xml used.
          // If neither file exists, the module contributes nothing.
          ddPath = Paths.get(existingModuleXMLFile.getParent(), moduleName, "data-dictionary.xml");
          ddFile = ddPath.toFile();

          if(ddFile.exists()) {
            newDDs.add(ddFile.toURI().toURL());
          }
        }
      } else {
        // The module exists in both module.xml files, or there is no backup module.xml. Three
        // cases follow, chosen by which descriptor files the package shipped.
        Path existingModulePath = Paths.get(existingModuleXMLFile.getParent(), moduleName);
        Path backupModulePath = Paths.get(backupModuleXMLFile.getParent(), moduleName);

        Path existingDDFilesPath = Paths.get(existingModulePath.toString(), "dd-files.xml");
        Path backUpDDFilesPath = Paths.get(backupModulePath.toString(), "dd-files.xml");
        File existingDDFile = existingDDFilesPath.toFile();
        File backUpDDFile = backUpDDFilesPath.toFile();

        Path existingDataDictionaryPath = Paths.get(existingModulePath.toString(), "data-dictionary.xml");
        Path backUpDataDictionaryPath = Paths.get(backupModulePath.toString(), "data-dictionary.xml");
        File existingDataDictionaryFile = existingDataDictionaryPath.toFile();
        File backUpDataDictionaryFile = backUpDataDictionaryPath.toFile();
        // The package introduced dd-files.xml for an existing module: no backup copy, a live copy,
        // and the file listed in the package. Every listed DD is new. The old side is the module's
        // former data-dictionary.xml: the backed-up copy if present, otherwise the live one when
        // the package did not ship it (so it was not changed).
        if(!backUpDDFile.exists() && existingDDFile.exists() && UpdateManagerUtil.isExistInPPM("conf/" + moduleName + "/dd-files.xml")){
          DataObject ddFileDO = Xml2DoConverter.transform(existingDDFile.toURI().toURL());
          Iterator ddFileEntries = ddFileDO.getRows("ConfFile");

          while(ddFileEntries.hasNext()) {
            Row ddEntry = (Row)ddFileEntries.next();
            String ddName = (String)ddEntry.get("URL");
            Path ddFilePath = Paths.get(existingDDFile.getParent(), ddName);
            File DDFIle = ddFilePath.toFile();
            newDDs.add(DDFIle.toURI().toURL());
          }
          if(backUpDataDictionaryFile.exists()){
            oldDDs.add(backUpDataDictionaryFile.toURI().toURL());
          } else if(existingDataDictionaryFile.exists() && !UpdateManagerUtil.isExistInPPM("conf/" + moduleName + "/data-dictionary.xml")){
            oldDDs.add(existingDataDictionaryFile.toURI().toURL());
          }
        } else if(!backUpDataDictionaryFile.exists() && existingDataDictionaryFile.exists() && UpdateManagerUtil.isExistInPPM("conf/" + moduleName + "/data-dictionary.xml")){
          newDDs.add(existingDataDictionaryFile.toURI().toURL());
        } else{
          // Otherwise a file-by-file comparison runs, but only when the backup holds the module's
          // conf directory. Without it, the module adds nothing to either list.
          File backupModule = backupModulePath.toFile();

          if(backupModule.isDirectory()){
            List[] changedFiles = getChangedDDsOfModule(backupModulePath.toString(), existingModulePath.toString());
            oldDDs.addAll(changedFiles[0]);
            newDDs.addAll(changedFiles[1]);
          }
        }
      }
    }

    // Second pass: modules listed in the backup module.xml but gone from the live one. All their
    // DD files go to oldDDs only.
    if(backupModuleXMLFile.exists()) {
      for(Iterator it = backModuleXMLDO.getRows("Module"); it.hasNext();) {
        Row moduleEntry = (Row)it.next();
        String moduleName = (String)moduleEntry.get("MODULENAME");
        Criteria cri = new Criteria(Column.getColumn("Module","MODULENAME"),moduleName,QueryConstants.EQUAL);

        if(existingModuleXMLDO.getRow("Module",cri) == null) {
          Path backupModuleDirPath = Paths.get(backupModuleXMLFile.getParent(), moduleName);
          Path existingModuleDirPath = Paths.get(existingModuleXMLFile.getParent(), moduleName);
          Path backupDDFilesPath = Paths.get(backupModuleDirPath.toString(), "dd-files.xml");
          File backupDDFile = backupDDFilesPath.toFile();
          Path backupDataDictionaryFilePath = Paths.get(backupModuleDirPath.toString(), "data-dictionary.xml");
          File backupDataDictionaryFile = backupDataDictionaryFilePath.toFile();

          if(backupDDFile.exists()) {
            DataObject backupDDFilesDO = Xml2DoConverter.transform(backupDDFile.toURI().toURL());
            Iterator ddEntries = backupDDFilesDO.getRows("ConfFile");

            while(ddEntries.hasNext()) {
              Row ddEntry = (Row)ddEntries.next();
              String ddName = (String)ddEntry.get("URL");
              Path ddFilePath = Paths.get(backupModuleDirPath.toString(), ddName);
              File ddFile = ddFilePath.toFile();

              // A DD named in the backed-up dd-files.xml may not have been backed up itself. In
              // that case the live copy at the same relative name is used.
              if(!ddFile.exists()) {
                ddFilePath = Paths.get(existingModuleDirPath.toString(), ddName);
                ddFile = ddFilePath.toFile();
              }

              oldDDs.add(ddFile.toURI().toURL());
            }
          } else if(backupDataDictionaryFile.exists()) {
            oldDDs.add(backupDataDictionaryFile.toURI().toURL());
          } else {
            Path existingDDFilesPath = Paths.get(existingModuleDirPath.toString(), "dd-files.xml");
            File existingDDFile = existingDDFilesPath.toFile();
            Path existingDataDictionaryFilePath = Paths.get(existingModuleDirPath.toString(), "data-dictionary.xml");
            File existingDataDictionaryFile = existingDataDictionaryFilePath.toFile();

            if(existingDDFile.exists()) {
              DataObject existingDDFilesDO = Xml2DoConverter.transform(existingDDFile.toURI().toURL());
              Iterator ddEntries = existingDDFilesDO.getRows("ConfFile");

              while(ddEntries.hasNext()) {
                Row ddEntry = (Row)ddEntries.next();
                String ddName = (String)ddEntry.get("URL");

                Path ddFilePath = Paths.get(backupModuleDirPath.toString(), ddName);
                File ddFile = ddFilePath.toFile();

                if(!ddFile.exists()) {
                  ddFilePath = Paths.get(existingModuleDirPath.toString(), ddName);
                  ddFile = ddFilePath.toFile();
                }

                oldDDs.add(ddFile.toURI().toURL());
              }
            } else if(existingDataDictionaryFile.exists()) {
              oldDDs.add(existingDataDictionaryFile.toURI().toURL());
            }
          }
        }
      }
    }

    return new List[]{oldDDs,newDDs};
  }

  /**
   * Get Changed and newly added DD files paths in the list of array.
   * list[0] - old DD files.
   * list[1] - existing DD files.
   *
   * @param backupModuleDir backup location of the module's conf directory.
   * @param existingModuleDir present location of the module's conf directory.
   */
  protected List[] getChangedDDsOfModule(String backupModuleDir, String existingModuleDir) throws Exception {
    // Diffs one module's DD set between the backup and the live conf directory. When either side
    // has dd-files.xml, entries are matched by URL. Otherwise the two data-dictionary.xml files
    // are paired. Paired files are appended to both lists at once, but new-only and removed
    // entries go to one list, so the two lists need not have equal length.
    List<URL> oldDDs = new ArrayList<URL>();
    List<URL> newDDs = new ArrayList<URL>();
    Path existingDDFilesPath = Paths.get(existingModuleDir, "dd-files.xml"); // No I18N
    Path backupDDFilesPath = Paths.get(backupModuleDir, "dd-files.xml");
    File existingDDFile = existingDDFilesPath.toFile();
    File backupDDFile = backupDDFilesPath.toFile();
    LOGGER.log(Level.INFO,"oldDDFilesPath :: {0}.........newDDFilesPath :: {1}",new String[]{backupDDFile.getCanonicalPath(),existingDDFile.getCanonicalPath()});

    if(existingDDFile.exists() || backupDDFile.exists()){
      DataObject oldDDFilesDO = null;
      DataObject newDDFilesDO = null;
      if(existingDDFile.exists()) {
        newDDFilesDO = Xml2DoConverter.transform(existingDDFile.toURI().toURL());
      }
      if(backupDDFile.exists()) {
        oldDDFilesDO = Xml2DoConverter.transform(backupDDFile.toURI().toURL());
      }

      if(existingDDFile.exists()) {
        for(Iterator ddFiles = newDDFilesDO.getRows("ConfFile"); ddFiles.hasNext();){
          Row ddEntry = (Row)ddFiles.next();
          String ddFileName = (String)ddEntry.get("URL");
          Path oldDDFilePath = Paths.get(backupModuleDir, ddFileName);
          Path newDDFilePath = Paths.get(existingModuleDir, ddFileName);
          File oldDDFile = oldDDFilePath.toFile();
          File newDDFile = newDDFilePath.toFile();
          // Defaults to true when there is no backup dd-files.xml, because membership cannot be
          // checked then. Pairing then depends only on whether a same-named file was backed up.
          boolean isExitsInBackupDDFile = true;

          if(backupDDFile.exists() && getConfFileRow(oldDDFilesDO, ddFileName) == null){
            isExitsInBackupDDFile = false;
          }
          // Example: backup list {a, b}, live list {b, c}, backup directory holding a.xml and
          // b.xml. Then b is paired, c is added as new, and a is added as removed by the loop
          // below. An entry listed on both sides but not backed up matches neither branch and is
          // skipped.
          if(oldDDFile.exists() && newDDFile.exists() && isExitsInBackupDDFile){
            LOGGER.log(Level.INFO,"Going to check whether modified :: :: {0}, {1}",new String[]{oldDDFile.getCanonicalPath(),newDDFile.getCanonicalPath()});
            oldDDs.add(oldDDFile.toURI().toURL());
            newDDs.add(newDDFile.toURI().toURL());
          } else if(newDDFile.exists() && !isExitsInBackupDDFile) {
            LOGGER.log(Level.INFO,"Going to add xml :: :: {0}",new String[]{newDDFile.getCanonicalPath()});
            newDDs.add(newDDFile.toURI().toURL());
          }
        }
      }
      if(backupDDFile.exists()){
        for(Iterator ddFiles = oldDDFilesDO.getRows("ConfFile"); ddFiles.hasNext();){
          Row ddEntry = (Row)ddFiles.next();
          String ddFileName = (String)ddEntry.get("URL");
          // Entries still listed live were handled by the first loop. The exists() check keeps the
          // null newDDFilesDO from being read.
          if(existingDDFile.exists() && getConfFileRow(newDDFilesDO, ddFileName) != null) {
            continue;
          }

          Path oldDDPath = Paths.get(backupModuleDir, ddFileName);
          File oldDD = oldDDPath.toFile();

          // A removed DD that was not backed up falls back to the live path. It is added even if
          // that file does not exist either.
          if(!oldDD.exists()) {
            oldDDPath = Paths.get(existingModuleDir, ddFileName);
            oldDD = oldDDPath.toFile();
          }
          LOGGER.log(Level.INFO,"Going to removed xml :: :: {0}",new String[]{oldDD.getCanonicalPath()});
          oldDDs.add(oldDD.toURI().toURL());
        }
      }
    } else {
      // Neither directory has dd-files.xml. Only data-dictionary.xml is compared, and a live-only
      // file adds nothing here.
      existingDDFilesPath = Paths.get(existingModuleDir, "data-dictionary.xml");
      existingDDFile = existingDDFilesPath.toFile();
      backupDDFilesPath = Paths.get(backupModuleDir, "data-dictionary.xml");
      backupDDFile = backupDDFilesPath.toFile();
      if(existingDDFile.exists() && backupDDFile.exists()){
        LOGGER.log(Level.INFO,"Going to check whether modified :: :: {0}, {1}",new String[]{backupDDFile.getCanonicalPath(),existingDDFile.getCanonicalPath()});
        oldDDs.add(backupDDFile.toURI().toURL());
        newDDs.add(existingDDFile.toURI().toURL());
      } else if(backupDDFile.exists()){
        LOGGER.log(Level.INFO,"Going to removed xml :: :: {0}",new String[]{backupDDFile.getCanonicalPath()});
        oldDDs.add(backupDDFile.toURI().toURL());
      }
    }
    return new List[]{oldDDs,newDDs};
  }

   /**
   * insert or update Module entries in DB
   *
   * @param moduleXmlPath - module.xml file path
   * @param isInstall - true if changes to be applied
   */
  protected void updateModuleDO(String moduleXmlPath, boolean isInstall) throws Exception{
    // Both tables are read in full (null criteria). The rows from module.xml are merged into the
    // Module DataObject, missing SB_Applications rows are added, and both DataObjects are written
    // back at the end.
    DataObject moduleDO = DataAccess.get("Module", (Criteria)null);  //NO I18N
    DataObject sbApplicationDO = DataAccess.get("SB_Applications", (Criteria)null); //NO I18N
    LOGGER.log(Level.INFO,"moduleDO :: "+moduleDO);
    LOGGER.log(Level.INFO,"SB_Applications DO :: "+sbApplicationDO);
    DataObject moduleXMLDO = Xml2DoConverter.transform(moduleXmlPath);
    LOGGER.log(Level.INFO,"moduleXMLDO :: "+moduleXMLDO);
    Row moduleXMLRow;
    // getRows(null) walks every row of the converted module.xml, and each is read as a Module row
    // through MODULENAME and MODULEORDER.
    Iterator moduleIterator = moduleXMLDO.getRows(null);
    Row moduleRow, sbRow;

    while(moduleIterator.hasNext()) {
      moduleXMLRow = (Row)moduleIterator.next();
      moduleRow = moduleDO.getRow("Module",new Criteria(new Column("Module","MODULENAME"),moduleXMLRow.get("MODULENAME"),QueryConstants.EQUAL));
      // For a module not yet in the table, the XML row is added as is and its SB_Applications row
      // is built. continue skips the check below because addNewModuleDD has already run.
      if(moduleRow == null){
        moduleDO.addRow(moduleXMLRow);
        addNewModuleDD((String)moduleXMLRow.get("MODULENAME"), sbApplicationDO, isInstall);
        continue;
      } else {
        // Both orders are parsed from their string form, so the comparison does not depend on the
        // stored number type. For example, XML order 5 against DB order 3 updates the row to 5.
        int moduleOrderInXml = new Integer(moduleXMLRow.get("MODULEORDER").toString());
        int moduleOrder = new Integer(moduleRow.get("MODULEORDER").toString());

        if(moduleOrderInXml != moduleOrder){
          moduleRow.set("MODULEORDER",moduleOrderInXml);
          moduleDO.updateRow(moduleRow);
        }
      }
      // An existing module whose MODULENAME has no SB_Applications row with that APPL_NAME gets
      // one built from its DD.
      sbRow = sbApplicationDO.getRow("SB_Applications",new Criteria(Column.getColumn("SB_Applications","APPL_NAME"),moduleRow.get("MODULENAME"),QueryConstants.EQUAL));
      if(sbRow == null){
        addNewModuleDD((String)moduleRow.get("MODULENAME"), sbApplicationDO, isInstall);
      }
    }
    // Generated column values are filled before each update is written. Module is written before
    // SB_Applications.
    DataAccess.fillGeneratedValues(moduleDO);
    LOGGER.log(Level.INFO,"Updating the modified moduleDO :: "+moduleDO);
    DataAccess.update(moduleDO);

    DataAccess.fillGeneratedValues(sbApplicationDO);
    LOGGER.log(Level.INFO,"Updating the modified sb_DO :: "+sbApplicationDO);
    DataAccess.update(sbApplicationDO);
  }

  private void addNewModuleDD(String moduleName, DataObject sbApplicationDO, boolean isInstall) throws DataAccessException,IOException,SAXException,ParserConfigurationException,MetaDataException {
    // Chooses one DD file for the module and turns its DataDictionary into an SB_Applications row
    // plus a registered data-dictionary configuration. In revert mode the backup's dd-files.xml or
    // data-dictionary.xml is preferred. In install mode, or when the backup has neither, the live
    // ones are used.
    String serverHome = System.getProperty("server.dir");
    String backUpDir = UpdateManagerUtil.getBackUpDir();
    File moduleDDFile = null;

    File backUpDDFilesXml = Paths.get(backUpDir,"conf",moduleName,"dd-files.xml").toFile();
    File backupDDXml = Paths.get(backUpDir,"conf",moduleName,"data-dictionary.xml").toFile();
    File ddFilesXml = Paths.get(serverHome,"conf",moduleName,"dd-files.xml").toFile();
    File ddXml = Paths.get(serverHome,"conf",moduleName,"data-dictionary.xml").toFile();

    if(!isInstall && backUpDDFilesXml.exists()){
      DataObject backUpddFileDO = Xml2DoConverter.transform(backUpDDFilesXml.toURI().toURL());
      Iterator backUpddFileEntries = backUpddFileDO.getRows("ConfFile");

      // Only the first ConfFile entry is read, so its DataDictionary name becomes APPL_NAME. For a
      // list of x.xml then y.xml, only x.xml is parsed.
      if(backUpddFileEntries.hasNext()) {
        Row backUpddEntry = (Row)backUpddFileEntries.next();
        String ddName = (String)backUpddEntry.get("URL");
        moduleDDFile = Paths.get(backUpDDFilesXml.getParent(),ddName).toFile();

        // The listed file may not have been backed up; the live copy with the same name is tried
        // instead.
        if(!moduleDDFile.exists()){
          moduleDDFile = Paths.get(ddFilesXml.getParent(),ddName).toFile();
        }
      }

    }
    else if(!isInstall && backupDDXml.exists()){
      moduleDDFile = backupDDXml;
    } else if(ddFilesXml.exists()) {
      DataObject ddFileDO = Xml2DoConverter.transform(ddFilesXml.toURI().toURL());
      Iterator ddFileEntries = ddFileDO.getRows("ConfFile");

      if(ddFileEntries.hasNext()) {
        Row ddEntry = (Row)ddFileEntries.next();
        String ddName = (String)ddEntry.get("URL");
        moduleDDFile = Paths.get(ddFilesXml.getParent(),ddName).toFile();
      }
    } else if(ddXml.exists()) {
      moduleDDFile = ddXml;
    }

    // When no DD file was found, or the chosen one is missing, no row is added and nothing is
    // registered.
    if(moduleDDFile != null && moduleDDFile.exists()) {
      DataDictionary dd = ElementTransformer.getDataDictionary(moduleDDFile.toURI().toURL());
      Row sbApplicationRow = new Row("SB_Applications");
      sbApplicationRow.set("APPL_NAME", dd.getName());
      sbApplicationRow.set("APPL_DESC", dd.getDescription());
      sbApplicationRow.set("DC_TYPE", dd.getDynamicColumnType());
      // Stores the class name of the handler instance, or null when the DD has none. The same name
      // goes into the registered DataDictionary below.
      String templateMetaHandler = dd.getTemplateMetaHandler() != null ? dd.getTemplateMetaHandler().getClass().getName() : null;
      sbApplicationRow.set("TEMPLATE_META_HANDLER",templateMetaHandler);
      sbApplicationDO.addRow(sbApplicationRow);
      // The registered copy carries the name, template handler class name and dynamic column type,
      // with null in the second argument.
      DataDictionary dd2 = new DataDictionary(dd.getName(),null,templateMetaHandler,dd.getDynamicColumnType());
      MetaDataUtil.addDataDictionaryConfiguration(dd2);
    }
  }

  /**
   * Remove unused SB_Applications rows, i.e. rows without any TableDetails entries,
   * and then clear the Module entries of removed modules.
   *
   * @throws Exception
   */
  protected void updateSBDO(String moduleXMLPath) throws Exception{
    // A left join of SB_Applications to TableDetails on APPL_ID keeps every application row,
    // including those without tables.
    SelectQuery sq = new SelectQueryImpl(new Table("SB_Applications"));
    sq.addSelectColumn(new Column(null,"*"));
    sq.addJoin(new Join("SB_Applications", "TableDetails", new String[]{"APPL_ID"}, new String[]{"APPL_ID"}, //NO I18N
        Join.LEFT_JOIN));
    DataObject sbDO = DataAccess.get(sq);
    Row sbRow, tabDetRow;

    for(Iterator iter = sbDO.getRows("SB_Applications"); iter.hasNext();) {
      sbRow = (Row)iter.next();
      tabDetRow = sbDO.getRow("TableDetails",sbRow);
      // An SB_Applications row with no related TableDetails row owns no tables and is deleted
      // straight from the database. One example is a row added by addNewModuleDD for a module
      // whose tables were not created.
      if(tabDetRow == null){
        LOGGER.log(Level.INFO, "Deleting dummy SB_Applications row "+sbRow);
        DataAccess.delete(sbRow);
      }
    }
    // The module.xml passed in decides which modules survive: updateDDs passes the live file on
    // success and the backup file when undoing an install.
    clearRemovedModules(moduleXMLPath);
  }

  /**
   * Removing entry from Module table for removed modules.
   *
   * @throws Exception
   */
  protected void clearRemovedModules(String moduleXMLPath) throws Exception{
    File moduleXMLFile = new File(moduleXMLPath);
    Row dbModuleEntryRow, xmlModuleEntryRow;
    String moduleName;

    // When the given module.xml does not exist, no Module rows are removed.
    if(moduleXMLFile.exists()) {
      DataObject dbModuleDO = DataAccess.get("Module", (Criteria)null);
      DataObject XMLModuleDO = Xml2DoConverter.transform(moduleXMLFile.toURI().toURL());

      for(Iterator it = dbModuleDO.getRows(null); it.hasNext();) {
        dbModuleEntryRow = (Row)it.next();
        moduleName = (String)dbModuleEntryRow.get("MODULENAME");
        xmlModuleEntryRow = XMLModuleDO.getRow("Module", new Criteria(new Column("Module","MODULENAME"),moduleName,QueryConstants.EQUAL));
        // A DB Module row whose name is missing from the XML is deleted by a MODULENAME criteria.
        // Modules present in both are left unchanged.
        if(xmlModuleEntryRow == null){
          LOGGER.log(Level.INFO,"Deleting \""+moduleName+"\" entry from Module table.");
          DataAccess.delete(new Criteria(new Column("Module","MODULENAME"),moduleName,QueryConstants.EQUAL));
        }
      }
    }
  }

  /**
   * Applying the persistence-dd changes.
   *
   * @param isInstall true if it is in installation mode, false if it is in revert mode.
   * @throws Exception
   */
  protected void updatePersistenceDD(boolean isInstall, boolean ignoreMaxSizeReduction, DDChangeListener listener) throws Exception {
    // Builds jar: URLs to data-dictionary.xml inside each jar, such as
    // jar:file:/srv/lib/AdvPersistence.jar!/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml.
    // Both jar fields must already be set.
    String newJarUrlString = "jar:file:"+existingPersistenceFile.getCanonicalPath()+"!/"+persDDEntry;  //NO I18N
    String oldJarUrlString = "jar:file:"+backupPersistenceFile.getCanonicalPath()+"!/"+persDDEntry;  //NO I18N
    URL oldPersistenceDD = new URL(oldJarUrlString);
    URL newPersistenceDD = new URL(newJarUrlString);
    // On install the backup DD is the old side and the live DD the new side; on revert they are
    // swapped. The operation type is set to match. ignoreMaxSizeReductionOnRevert is applied in
    // both directions when requested.
    if(isInstall){
      DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(new URL[]{oldPersistenceDD}, new URL[]{newPersistenceDD});
      dataDictionariesInfo.setDDLOperationType(DDLChanges.DDLOperationType.INSTALL);
      if(ignoreMaxSizeReduction) {
        dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
      }
      MigrationUtil.applyDDLChanges(dataDictionariesInfo,listener);
    } else {
      DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(new URL[]{newPersistenceDD}, new URL[]{oldPersistenceDD});
      dataDictionariesInfo.setDDLOperationType(DDLChanges.DDLOperationType.REVERT);
      if(ignoreMaxSizeReduction) {
        dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
      }
      MigrationUtil.applyDDLChanges(dataDictionariesInfo,listener);
    }
  }

  /**
   * Apply the DD changes.
   *
   * @throws Exception
   */
  public void updateDDs() throws Exception {
    LOGGER.log(Level.INFO,"UpdateDDs called:::::: ");
    DDChangeListener listener = null;
    // A new listener is created on each call from ddXMLDefaultListener, so initListeners must have
    // run.
    listener = (DDChangeListener) Thread.currentThread().getContextClassLoader().loadClass(ddXMLDefaultListener).newInstance();
    String serverHome = System.getProperty("server.dir");
    Path existingModuleXMLPath = Paths.get(serverHome, "conf", "module.xml");
    Path backupModuleXMLPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", "module.xml");
    File backupModuleXMLFile = backupModuleXMLPath.toFile();
    List[] changedDDs = getChangedDDs();
    List<URL> oldDDs = changedDDs[0];
    List<URL> newDDs = changedDDs[1];
    // Copies keep list order, so the arrays passed to DataDictionariesInfo line up with the logged
    // indexes.
    URL[] oldDDsArray = new URL[oldDDs.size()];
    URL[] newDDsArray = new URL[newDDs.size()];
    for (int i = 0; i < oldDDs.size(); i++) {
      LOGGER.log(Level.INFO,"Old DD File {0} --> {1}", new Object[] {i,oldDDs.get(i).toString()});
      oldDDsArray[i] = oldDDs.get(i);
    }
    for (int j = 0; j < newDDs.size(); j++) {
      LOGGER.log(Level.INFO,"New DD File {0} --> {1}", new Object[] {j,newDDs.get(j).toString()});
      newDDsArray[j] = newDDs.get(j);
    }

    // Defaults to false when "ignore.maxsize" is absent. ppmProperties is filled by installPatch
    // or revertPatch before they call here.
    boolean ignoreMaxSizeReduction = Boolean.parseBoolean(ppmProperties.getProperty("ignore.maxsize", "false"));
    LOGGER.log(Level.INFO,"Ignore Max-size reduction on Install-failure or Uninstall time : "+ignoreMaxSizeReduction);
    // Install order: Module and SB_Applications rows (only when a backup module.xml exists), then
    // the persistence DD, then the module DDs, then cleanup of unused rows. Each later failure
    // undoes the earlier steps.
    if (UpdateManagerUtil.isInstall()) {
      listener.setMigrationType(DDChangeListener.MigrationType.INSTALL);
      if(backupModuleXMLFile.exists()){
        LOGGER.log(Level.INFO,"Updating Module changes started.....");
        updateModuleDO(existingModuleXMLPath.toString(), true);
        LOGGER.log(Level.INFO,"Updating Module changes completed.....");
      }
      if(isPersistenceDDModified) {
        LOGGER.log(Level.INFO,"Updating Persistence DD changes started.....");
        updatePersistenceDD(true,ignoreMaxSizeReduction,listener);
        // revertPatch reads this flag with a default of "true", and
        // initMickeyAndApplyMedataDDChanges will not load the backup persistence DD again once it
        // is set.
        System.setProperty("PERS_DD_XML_CHANGES_DONE","true");
        LOGGER.log(Level.INFO,"Updating Persistence DD changes completed.....");
      }
      try {
        if( !oldDDs.isEmpty() || !newDDs.isEmpty()) {
          LOGGER.log(Level.INFO,"Updating DD changes started.....");
          DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(oldDDsArray,newDDsArray);
          if(ignoreMaxSizeReduction) {
            dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
          }
          MigrationUtil.applyDDLChanges(dataDictionariesInfo,listener);
          LOGGER.log(Level.INFO,"Updating DD changes completed.....");
        }
      } catch(Exception e) {
        e.printStackTrace();
        listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
        System.setProperty(DD_XML_INSTALL_FAILURE, "true");
        if(isPersistenceDDModified){
          LOGGER.log(Level.INFO,"Exception occured while updating DD changes, reverting Persistence DD changes started .......");
          updatePersistenceDD(false,ignoreMaxSizeReduction,listener);
          LOGGER.log(Level.INFO,"Reverting Persistence DD changes completed.....");
        }
        LOGGER.log(Level.INFO,"Reverting Module changes started.....");
        updateSBDO(backupModuleXMLPath.toString());
        LOGGER.log(Level.INFO,"Reverting Module changes completed.....");
        throw e;
      }
      LOGGER.log(Level.INFO,"Going to delete Removed Module Entries");
      // On success, cleanup against the live module.xml removes table-less SB_Applications rows
      // and Module rows for modules the package dropped.
      updateSBDO(existingModuleXMLPath.toString());
      LOGGER.log(Level.INFO,"Deleted Removed Module Entries");
    } else {
      // Revert mirrors install in reverse: module rows from the backup module.xml first, then the
      // module DDs with the arrays swapped (new becomes the source), then the persistence DD, then
      // cleanup.
      listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
      if(backupModuleXMLFile.exists()){
        LOGGER.log(Level.INFO,"Updating Module changes started.....");
        updateModuleDO(backupModuleXMLPath.toString(), false);
        LOGGER.log(Level.INFO,"Updating Module changes completed.....");
      }
      try {
        if( !oldDDs.isEmpty() || !newDDs.isEmpty()) {
          LOGGER.log(Level.INFO,"Updating DD changes started.....");
          DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(newDDsArray,oldDDsArray);
          if(ignoreMaxSizeReduction) {
            dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
            dataDictionariesInfo.setDDLOperationType(DDLChanges.DDLOperationType.REVERT);  //Only For Ignore MaxSize Reduction during Revert
          }
          MigrationUtil.applyDDLChanges(dataDictionariesInfo ,listener);                   //NO I18N
          LOGGER.log(Level.INFO,"Updating DD changes completed.....");
        }
      } catch(Exception e) {
        e.printStackTrace();
        LOGGER.log(Level.INFO,"Exception occured while updating DD changes, reverting module changes started.......");
        updateSBDO(existingModuleXMLPath.toString());
        LOGGER.log(Level.INFO,"Reverting Module changes completed.....");
        throw e;
      }
      if(isPersistenceDDModified) {
        try {
          LOGGER.log(Level.INFO,"Updating Persistence DD changes started.....");
          updatePersistenceDD(false,ignoreMaxSizeReduction,listener);
          System.setProperty("PERS_DD_XML_CHANGES_DONE","true");
          LOGGER.log(Level.INFO,"Updating Persistence DD changes completed.....");
        } catch(Exception e) {
          e.printStackTrace();
          listener.setMigrationType(DDChangeListener.MigrationType.INSTALL);
          if(!oldDDs.isEmpty() || !newDDs.isEmpty()) {
            LOGGER.log(Level.INFO,"Exception occured while updating Persistence DD changes, reverting DD changes and module changes started.......");
            DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(oldDDsArray,newDDsArray);
            if(ignoreMaxSizeReduction) {
              dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();//No I18N
            }
            MigrationUtil.applyDDLChanges(dataDictionariesInfo,listener);
            LOGGER.log(Level.INFO,"Reverting DD changes completed.....");
            updateSBDO(existingModuleXMLPath.toString());
            LOGGER.log(Level.INFO,"Reverting Module changes completed.....");
          }
          throw e;
        }
      }
      LOGGER.log(Level.INFO,"Going to remove Removed Module Entries");
      // Final cleanup against the backup module.xml removes Module rows for modules added by the
      // package and SB_Applications rows that own no tables.
      updateSBDO(backupModuleXMLPath.toString());
      LOGGER.log(Level.INFO,"Going to remove Removed Module Entries");
    }
  }


  /**
   * Load all dynamic-value-handlers that are newly added from the newly added modules.
   *
   * @throws Exception
   */
  protected void loadNewModuleDynamicValueHandlers() throws Exception {
    // Runs only when a backup module.xml exists. For each module in the live module.xml that is
    // missing from the backup, its dynamic-value-handlers.xml is parsed if present. installPatch
    // calls this after the DD changes and before the DO-XML changes.
    Path backupModuleXMLPath = Paths.get(System.getProperty("server.dir"), UpdateManagerUtil.getBackUpDir(), "conf", "module.xml"); // No I18N
    if(!backupModuleXMLPath.toFile().exists()) {
      return;
    }
    Path existingModuleXMLPath = Paths.get(System.getProperty("server.dir"), "conf", "module.xml"); // No I18N
    DataObject backmodulesDO = Xml2DoConverter.transform(backupModuleXMLPath.toUri().toURL());
    DataObject newmodulesDO = Xml2DoConverter.transform(existingModuleXMLPath.toUri().toURL());

    Iterator newModulesIterator = newmodulesDO.getRows("Module");
    while(newModulesIterator.hasNext()) {
      Row moduleRow = (Row)newModulesIterator.next();
      String moduleName = (String)moduleRow.get("MODULENAME"); // No I18N
      Row backupModuleRow = backmodulesDO.getRow("Module", new Criteria(new Column("Module","MODULENAME"),moduleName,QueryConstants.EQUAL)); // No I18N
      if(backupModuleRow == null){
        Path dvhPath = Paths.get(System.getProperty("server.dir"), "conf", moduleName, "dynamic-value-handlers.xml"); // No I18N
        if(dvhPath.toFile().exists()) {
          DynamicValueHandlerRepositry dvhrep = new DynamicValueHandlerRepositry();
          dvhrep.parse(dvhPath.toUri().toURL());
        }
      }
    }
  }

  /**
   * Load all dynamic-value-handlers present in module.xml.
   *
   * @throws Exception
   */
  protected void loadDynamicValueHandlers() throws Exception {
    UpdateManagerUtil.loadAllDVH();
  }

  /**
   * Load all personalities present in module.xml.
   *
   * @throws Exception
   */
  protected void loadPersonalities() throws Exception {
    UpdateManagerUtil.loadPersonalities();
  }
 /**
  * Unload all personalities present in module.xml.
  */
  protected void unloadPersonalities(){
    // Called by revertPatch after the DO-XML revert has committed.
    PersonalityConfigurationUtil.unloadAllPersonalities();
  }

  /**
   * Apply the DO-XML changes.
   *
   * @throws Exception
   */
  public void updateDOXmls() throws Exception {
    String serverHome = System.getProperty("server.dir");
    // With the default DO-XML listener and the ClientFramework module loaded, the static field is
    // replaced by ViewConfigDOXMLChangeListener. Later calls in the same JVM use the replacement
    // as well.
    if(doXMLDefaultListener.equals("com.adventnet.persistence.migration.DefaultDOXMLChangeListener") &&
        MetaDataUtil.getAllModuleNames().contains("ClientFramework")){
      doXMLDefaultListener = "com.adventnet.persistence.ViewConfigDOXMLChangeListener";
    }
    DOXMLChangeListener doXmlChangeListener = (DOXMLChangeListener) Thread.currentThread().getContextClassLoader().loadClass(doXMLDefaultListener).newInstance();

    // Install walks the live modules in module.xml order. A module absent from the backup
    // module.xml, or whose conf-files.xml was newly shipped by the package, has all its DO-XML
    // files populated. Any other module is diffed with applyDOChanges(backup, live). Modules
    // present only in the backup then have their entries removed.
    if (UpdateManagerUtil.isInstall()) {
      Path backUpModuleXMLPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", "module.xml");
      File backUpModuleXMLFile = backUpModuleXMLPath.toFile();
      DataObject backUPModuleDO = null;

      if(backUpModuleXMLFile.exists()) {
        backUPModuleDO = Xml2DoConverter.transform(backUpModuleXMLFile.toURI().toURL());
      }

      Path existingModuleXMLPath = Paths.get(serverHome, "conf", "module.xml");
      DataObject existingXMLModuleDO = Xml2DoConverter.transform(existingModuleXMLPath.toString());
      Row xmlModuleRow;

      String moduleName;

      for(Iterator it = existingXMLModuleDO.getRows("Module"); it.hasNext();) {
        xmlModuleRow = (Row)it.next();
        moduleName = (String)xmlModuleRow.get("MODULENAME");

        // Without a backup module.xml, no module counts as new here, and every module reaches the
        // conf-files.xml check below.
        if(backUpModuleXMLFile.exists()) {
          Row backUpModuleRow = backUPModuleDO.getRow("Module",new Criteria(Column.getColumn("Module","MODULENAME"),moduleName,QueryConstants.EQUAL));

          if(backUpModuleRow == null) {
            LOGGER.log(Level.INFO,"Going to populate do-xml's entries of newly added \""+moduleName+"\" module in DB.");
            Path confFilesXmlPath = Paths.get(serverHome, "conf", moduleName, "conf-files.xml");
            MigrationUtil.populateDOXMLFiles(confFilesXmlPath.toFile() ,moduleName, doXmlChangeListener);
            continue;
          }
        }

        Path backUpConfFilesPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName, "conf-files.xml");
        if(UpdateManagerUtil.isExistInPPM("conf/" + moduleName + "/conf-files.xml") && !backUpConfFilesPath.toFile().exists()) {
          LOGGER.log(Level.INFO,"Going to populate existing \""+moduleName+"\" module's newly added do-xmls's entries in DB.");
          Path confFilesXmlPath = Paths.get(serverHome, "conf", moduleName, "conf-files.xml");
          MigrationUtil.populateDOXMLFiles(confFilesXmlPath.toFile() ,moduleName, doXmlChangeListener);
          continue;
        } else {
          Path existingModuleDir = Paths.get(serverHome, "conf", moduleName);
          Path backupModuleDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName);
          MigrationUtil.applyDOChanges(backupModuleDir.toString(),existingModuleDir.toString(),doXmlChangeListener);
        }
      }

      if(backUpModuleXMLFile.exists()) {
        Row backUpModuleRow, existingModuleRow;

        for(Iterator iterator = backUPModuleDO.getRows("Module"); iterator.hasNext();) {
          backUpModuleRow = (Row)iterator.next();
          moduleName = (String)backUpModuleRow.get("MODULENAME");

          existingModuleRow = existingXMLModuleDO.getRow("Module",new Criteria(Column.getColumn("Module","MODULENAME"),moduleName,QueryConstants.EQUAL));
          if(existingModuleRow == null) {
            LOGGER.log(Level.INFO,"Going to delete removed \""+moduleName+"\" module's do-xml's entries from DB.");
            Path existingModuleDir = Paths.get(serverHome, "conf", moduleName);
            Path backupModuleDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName);
            MigrationUtil.removeDOXMLFiles(existingModuleDir.toString() ,backupModuleDir.toString(), doXmlChangeListener, true);
          }
        }
      }
    }
    else {
      // Revert walks the live modules in reverse module.xml order, undoing in the opposite order
      // to install. For example, modules A, B, C are handled as C, B, A.
      Path existingModuleXMLPath = Paths.get(serverHome, "conf", "module.xml");
      DataObject existingXMLModuleDO = Xml2DoConverter.transform(existingModuleXMLPath.toString());
      Path backUpModuleXmlPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", "module.xml");
      File backUpModuleFile = backUpModuleXmlPath.toFile();
      DataObject backUpModuleXMLDO = null;

      if(backUpModuleFile.exists()) {
        backUpModuleXMLDO = Xml2DoConverter.transform(backUpModuleFile.toURI().toURL());
      }
      Row existingModuleRow;
      String moduleName;
      Row backUpModuleRow;

      for(ListIterator li = getListIterator(existingXMLModuleDO.getRows("Module")); li.hasPrevious();) {
        existingModuleRow = (Row)li.previous();
        moduleName = (String)existingModuleRow.get("MODULENAME");

        if(backUpModuleFile.exists()) {
          backUpModuleRow = backUpModuleXMLDO.getRow("Module",new Criteria(Column.getColumn("Module","MODULENAME"),moduleName,QueryConstants.EQUAL));
          // A module absent from the backup module.xml was added by this install, so its DO-XML
          // entries are removed (last argument false, where install's removal passes true).
          if(backUpModuleRow == null) {
            LOGGER.log(Level.INFO,"Going to delete removed \""+moduleName+"\" module's do-xml's entries from DB.");
            Path existingModuleDir = Paths.get(serverHome, "conf", moduleName);
            Path backupModuleDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName);
            MigrationUtil.removeDOXMLFiles(existingModuleDir.toString() ,backupModuleDir.toString(), doXmlChangeListener, false);
            continue;
          }
        }

        Path backUpConfFilesPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName, "conf-files.xml");
        // conf-files.xml was shipped new for an existing module, so the entries it populated
        // during install are removed rather than diffed.
        if(UpdateManagerUtil.isExistInPPM("conf/" + moduleName + "/conf-files.xml") && !backUpConfFilesPath.toFile().exists()) {
          LOGGER.log(Level.INFO,"Going to delete existing \""+moduleName+"\" module's do-xmls's entries from DB. There were added during installation.");
          Path existingModuleDir = Paths.get(serverHome, "conf", moduleName);
          Path backupModuleDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName);
          MigrationUtil.removeDOXMLFiles(existingModuleDir.toString() ,backupModuleDir.toString(), doXmlChangeListener, false);
          continue;
        } else {
          Path existingModuleDir = Paths.get(serverHome, "conf", moduleName);
          Path backupModuleDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(), "conf", moduleName);
          MigrationUtil.revertDOChanges(backupModuleDir.toString(),existingModuleDir.toString(),doXmlChangeListener);
        }
      }

      // Modules present only in the backup module.xml only produce a warning. No DO-XML entries
      // are restored for them here.
      if(backUpModuleFile.exists()) {
        for(ListIterator listIterator = getListIterator(backUpModuleXMLDO.getRows("Module")); listIterator.hasPrevious();) {
          backUpModuleRow = (Row)listIterator.previous();
          moduleName = (String)backUpModuleRow.get("MODULENAME");

          existingModuleRow = existingXMLModuleDO.getRow("Module",new Criteria(Column.getColumn("Module","MODULENAME"),moduleName,QueryConstants.EQUAL));
          if(existingModuleRow == null) {
            LOGGER.log(Level.WARNING,new StringBuilder().append("\"").append(moduleName).append("\" module's table configurations were not populted in DB.")
                .append(" So skipping \"").append(moduleName).append("\" module's do-xml files population.").toString());
          }
        }
      }
    }
  }

  /**
   * Drains the iterator into a list and returns a ListIterator positioned after the last row, so
   * hasPrevious/previous walk backwards. Rows A, B, C come out as C, B, A. An empty iterator gives
   * hasPrevious() false at once.
   */
  private static ListIterator getListIterator(Iterator it) {
    List<Row> rows = new ArrayList<Row>();
    while(it.hasNext()) {
      Row r = (Row) it.next();
      rows.add(r);
    }
    return rows.listIterator(rows.size());
  }

  /**
   * Apply the Non-DO-XML changes.
   *
   * @throws Exception
   */
  public void updateNonDOXmls() throws Exception {
  }

  /**
   * Apply the Conf files changes.
   *
   * @throws Exception
   */
  public void updateConfFiles() throws Exception {
  }

  /**
   * @throws Exception
   */
  public void updatePropertyFiles() throws Exception {
  }

  /**
   * This method should be used to execute any action pre-install.
   * This is invoked before initializing product configurations and performing migration.
   * This method will be invoked under install process.
   *
   * @param properties instance
   * @return int returnValue, the return value indicates progress and status
   * @throws Exception
   */
  public int preInstall(Properties properties) throws Exception {
    // install() continues only when this returns 1. Any other value is returned by install() as
    // is, before any other step runs.
    return 1;
  }

  /**
   * This method should be used to execute any post actions.
   * This method will be invoked under install process.
   *
   * @param properties instance.
   * @param returnVal value returned by install.
   *
   * @throws Exception
   */
  public void postInstall(Properties properties, int returnVal) throws Exception {
    // Runs after the database stage whether it succeeded or not. It moves the server's fixes
    // folder into the backup folder when that folder has at least one entry.
    String serverHome = UpdateManagerUtil.getServerDir();

    File srcDir = Paths.get(serverHome,"fixes").toFile();
    File destnDir = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(),"fixes").toFile();
    if(srcDir.exists() && srcDir.listFiles().length>0){
      UpdateManagerUtil.moveFolder(srcDir,destnDir);
    }
  }

  /**
   * Checks whether the given jar entry content differs between the two jar files.
   */
  protected boolean isDataDictionaryModified(File oldFile, File newFile, String entryNameWithPackage) throws Exception {
    // Returns false when either jar file is missing, so a missing backup jar never counts as a
    // change. Equality is symmetric, which is why callers may pass the jars in either order.
    if(oldFile.exists() && newFile.exists()) {
      try (JarFile oldJarFile = new JarFile(oldFile); JarFile newJarFile = new JarFile(newFile)) {
        JarEntry oldEntry = oldJarFile.getJarEntry(entryNameWithPackage);
        JarEntry newEntry = newJarFile.getJarEntry(entryNameWithPackage);
        String oldFileContent = getFileContent(oldJarFile, oldEntry);
        String newFileContent = getFileContent(newJarFile, newEntry);
        return !oldFileContent.equals(newFileContent);
      }
    }
    return false;
  }

  /**
   * Lines are joined without separators, so contents that differ only in line endings compare
   * equal. The reader uses the platform default charset, and closing it also closes the entry
   * stream.
   */
  private static String getFileContent(JarFile jarFile, JarEntry entry) throws IOException {
    StringBuilder builder = new StringBuilder();
    BufferedReader bufferedReader = null;
    try {
      InputStream ip = jarFile.getInputStream(entry);
      bufferedReader = new BufferedReader(new InputStreamReader(ip));
      String line;
      while((line = bufferedReader.readLine()) != null) {
        builder.append(line);
      }
    } finally {
      if(bufferedReader != null) {
        bufferedReader.close();
      }
    }
    return builder.toString();
  }

  /**
   * handleRevertForCryptTag and handleRevertForEncryptedKeys both write conf/customer-config.xml.
   * When both backups exist, the customerConf copy is written last and wins.
   */
  private void handleConfigurationsRevert() throws Exception {
    handleRevertForEncryptedPasswordInDBConf();
    handleRevertForCryptTag();
    handleRevertForEncryptedKeys();
  }

  private void handleRevertForEncryptedPasswordInDBConf() throws Exception {
    // Restores the database_params.conf that handleEncryptedPasswordInDBConf saved before
    // re-encrypting the password. The target is under server.home, defaulting to ".".
    String backUpDir = UpdateManagerUtil.getBackUpDir();
    File backUpdbParamsFileForDPP = Paths.get(backUpDir,"dbparams","DPP","database_params.conf").toFile();
    if(backUpdbParamsFileForDPP.exists()) {
      LOGGER.info("Going to revert the database_params.conf: handleRevertForEncryptedPasswordInDBConf");
      FileUtils.copyFile(backUpdbParamsFileForDPP, Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile());
    }
  }

  private void handleRevertForCryptTag() throws IOException {
    // Undoes handleCryptTag's config write. The saved customer-config.xml is copied back, or, when
    // the marker file shows none existed before install, the file written during install is
    // deleted.
    String backUpDir = UpdateManagerUtil.getBackUpDir();
    File backUpCustomerConf = Paths.get(backUpDir,"customerConf_CryptTag","customer-config.xml").toFile();
    File createdCustomerConf = Paths.get(backUpDir,"customerConf_CryptTag","customerConfigCreated").toFile();
    if(backUpCustomerConf.exists()) {
      LOGGER.info("Going to revert the customer-config.xml: handleRevertForCryptTag");
      FileUtils.copyFile(backUpCustomerConf, Paths.get(System.getProperty("server.home", "."), "conf", "customer-config.xml").toFile());
    } else if(createdCustomerConf.exists()) {
      LOGGER.info("Deleting the installed customer-config as there is no customer-config before installation - Revert for CryptTag.");
      FileUtils.deleteFile(Paths.get(System.getProperty("server.home", "."), "conf", "customer-config.xml").toFile());
    }
  }

  private void handleRevertForEncryptedKeys() throws Exception {
    // Same restore-or-delete rule as handleRevertForCryptTag, but using the customerConf backup
    // folder.
    String backUpDir = UpdateManagerUtil.getBackUpDir();
    File backUpCustomerConf = Paths.get(backUpDir,"customerConf","customer-config.xml").toFile();
    File createdCustomerConf = Paths.get(backUpDir,"customerConf","customerConfigCreated").toFile();
    if(backUpCustomerConf.exists()) {
      LOGGER.info("Going to revert the customer-config.xml: handleRevertForEncryptedKeys");
      FileUtils.copyFile(backUpCustomerConf, Paths.get(System.getProperty("server.home", "."), "conf", "customer-config.xml").toFile());
    } else if(createdCustomerConf.exists()) {
      LOGGER.info("Deleting the installed customer-config as there is no customer-config before installation.");
      FileUtils.deleteFile(Paths.get(System.getProperty("server.home", "."), "conf", "customer-config.xml").toFile());
    }
  }

  /**
   * This method should be used to execute any post actions.
   * This method will be invoked under revert process.
   *
   * @param properties class instance.
   * @param returnVal value returned by revert.
   * @throws Exception
   */
  public void postRevert(Properties properties, int returnVal) throws Exception {
  }

  /**
   * This method should be used to execute any action before reverting.
   * This method will be invoked under revert process.
   *
   * @param properties class instance,
   * @return value represents status of execution.
   * @throws Exception
   */
  public int preRevert(Properties properties) throws Exception {
    return 1;
  }


  private void initListeners(Properties properties){
    // Each name falls back to a default class when its property is absent. This must run before
    // any method that loads these classes by name.
    metaDDListener = properties.getProperty("metadd.listener", "com.adventnet.persistence.migration.MetaDDListener");//NO I18N
    LOGGER.log(Level.INFO,"Meta-dd.xml Listener class [{0}] ", metaDDListener);
    ddXMLDefaultListener = properties.getProperty("ddxml.listener", "com.adventnet.persistence.migration.DefaultDDChangeListener");//NO I18N
    LOGGER.log(Level.INFO,"DD-XMLs default Listener class [{0}] ", ddXMLDefaultListener);
    doXMLDefaultListener = properties.getProperty("doxml.listener", "com.adventnet.persistence.migration.DefaultDOXMLChangeListener");//NO I18N
    LOGGER.log(Level.INFO,"DO-XMLs default Listener class [{0}] ", doXMLDefaultListener);
    defaultConfigurationUpdator = properties.getProperty("config.updater", "com.adventnet.persistence.migration.DefaultConfigurationUpdater");//NO I18N
    LOGGER.log(Level.INFO,"default Configuration Updator class [{0}] ", defaultConfigurationUpdator);
    configChangeListener = properties.getProperty("configchange.listener", "com.adventnet.persistence.migration.DefaultConfigChangeListener");//NO I18N
    LOGGER.log(Level.INFO,"Config Change Listener class [{0}] ", configChangeListener);
  }

  public final int revert(Properties properties) {
      LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: revert");
      LOGGER.log(Level.INFO, "properties in DefaultPostProcessor :: revert :: {0}", properties);
      try {
        // preRevert must return 1 for revert to go on; an exception there returns
        // UpdateManagerUtil.halt().
        LOGGER.log(Level.INFO,"Invoking preRevert() method.");
        int preReturn = preRevert(properties);
        if(preReturn != 1) {
          return preReturn;
        }
      } catch (Exception e) {
        e.printStackTrace();
        return UpdateManagerUtil.halt();
      }
      int returnVal = -1;
      try {
        // CONFIG_CHANGES_FAILURE is set by install when the configuration update or the jTDS
        // conversion failed, which is before any database step of this class. So only the
        // configuration files are reverted and 1 is returned.
        if (Boolean.getBoolean(CONFIG_CHANGES_FAILURE)) {
          UpdateManagerUtil.init(properties);
          initListeners(properties);
          revertConfigChanges();
          returnVal = 1;
          return returnVal;
        }

        // A false result sets returnVal to 1. The setup lines below still run, but revert returns
        // 1 at the check after the try without touching the database.
        if (!UpdateManagerUtil.initializeForRevert(properties)) {
          returnVal = 1;
        }

        serverDir = UpdateManagerUtil.getServerDir();
        backUpDir = UpdateManagerUtil.getBackUpDir();
        // Both jar fields must be set here because revertPatch and updateMetaDD dereference them.
        backupPersistenceFile = getOldPersistenceJarFile();
        existingPersistenceFile = getNewPersistenceJarFile();
        UpdateManagerUtil.loadPPMFileList(properties);
        initListeners(properties);
        List[] changedExtendedDDs = getExtendedDDs();
        List<URL> oldExtendedDDs = changedExtendedDDs[0];
        List<URL> newExtendedDDs = changedExtendedDDs[1];
        Path backUpDirPath = Paths.get(System.getProperty("server.dir"), backUpDir);
        String homeDirPath = System.getProperty("server.dir");
        // The aggregator gets new, old, home, backup, which is the reverse of install's old, new,
        // backup, home. What install treated as the target is now the source.
        ExtendedDDAggregator.initialize(newExtendedDDs,oldExtendedDDs,homeDirPath, backUpDirPath.toString());
      } catch (Exception e) {
        e.printStackTrace();
        LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revert with FAILURE_REVERT_COMPLETE for exception while initializing MicKey in revert");
        returnVal = UpdateManagerUtil.halt();
      }
      if (returnVal != -1) {
        return returnVal;
      }
      try {
        int currentProgressBarStatus = UpdateManagerUtil.getCurrentCompletedPercentage();
        UpdateManagerUtil.showProgressMessage("Reverting DB Level Changes", "Uninstalling post invocation classes", currentProgressBarStatus + 1, properties);
        // call the revert patch to update with old jar
        revertPatch(properties);
        UpdateManagerUtil.showProgressMessage("", "Uninstalling post invocation classes", currentProgressBarStatus + 7, properties);
        // isRevertPatchFailed is set in revertPatch's catch block, which also rethrows, so a
        // failure normally reaches the catch below as well.
        if (isRevertPatchFailed) {
          returnVal = UpdateManagerUtil.halt();
        } else {
          // Revert the meta-dd changes when meta-dd.xml differs between the backup and the current AdvPersistence.jar
          if(backupPersistenceFile.exists() && FileUtils.isExistsInJar(backupPersistenceFile.getCanonicalPath(), metaDDEntry)){
            // The flag defaults to "true" when unset, so a revert in a fresh JVM still reverts the
            // meta-dd change. It is skipped only when install set it to false at startup and never
            // reached updateMetaDD.
            if(isDataDictionaryModified(existingPersistenceFile,backupPersistenceFile,metaDDEntry) && System.getProperty("META_DD_XML_CHANGES_DONE","true").equals("true")){
              LOGGER.log(Level.INFO,"Revert :: Going to updateMetaDD");
              updateMetaDD(false);
              LOGGER.log(Level.INFO,"Revert :: updateMetaDD finished");
            }
          }
          returnVal = 1;
        }
      } catch (Exception e) {
        e.printStackTrace();
        LOGGER.log(Level.INFO,"Returning from :: DefaultPostProcessor :: exception occured while reverting the Patch");
        returnVal = UpdateManagerUtil.halt();
      } finally {
        // The database is stopped whatever the outcome. A failure to stop is printed but does not
        // change returnVal.
        try {
          PersistenceInitializer.stopDB();
        } catch (Exception e ) {
          System.out.println("Error occured While StopDB :: ");
          e.printStackTrace();
        }
      }
      // invoked irrespective of the revertPatch result
      try {
        // Configuration files are reverted even after a failed revertPatch, and a failure here is
        // only logged.
        revertConfigChanges();
      } catch (Exception e) {
        LOGGER.log(Level.INFO,"Exception occured while reverting config changes");
        e.printStackTrace();
      }
      try {
        LOGGER.log(Level.INFO,"Invoking revert for encrypted password handling in DB conf");
        handleConfigurationsRevert();
        LOGGER.log(Level.INFO,"Invoking postRevert() method");
        postRevert(properties, returnVal);
      } catch (Exception e) {
        e.printStackTrace();
        // A postRevert failure turns success (1) into 9; other return codes are kept.
        if(returnVal == 1) {
          returnVal = 9;
        }
      }
      return returnVal;
  }

  private List[] getExtendedDDs() throws SAXException,IOException,ParserConfigurationException{
    // Lists extended_dd.attr files: new ones from the modules in the live module.xml, old ones
    // from the module list of the backup module.xml. When the package did not ship module.xml, the
    // live module list stands for both.
    Path backUpConfDirPath = Paths.get(System.getProperty("server.dir"),backUpDir,"conf");
    Path confDirPath = Paths.get(System.getProperty("server.dir"),"conf");
    List<URL> newExtendedDDs = new ArrayList<URL>();
    List<URL> oldExtendedDDs = new ArrayList<URL>();
    Path moduleFilePath = Paths.get(confDirPath.toString(),"module.xml");
    List<String> newModuleNames = UpdateManagerUtil.getModuleNames(moduleFilePath.toString());
    List<String> oldModuleNames;
    if(UpdateManagerUtil.isExistInPPM("conf/module.xml")) {
      Path oldModuleFilePath = Paths.get(backUpConfDirPath.toString(),"module.xml");
      oldModuleNames = UpdateManagerUtil.getModuleNames(oldModuleFilePath.toString());
    } else { 
      oldModuleNames = newModuleNames;
    }
    for(String moduleName : newModuleNames){
      File filePath = Paths.get(confDirPath.toString(),moduleName,"extended_dd.attr").toFile();
      if(filePath.exists()){
        newExtendedDDs.add(filePath.toURI().toURL());
      }
    }
    for(String moduleName : oldModuleNames){
      File filePath = Paths.get(confDirPath.toString(),moduleName,"extended_dd.attr").toFile();
      File oldFilePath = Paths.get(backUpConfDirPath.toString(),moduleName,"extended_dd.attr").toFile();
      // The backed-up attribute file is preferred. Otherwise the live file counts as old only when
      // the package did not ship it, meaning it was unchanged. A file shipped new with no backup
      // appears only in the new list.
      if(oldFilePath.exists()){
        oldExtendedDDs.add(oldFilePath.toURI().toURL());
      }
      else if(filePath.exists() && !UpdateManagerUtil.isExistInPPM("conf/" + moduleName + "/extended_dd.attr")){
        oldExtendedDDs.add(filePath.toURI().toURL());
      }
    }
    return new List[]{oldExtendedDDs, newExtendedDDs};
  }

  protected File getOldPersistenceJarFile() throws IOException{
    // With no backup directory, both jar fields end up pointing at the live jar, so
    // isDataDictionaryModified compares a file with itself and returns false.
    if(backUpDir != null){
      return Paths.get(serverDir, backUpDir, "lib", "AdvPersistence.jar").toFile();
    }
    return getNewPersistenceJarFile();
  }

  protected File getNewPersistenceJarFile(){
    return Paths.get(serverDir, "lib", "AdvPersistence.jar").toFile();
  }

  public final int install(Properties properties) {
    int returnVal = -1;
    LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: install");
    LOGGER.log(Level.INFO, "properties in DefaultPostProcessor :: install :: {0}", properties);
    try {
      LOGGER.log(Level.INFO,"Invoking preInstall() method.");
      // Unlike revert, a preInstall exception returns 9 rather than UpdateManagerUtil.halt().
      int preReturn = preInstall(properties);
      if(preReturn != 1) {
        return preReturn;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return 9;
    }
    try {
      try {
        UpdateManagerUtil.init(properties);
        serverDir = UpdateManagerUtil.getServerDir();
        backUpDir = UpdateManagerUtil.getBackUpDir();
        // The package file list must be loaded before resetDataDirectoryPermissionsForWindows,
        // which checks it through isExistInPPM.
        UpdateManagerUtil.loadPPMFileList(properties);
        resetDataDirectoryPermissionsForWindows();
        Path confDir = Paths.get(System.getProperty("server.home", "."), "conf");
        // The package's own conf tree is server.home/Patch/<patchversion>/<context>/conf, taken
        // from the install properties.
        Path backupConfDir = Paths.get(System.getProperty("server.home", "."), "Patch", properties.getProperty("patchversion"), properties.getProperty("context"), "conf");
        initListeners(properties);
        try{
          boolean enableExtendedPersConfFiles = Boolean.parseBoolean(properties.getProperty("enableextended.conffiles", "false"));
          if(enableExtendedPersConfFiles) {
            ConfigurationUpdater confUpdater = (ConfigurationUpdater) Thread.currentThread().getContextClassLoader().loadClass(defaultConfigurationUpdator).newInstance();
            confUpdater.applyPersistenceConfChanges(confDir.toString(), backupConfDir.toString(), configChangeListener);
          }
          handleJtdsToJdbcConversion();
        } catch (Exception e) {
          // Marks a configuration-stage failure so that revert() reverts only the configuration
          // files.
          System.setProperty(CONFIG_CHANGES_FAILURE,"true");
          throw e;
        }
        // Cleared before initMickeyAndApplyMedataDDChanges so that within this run the flags
        // record only work done by this install.
        System.setProperty("META_DD_XML_CHANGES_DONE","false");
        System.setProperty("PERS_DD_XML_CHANGES_DONE","false");
        // A false result means the database has no SeqGenState table. install then returns 1
        // without any migration.
        if(!initMickeyAndApplyMedataDDChanges()){
          returnVal = 1;
        }
      } catch (Exception e) {
        e.printStackTrace();
        returnVal = 9;
      }
      if (returnVal != -1) {
        return returnVal;
      }
      try {
        int currentProgressBarStatus = UpdateManagerUtil.getCurrentCompletedPercentage();
        UpdateManagerUtil.showProgressMessage("Applying DB Level Changes", "Post invocation in progress", currentProgressBarStatus + 1, properties);
        // The static flag is reset so that a failure recorded in an earlier run in the same JVM is
        // not read as this run's result.
        isInstallPatchFailed = false;
        installPatch(properties);
        if (isInstallPatchFailed) {
          returnVal = 9;
        } else {
          LOGGER.log(Level.INFO, "Updating Migration Status");

          UpdateManagerUtil.updateStatus(7);

          LOGGER.log(Level.INFO, "Updated Migration Status ::  MIGRATION_COMPLETED");
          returnVal = 1;
        }
        UpdateManagerUtil.showProgressMessage("", "Post invocation in progress", currentProgressBarStatus + 7, properties);
      } catch (Exception e) {
        e.printStackTrace();
        returnVal = 9;
      } finally {
        // Stop failures are ignored so that postInstall still runs.
        try {
          PersistenceInitializer.stopDB();
        } catch (Exception e) {
        }
      }
      try {
        LOGGER.log(Level.INFO,"Invoking postInstall() method");
        // postInstall always runs once this stage is reached, and receives the current result. A
        // failure in it turns 1 into 9.
        postInstall(properties, returnVal);
      } catch (Exception e) {
        e.printStackTrace();
        if(returnVal == 1) {
          returnVal = 9;
        }
      }
      if(returnVal == 1){
        // Set only on success.
        System.setProperty("UpdateOperation",String.valueOf(0));
      }
      return returnVal;
    } finally {
      LOGGER.log(Level.INFO, "Returning from DefaultPostProcessor install with the value :: " + returnVal);
    }
  }

  protected static void handleEncryption() throws Exception {
    // Order matters: the algorithm is set first, then the crypt tag is rewritten, then
    // configurations are reloaded so the new tag is read. The DB password is re-encrypted next,
    // and stored data is re-keyed last by comparing the old product tag with the reloaded
    // CryptTag.
    UpdateManagerUtil.handleEncryptionAlgorithm();
    handleCryptTag();
    PersistenceInitializer.loadPersistenceConfigurations();
    handleEncryptedPasswordInDBConf();
    handleDataEncryption();
  }

  private static void handleCryptTag() throws Exception {
    String fileName = Paths.get(System.getProperty("server.home", "."), "conf", "Persistence", "persistence-configurations.xml").toString();
    ConfigurationParser parser = new ConfigurationParser(fileName);
    UpdateManagerUtil.validateCryptTag(parser);
    String ecTagValue = parser.getConfigurationValue("ECTag");

    // When ECTag is missing, a warning is shown as a dialog in GUI mode or printed on the console,
    // and installation continues.
    if(ecTagValue == null) {
      String warningMessage = "There is no Encryption key in the build, so null will be considered as the encryption key for proceeding with the installation.";
      if(UpdateManager.isGUI()) {
        JOptionPane.showMessageDialog(com.adventnet.tools.update.UpdateManagerUtil.getParent(), warningMessage, "Encryption key not found" , JOptionPane.WARNING_MESSAGE);
      } else {
        ConsoleOut.print("\n"+warningMessage+"\n");
      }
      LOGGER.warning(warningMessage);
    }

    String newCryptTag = parser.getConfigurationValue("CryptTag");
    // An unchanged tag needs no re-encryption. The MLITE_ENCRYPT_DECRYPT value is still replaced
    // even if unchanged.
    if(UpdateManager.getProductStat("oldCryptTag").equals(newCryptTag) && !newCryptTag.equals("MLITE_ENCRYPT_DECRYPT")) {
      return;
    }

    // A missing tag, or the MLITE_ENCRYPT_DECRYPT value, is replaced by
    // PersistenceUtil.generateRandomValue(20).
    if(newCryptTag == null || newCryptTag.equals("MLITE_ENCRYPT_DECRYPT")) {
      newCryptTag = PersistenceUtil.generateRandomValue(20);
    }

    // Configurations are reloaded while the old tag is active. The new tag is then set so that the
    // encryptions below use it.
    EnDecryptUtil.setCryptTag(UpdateManager.getProductStat("oldCryptTag"));
    PersistenceInitializer.loadPersistenceConfigurations();

    EnDecryptUtil.setCryptTag(newCryptTag);
    int cryptAlgo = EnDecryptUtil.getIntValueForAlgorithm(PersistenceInitializer.getConfigurationValue("cryptAlgo"));

    HashMap<String, Properties> encryptedSqlMap = new HashMap<String, Properties>();
    Properties encryptedSqlProps = new Properties();
    // Of the mssql properties, only those named in getEncryptedSqlServerProps are re-encrypted.
    // The map always gets an "mssql" entry, which may be empty.
    if(PersistenceInitializer.getConfigurationProps("mssql") != null){
      Properties decryptedSqlProps =  PersistenceInitializer.getConfigurationProps("mssql");
      for (Object sqlProp:decryptedSqlProps.keySet()){
        if(PersistenceUtil.getEncryptedSqlServerProps().contains(sqlProp)) {
          encryptedSqlProps.put(sqlProp,UpdateManagerUtil.encrypt(decryptedSqlProps.getProperty((String)sqlProp),cryptAlgo));
        }
      }
    }
    encryptedSqlMap.put("mssql",encryptedSqlProps);
    HashMap<String, String> confProps = new HashMap<String, String>();
    for(String confKey : PersistenceUtil.getEncryptedConfigurations()) {
      if (confKey.equals("ECTag")) {
        // When ECTag was missing, String.valueOf(null) yields the four-letter string "null", and
        // that string is encrypted, matching the warning shown above.
        confProps.put("ECTag",UpdateManagerUtil.encrypt(ecTagValue == null ? String.valueOf(ecTagValue) : PersistenceInitializer.getConfigurationValue("ECTag"), cryptAlgo));
      }
      else if (PersistenceInitializer.getConfigurationValue(confKey) != null) {
        String confValue = PersistenceInitializer.getConfigurationValue(confKey);
        if (confKey.equals("LVInstance")) {
          // LVInstance is first decrypted with algorithm 0. If that changes it, the decrypted form
          // is re-encrypted, so an already encrypted value is not encrypted twice.
          String desDecryptedLVInstance = UpdateManagerUtil.decrypt(confValue, 0);
          if(!confValue.equals(desDecryptedLVInstance)) {
            confValue = desDecryptedLVInstance;
          }
        }
        confProps.put(confKey,UpdateManagerUtil.encrypt(confValue,cryptAlgo));
      }
    }
    // CryptTag itself is written unencrypted.
    confProps.put("CryptTag",newCryptTag);
    File customerConfigFile = new File(System.getProperty("customer.config"));
    String backUpDir = UpdateManagerUtil.getBackUpDir();
    File backUpCustomerConf = Paths.get(backUpDir,"customerConf_CryptTag","customer-config.xml").toFile();
    // The backup is taken only once, so a second run keeps the pre-install file. When no customer
    // config exists, a marker file tells handleRevertForCryptTag to delete the file written here.
    if(!backUpCustomerConf.exists() && customerConfigFile.exists()) {
      FileUtils.copyFile(customerConfigFile,backUpCustomerConf);
    }
    if(!customerConfigFile.exists()) {
      File touchFile = Paths.get(backUpDir,"customerConf_CryptTag","customerConfigCreated").toFile();
      if(!touchFile.getParentFile().exists()) {
        touchFile.getParentFile().mkdir();
      }
      touchFile.createNewFile();
      LOGGER.info("Created a touch file to ensure customer-config is created by Mickey");
    }
    ConfigurationParser.writeExtendedPersistenceConfFile(confProps,encryptedSqlMap,null,null);
  }

  private static void handleEncryptedPasswordInDBConf() throws Exception {
    String fileName = System.getProperty("server.home")+"/conf/Persistence/persistence-configurations.xml";
    // Reads the DB password from the DB params file. It decrypts the password with the old tag and
    // old settings, then re-encrypts it for the new tag when either the tag or the stored form
    // changes. A missing or blank password leaves everything unchanged.
    ConfigurationParser parser = new ConfigurationParser(fileName);
    String dbType = parser.getConfigurationValue("DBName");
    String backUpDir = UpdateManagerUtil.getBackUpDir();
    File backUpdbParamsFileForDPP = Paths.get(backUpDir,"dbparams","DPP","database_params.conf").toFile();
    File file = new File(PersistenceInitializer.getDBParamsFilePath());
    Properties properties = new Properties();
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      properties.load(fis);
      String passwordInActualForm = properties.getProperty("password");
      if(passwordInActualForm == null || passwordInActualForm.trim().isEmpty()) {//No I18N
        return;
      }
      String passwordAfterDecrypt;
      String decryptedDESPassword;
      try{
        EnDecryptUtil.setCryptTag(UpdateManager.getProductStat("oldCryptTag"));
        // Algorithm 0 is tried first. When the old algorithm is not "des", oldCryptAlgo becomes
        // its int value for the password provider.
        int oldCryptAlgo = 0;
        decryptedDESPassword = UpdateManagerUtil.decrypt(passwordInActualForm,oldCryptAlgo);
        if(!UpdateManager.getProductStat("oldCryptAlgo").equals("des")) {
          oldCryptAlgo = EnDecryptUtil.getIntValueForAlgorithm(UpdateManager.getProductStat("oldCryptAlgo"));
        }
        // Decryption with algorithm 0 left the text unchanged, so the DB password provider is
        // asked to decode it with the old algorithm instead.
        if(passwordInActualForm.equals(decryptedDESPassword)){
          Properties algoProps = new Properties();
          algoProps.put("algorithm",oldCryptAlgo);
          algoProps.put("password",passwordInActualForm);
          passwordAfterDecrypt = PersistenceUtil.getDBPasswordProvider(dbType).getPassword(algoProps);
        }
        else {
          passwordAfterDecrypt = decryptedDESPassword;
        }
      }
      catch(IllegalArgumentException iae){
        passwordAfterDecrypt = passwordInActualForm;
      }
      finally {
        // The finally block restores the new CryptTag, so the later provider calls run under the
        // new tag whatever happened above.
        EnDecryptUtil.setCryptTag(PersistenceInitializer.getConfigurationValue("CryptTag"));
      }
      if(passwordInActualForm.equals(passwordAfterDecrypt)){
        passwordAfterDecrypt = PersistenceUtil.getDBPasswordProvider(dbType).getPassword(passwordInActualForm);
      }
      // Re-encryption happens when a plain password was recovered or the tag changed. The file is
      // backed up and rewritten only if the new encrypted form differs from what is stored.
      if(!passwordInActualForm.equals(passwordAfterDecrypt) || !UpdateManager.getProductStat("oldCryptTag").equals(PersistenceInitializer.getConfigurationValue("CryptTag"))) {
        String passwordToBeUpdated = PersistenceUtil.getDBPasswordProvider(dbType).getEncryptedPassword(passwordAfterDecrypt);
        if(!passwordInActualForm.equals(passwordToBeUpdated)) {
          FileUtils.copyFile(Paths.get(System.getProperty("server.home", "."), "conf", "database_params.conf").toFile(), backUpdbParamsFileForDPP);
          LOGGER.info("database_params.conf is copied to "+backUpdbParamsFileForDPP.getAbsolutePath());
          LOGGER.info("Going to update password in database_params.conf by re-encrypting it.");
          PersistenceUtil.updatePasswordInDBConf(passwordToBeUpdated);
          LOGGER.info("Password updated in database_params.conf");
        }
      }
    } finally {
      if (fis != null) {
        fis.close();
      }
    }
  }

  protected static void handleDataEncryption() throws Exception {
    // Returns when the tags are equal. When no EncryptionHandler is registered, stored data is
    // left as is and configurations are not reloaded.
    String oldCryptTag = UpdateManager.getProductStat("oldCryptTag");
    String newCryptTag = PersistenceInitializer.getConfigurationValue("CryptTag");
    if(oldCryptTag.equals(newCryptTag)) {
      return;
    }
    EncryptionHandler encryptionHandler = EnDecryptUtil.getEncryptionHandler();
    if(encryptionHandler != null) {
      encryptionHandler.handleData(oldCryptTag,newCryptTag);
      PersistenceInitializer.loadPersistenceConfigurations();
    }
  }

  protected boolean initMickeyAndApplyMedataDDChanges() throws Exception {
    LOGGER.info(" Mickey initialization started");
    // Encryption settings are fixed before the database is initialised and before any metadata is
    // loaded.
    handleEncryption();
    UpdateManagerUtil.initializeDB();
    if(!UpdateManagerUtil.isDBHasTables("SeqGenState")) {
      LOGGER.log(Level.INFO, "\n\nNO TABLES EXISTS IN DB. Hence, ignoring migration process.\n\n");
      return false;
    }
    List[] changedExtendedDDs = getExtendedDDs();
    List<URL> oldExtendedDDs = changedExtendedDDs[0];
    List<URL> newExtendedDDs = changedExtendedDDs[1];
    Path backUpDirPath = Paths.get(System.getProperty("server.dir"), backUpDir);
    String homeDirPath = System.getProperty("server.dir");
    // Install passes old, new, backup, home; revert passes the reverse.
    ExtendedDDAggregator.initialize(oldExtendedDDs,newExtendedDDs,backUpDirPath.toString(),homeDirPath);
    // The old custom attributes are loaded into metadata only when there are any.
    if(!oldExtendedDDs.isEmpty()){
      MetaDataUtil.loadCustomAttributes(oldExtendedDDs,false,false);
    }
    // When meta-dd.xml / data-dictionary.xml differ between the backup and current AdvPersistence.jar,
    // the backup version is loaded first; otherwise the current one is loaded.
     backupPersistenceFile = getOldPersistenceJarFile();
     existingPersistenceFile = getNewPersistenceJarFile();
    // The META_DD_XML_CHANGES_DONE guard keeps this from running twice in one JVM.
    // updateMetaDD(true) then migrates from the backup meta-dd to the live one.
    if(backupPersistenceFile.exists() && FileUtils.isExistsInJar(backupPersistenceFile.getCanonicalPath(), metaDDEntry) && isDataDictionaryModified(backupPersistenceFile,existingPersistenceFile,metaDDEntry) && !Boolean.getBoolean("META_DD_XML_CHANGES_DONE")){
      LOGGER.log(Level.INFO, "meta-dd.xml modified in AdvPersistence.jar. So loading it from backup jar.");
      String metaDDURLPath = "jar:file:"+backupPersistenceFile.getCanonicalPath()+"!/"+metaDDEntry; //No I18N
      URL metaDDURL = new URL(metaDDURLPath);
      MetaDataAccess.loadDataDictionary(metaDDURL, false);
      updateMetaDD(true);
    } else {
      UpdateManagerUtil.loadMetaDDXML();
    }
    if(backupPersistenceFile.exists() && FileUtils.isExistsInJar(backupPersistenceFile.getCanonicalPath(), persDDEntry) && isDataDictionaryModified(backupPersistenceFile,existingPersistenceFile,persDDEntry) && !Boolean.getBoolean("PERS_DD_XML_CHANGES_DONE")){
      // Makes updateDDs migrate the persistence DD from the backup jar's version to the live one
      // before the module DDs.
      isPersistenceDDModified = true;
      LOGGER.log(Level.INFO, "data-dictionary.xml modified in AdvPersistence.jar. So loading it from backup jar.");
      String persistenceDDURLPath = "jar:file:"+backupPersistenceFile.getCanonicalPath()+"!/"+persDDEntry;  //NO I18N
      URL persistenceDDURL = new URL(persistenceDDURLPath);
      MetaDataAccess.loadDataDictionary(persistenceDDURL, false);
    } else {
      UpdateManagerUtil.loadPersistenceDDXML();
    }
    UpdateManagerUtil.loadNonPersistenceModule();
    LOGGER.info(" Mickey initialization finished");
    return true;
  }

  public void installPatch(Properties properties) throws Exception {
    // Fixed order: handlers, then clearing DominantTableConfig, then DataTypeHandler, then DDs,
    // then extended DDs. New-module handlers and personalities follow, then DO-XML in one
    // transaction, then the backup entry. Any exception sets isInstallPatchFailed and is rethrown.
    try {
      LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: installPatch");
      ppmProperties.putAll(properties);
      // Both flags start false and become true only after their step finishes. revertPatch reads
      // them to undo only what was done.
      System.setProperty("DD_XML_CHANGES_DONE","false");
      System.setProperty("DO_XML_CHANGES_DONE","false");
      LOGGER.info("Going to load dynamic-value-handlers.");
      loadDynamicValueHandlers();
      LOGGER.log(Level.INFO,"loadDynamicValueHandlers finished");
      LOGGER.log(Level.INFO,"Clearing up Personalities details started...");
      // Every DominantTableConfig row is deleted (null criteria) before any schema change.
      DataAccess.delete("DominantTableConfig", (Criteria)null); // No I18N
      LOGGER.log(Level.INFO,"Clearing up Personalities details completed...");
      LOGGER.log(Level.INFO,"Going to change CHAR columns as CITEXT in DB.");
      DataTypeHandler.start();
      LOGGER.log(Level.INFO,"Changing CHAR columns as CITEXT in DB finished.");
      updateDDs();

      LOGGER.log(Level.INFO,"updateDDs finished");
      if(ExtendedDDAggregator.isExtendedDDModified()) {
        LOGGER.log(Level.INFO,"applying extendedDD changes");
        applyExtendedDDChanges(true);
        LOGGER.log(Level.INFO,"extendedDD changes applied");
      }
      System.setProperty("DD_XML_CHANGES_DONE","true");
      UpdateManagerUtil.showProgressMessage("Applying DB Level Changes", "Post invocation in progress", UpdateManagerUtil.getCurrentCompletedPercentage() + 3, properties);

      LOGGER.info("Loading new module dynamic-value-handlers");
      loadNewModuleDynamicValueHandlers();
      LOGGER.info("Loading new module dynamic-value-handlers finished");

      LOGGER.log(Level.INFO,"LoadPersonalities started.");
      loadPersonalities();
      LOGGER.log(Level.INFO,"LoadPersonalities completed.");

      // DO-XML changes run in one transaction with the timeout from getTransactionTimeoutInSeconds
      // (300 seconds unless overridden). On failure they are rolled back and the InstallFailure
      // property is set.
      try {
        int transactionTimeOut = getTransactionTimeoutInSeconds();
        LOGGER.info("Setting do-xml transactionTimeOut in seconds :: "+transactionTimeOut);
        DataAccess.getTransactionManager().setTransactionTimeout(transactionTimeOut);
        DataAccess.getTransactionManager().begin();
        updateDOXmls();
        LOGGER.log(Level.INFO,"updateDOXmls finished");
        DataAccess.getTransactionManager().commit();
        System.setProperty("DO_XML_CHANGES_DONE","true");
      } catch(Exception e) {
        e.printStackTrace();
        System.setProperty(DO_XML_INSTALL_FAILURE,"true");
        DataAccess.getTransactionManager().rollback();
        throw e;
      }

      UpdateManagerUtil.addPPMBackupEntry();
      LOGGER.log(Level.FINE, "Added PPM Backup Entry");
      LOGGER.info("Going to take backup of jreCorrector script files.");
      copyJRECorrectorScript();
      LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: installPatch");
    } catch (Exception e) {
      isInstallPatchFailed = true;
      e.printStackTrace();
      throw e;
    }
  }

  public void revertPatch(Properties properties) throws Exception {
    // If updateDDs already undid its own failed install, nothing more is done here.
    if(!System.getProperty(DD_XML_INSTALL_FAILURE,"false").equalsIgnoreCase("false")) {
      LOGGER.info("DD INSTALL_FAILURE already handled in updateDDs method... Hence revertPatch method handlings were ignored.");
      return ;
    }
    try {
      LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: revertPatch");
      ppmProperties.putAll(properties);
      // PERS_DD_XML_CHANGES_DONE defaults to "true" when unset, so a revert in a fresh JVM
      // recomputes isPersistenceDDModified from the two jars. Only an install that stopped before
      // the persistence DD step leaves it unset here.
      if(backupPersistenceFile.exists() && FileUtils.isExistsInJar(backupPersistenceFile.getCanonicalPath(), persDDEntry) && System.getProperty("PERS_DD_XML_CHANGES_DONE","true").equals("true")){
        isPersistenceDDModified = isDataDictionaryModified(existingPersistenceFile,backupPersistenceFile,persDDEntry);
      }
      
      // InstallFailure means the DO-XML transaction was rolled back. Only extended-DD and DD
      // changes are undone, and the DO-XML revert is skipped.
      if(System.getProperty("InstallFailure", "false").equals("true")) {
        loadDynamicValueHandlers();
        LOGGER.log(Level.INFO,"loadDynamicValueHandlers finished");
        if(ExtendedDDAggregator.isExtendedDDModified()) {
          LOGGER.log(Level.INFO,"reverting extendedDD changes");
          applyExtendedDDChanges(false);
          LOGGER.log(Level.INFO,"extendedDD changes applied");
        }
        updateDDs();
        LOGGER.log(Level.INFO,"updateDDs finished");
        UpdateManagerUtil.showProgressMessage("Reverting DB Level Changes", "Uninstalling post invocation classes", UpdateManagerUtil.getCurrentCompletedPercentage() + 3, properties);
        LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch");
        return;
      }
      // Each flag defaults to "true" for a revert in a separate JVM. Extended DDs are reverted
      // before updateDDs, the reverse of installPatch's order.
      if(System.getProperty("DO_XML_CHANGES_DONE","true").equals("true")) {
        loadDynamicValueHandlers();
        LOGGER.log(Level.INFO,"loadDynamicValueHandlers finished");
        LOGGER.log(Level.INFO,"LoadPersonalities started.");
        loadPersonalities();
        LOGGER.log(Level.INFO,"LoadPersonalities completed.");
        try {
          int transactionTimeOut = getTransactionTimeoutInSeconds();
          LOGGER.info("Setting do-xml transactionTimeOut in seconds :: "+transactionTimeOut);
          DataAccess.getTransactionManager().setTransactionTimeout(transactionTimeOut);
          DataAccess.getTransactionManager().begin();
          updateDOXmls();
          LOGGER.log(Level.INFO,"updateDOXmls finished");
          DataAccess.getTransactionManager().commit();
        } catch(Exception e) {
          DataAccess.getTransactionManager().rollback();
          LOGGER.log(Level.INFO,"Returning from :: DefaultPostProcessor :: revertPatch :: error occured while reverting DoXml changes.");
          throw e;
        }
        LOGGER.info("Unloading Personalities.");
        unloadPersonalities();
        LOGGER.info("Unloading Personalities completed.");
        UpdateManagerUtil.showProgressMessage("Reverting DB Level Changes", "Uninstalling post invocation classes", UpdateManagerUtil.getCurrentCompletedPercentage() + 3, properties);
      }
      if(System.getProperty("DD_XML_CHANGES_DONE","true").equals("true")) {
        if(ExtendedDDAggregator.isExtendedDDModified()) {
          LOGGER.log(Level.INFO,"reverting extendedDD changes");
          applyExtendedDDChanges(false);
          LOGGER.log(Level.INFO,"extendedDD changes applied");
        }
        updateDDs();
        LOGGER.log(Level.INFO,"updateDDs finished");
      }
      LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch");
      LOGGER.log(Level.INFO,"updateMetaDD finished");
    } catch (Exception e) {
      isRevertPatchFailed = true;
      e.printStackTrace();
      throw e;
    }
  }

  public int getTransactionTimeoutInSeconds() {
    // Public and not final, so a subclass can override it. Both the install and revert DO-XML
    // transactions use it.
    return 300; // 5 mins
  }

  private void applyExtendedDDChanges(boolean isInstall) throws Exception {

    // Reads "ignore.maxsize" from ppmProperties, which installPatch or revertPatch must have
    // filled first.
    boolean ignoreMaxSizeReduction = Boolean.parseBoolean(ppmProperties.getProperty("ignore.maxsize", "false"));

    DDChangeListener listener = null;
    listener = (DDChangeListener) Thread.currentThread().getContextClassLoader().loadClass(ddXMLDefaultListener).newInstance();
    // The migration type is set only for revert; install keeps the listener's own default.
    if(!isInstall) {
      listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
    }
    MigrationUtil.applyExtendedDDChanges(listener,ignoreMaxSizeReduction);
  }

  private void revertConfigChanges() throws Exception {
    // backUpDir is read again because this can run from revert() before anything else has set it.
    backUpDir  = UpdateManagerUtil.getBackUpDir();
    ConfigurationUpdater confUpdater = (ConfigurationUpdater) Thread.currentThread().getContextClassLoader().loadClass(defaultConfigurationUpdator).newInstance();
    confUpdater.revertPersistenceConfChanges(backUpDir);
    confUpdater.revertDBParamsChanges(backUpDir);
    // Runs after revertDBParamsChanges, so when a jTDS backup exists its database_params.conf is
    // the one left in place.
    handleRevertForJtdsToJdbcConversion();
  }

  /**
   * A database_params.conf on the jTDS driver (url jdbc:jtds:sqlserver://host:port/db;props) is moved to Microsoft's
   * JDBC driver (jdbc:sqlserver://host:port;databaseName=db;props, and drivername when the file names one); the file
   * as it was is kept in the backup folder's dbparams/jtds for the revert.
   */
  protected void handleJtdsToJdbcConversion() throws Exception {
    File dbParams = new File(PersistenceInitializer.getDBParamsFilePath());
    String jtds = "jdbc:jtds:sqlserver://";
    // Returns at once when the file is missing, has no url, or the url is not a jTDS one.
    String url = dbParams.exists() ? FileUtils.readPropertyFile(dbParams).getProperty("url") : null;
    if(url == null || !url.startsWith(jtds)) {
      return;
    }
    // The untouched file is copied to the backup first, using serverDir and backUpDir set earlier
    // in install.
    FileUtils.copyFile(dbParams, Paths.get(serverDir, backUpDir, "dbparams", "jtds", "database_params.conf").toFile());
    String[] hostAndProps = url.substring(jtds.length()).split(";", 2);
    String[] hostAndDB = hostAndProps[0].split("/", 2);
    String jdbcUrl = "jdbc:sqlserver://" + hostAndDB[0] + (hostAndDB.length > 1 ? ";databaseName=" + hostAndDB[1] : "") + (hostAndProps.length > 1 ? ";" + hostAndProps[1] : "");
    List<String> lines = new ArrayList<String>();
    for(String line : java.nio.file.Files.readAllLines(dbParams.toPath())) {
      // The key is the text before the first "=", ":" or whitespace. A line starting with
      // whitespace gets an empty key and is kept as it was.
      String key = line.split("[=:\\s]", 2)[0];
      lines.add(key.equals("url") ? "url=" + jdbcUrl : key.equals("drivername") ? "drivername=com.microsoft.sqlserver.jdbc.SQLServerDriver" : line);
    }
    java.nio.file.Files.write(dbParams.toPath(), lines);
    LOGGER.info("database_params.conf moved from the jTDS driver to the JDBC driver");
  }

  /** Puts back the database_params.conf that handleJtdsToJdbcConversion kept. */
  protected void handleRevertForJtdsToJdbcConversion() throws IOException {
    // The root is server.dir, falling back to server.home and then ".". Nothing happens when no
    // jTDS backup exists.
    File backup = Paths.get(System.getProperty("server.dir", System.getProperty("server.home", ".")), backUpDir, "dbparams", "jtds", "database_params.conf").toFile();
    if(backup.exists()) {
      FileUtils.copyFile(backup, new File(PersistenceInitializer.getDBParamsFilePath()));
    }
  }

  private void copyJRECorrectorScript() throws IOException{
    // Runs only when the jre_migrated marker exists in the backup folder. Each of the two scripts
    // is copied only if present under bin.
    String backupDir = UpdateManagerUtil.getBackUpDir();
    String serverHome = System.getProperty("server.home");

    Path jreMigrationIndicatorFilePath = Paths.get(serverHome, backupDir,"jre_migrated");
    File jreMigrationIndicatorFile = jreMigrationIndicatorFilePath.toFile();

    if(jreMigrationIndicatorFile.exists()){
      Path existingShellFilePath = Paths.get(serverHome, "bin","jreCorrector.sh");
      File existingShellFile = existingShellFilePath.toFile();

      if(existingShellFile.exists()){
        Path destinationShellFilePath = Paths.get(serverHome, backupDir, "jreCorrector.sh");
        File destinationShellFile = destinationShellFilePath.toFile();

        LOGGER.info("Going to copy \"" + existingShellFile.getCanonicalPath() + "\" to \""+destinationShellFile.getCanonicalPath()+"\".");
        FileUtils.copyFile(existingShellFile, destinationShellFile);
      }

      Path existingBatchFilePath = Paths.get(serverHome, "bin","jreCorrector.bat");
      File existingBatchFile = existingBatchFilePath.toFile();

      if(existingBatchFile.exists()){
        Path destinationBatchFilePath = Paths.get(serverHome, backupDir, "jreCorrector.bat");
        File destinationBatchFile = destinationBatchFilePath.toFile();

        LOGGER.info("Going to copy \"" + existingBatchFile.getCanonicalPath() + "\" to \""+destinationBatchFile.getCanonicalPath()+"\".");
        FileUtils.copyFile(existingBatchFile, destinationBatchFile);
      }
    }
  }

  protected void resetDataDirectoryPermissionsForWindows() throws Exception {

    // Runs only on Windows, only when the package ships bin/initPgsql.bat, and only for a postgres
    // database with StartDBServer true.
    if(!OSCheckUtil.isWindows(OSCheckUtil.getOS())) {
      return;
    }
    if(!UpdateManagerUtil.isExistInPPM("bin/initPgsql.bat")) { //No I18N
      return;
    }
    String serverHome = System.getProperty("server.home") == null ? "." : System.getProperty("server.home");
    String fileName = Paths.get(serverHome,"conf",  "Persistence", "persistence-configurations.xml").toString(); // No I18N
    ConfigurationParser configurationParser = new ConfigurationParser(fileName);
    String dbName = configurationParser.getConfigurationValue("DBName"); //No I18N
    boolean startdbserver = Boolean.parseBoolean(configurationParser.getConfigurationValue("StartDBServer")); //No I18N
    if(dbName.equals("postgres") && startdbserver) {//No I18N
      List<String> commandList = new ArrayList<String>();
      String initPgsql = Paths.get(serverHome, "bin","initPgsql.bat").toString(); // No I18N
      commandList.add(UpdateManagerUtil.encloseQuotes(initPgsql));
      UpdateManagerUtil.changePermissionOfFile(initPgsql, false, "755"); //No I18N
      // The script's output is dumped to the logger and the method waits for it to exit. A
      // non-zero exit raises an exception, which makes install return 9. The process is destroyed
      // in every case.
      Process initPgsqlProcess = UpdateManagerUtil.executeCommand(commandList, null, null, false, true);
      try {
        UpdateManagerUtil.dump(initPgsqlProcess, LOGGER);
        initPgsqlProcess.waitFor();
        if(initPgsqlProcess.exitValue() == 0) {
          return;
        } else {
          LOGGER.log(Level.SEVERE, "InitPgsqlScript exited with value :: {0}", initPgsqlProcess.exitValue());
          throw new Exception("InitPgsqlScript exited with value :: "+initPgsqlProcess.exitValue());
        }
      } finally {
        initPgsqlProcess.destroy();
      }
    } else {
      return;
    }
  }
}
