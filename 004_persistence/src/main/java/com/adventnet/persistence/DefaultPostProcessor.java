/*
 * Drives a patch install or revert for the persistence layer. The final install and revert methods
 * each run a pre hook, then initialisation, then installPatch or revertPatch, then a post hook,
 * and return 1 for success or 9 (or the value of UpdateManagerUtil.halt) for failure. installPatch
 * works through ConfFile URLs, data-dictionary DDL migration (updateDDs), triggers, value
 * handlers, personalities and do-xml data (updateDOXmls, in one transaction). revertPatch undoes
 * those steps in reverse order, and system properties that installPatch sets as it goes tell it
 * which steps to undo. Changed dictionaries are found by comparing module.xml, dd-files.xml and
 * data-dictionary.xml under server.dir/conf with their copies in the backup directory.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.persistence.metadata.util.TemplateMetaHandler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.migration.ConfigurationUpdater;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DDLChanges;
import com.adventnet.persistence.migration.DOXMLChangeListener;
import com.adventnet.persistence.migration.DataDictionariesInfo;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;
import com.adventnet.persistence.template.TemplateUtil;
import com.adventnet.persistence.util.OSCheckUtil;
import com.adventnet.persistence.xml.ConfUrlInfo;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultPostProcessor implements PrePostProcessInterface {
  private static final Logger LOGGER=Logger.getLogger(DefaultPostProcessor.class.getName());
  
  /**
   * This is static, so a value set during install is still seen by revertConfigChanges in a later
   * revert in the same JVM. The early return in revert reassigns it before calling
   * revertConfigChanges.
   */
  public static String backUpDir = null;
  private static final String SEPARATOR = File.separator;
  /**
   * System property keys shared by install, revert and updateDDs. CONFIG_CHANGES_FAILURE is set
   * when install's initialisation fails, and revert then only reverts config.
   * DD_XML_INSTALL_FAILURE is set by updateDDs after it has undone a failed install, and revert
   * then skips revertPatch. The do-xml key's value is "InstallFailure", which revertPatch also
   * reads as a literal.
   */
  private static final String CONFIG_CHANGES_FAILURE = "CONFIG_CHANGES_FAILURE";
  private static final String DD_XML_INSTALL_FAILURE = "DD_XML_INSTALL_FAILURE";
  private static final String DO_XML_INSTALL_FAILURE = "InstallFailure";
  
  /**
   * Both flags are set only in the catch blocks of installPatch/revertPatch; install clears
   * isInstallPatchFailed before each run, isRevertPatchFailed is never reset in this class.
   */
  private static boolean isInstallPatchFailed = false;
  private static boolean isRevertPatchFailed = false;
  /**
   * Filled from the caller's properties at the start of installPatch and revertPatch. updateDDs
   * reads "ignore.maxsize" from it, so an updateDDs call made before either of those methods sees
   * the default of false.
   */
  private Properties ppmProperties = new Properties();
  
  /**
   * Applies the meta-dd changes only when UpdateManagerUtil reports them modified, passing the new
   * persistence jar path first and the backup jar path second. It always returns true, and in this
   * class only revertPatch calls it.
   */
  public boolean updateMetaDD() throws Exception
  {
    if(UpdateManagerUtil.isMetaDDModified())
    {
      File existingJarFile = UpdateManagerUtil.getNewPersistenceJar();
      File backUpJarFile = UpdateManagerUtil.getOldPersistenceJar();
      UpdateManagerUtil.applyMetaDDChanges(existingJarFile.getCanonicalPath(), backUpJarFile.getCanonicalPath());
    }
    else
    {
      LOGGER.info("No Changes in meta-dd.xml");
    }
    return true;
  }
  
  public String getErrorMsg() {
    return "Error Occured..."; //No I18N
  }
  
  /**
   * Returning null here means this processor supplies no explicit list of files to modify.
   */
  public Object[] getFilesToModify() {
    return null;
  }
  
  public boolean isFilesToBeBackedUp() {
    return true;
  }
  
  /**
   * Looks up the ConfFile row whose URL equals the given name. Callers treat a null result as
   * "this file is not listed in that dd-files.xml".
   */
  private Row getConfFileRow(DataObject dataObject, String confFileURL) throws DataAccessException{
    Criteria cri = new Criteria(Column.getColumn("ConfFile","URL"),confFileURL,QueryConstants.EQUAL);
    return dataObject.getRow("ConfFile",cri);
  }
  
  /**
   * Returns an array containing 2 lists - {list(oldDDs), list(newDDs)}
   * Check for whether a DD has changed , by comparing the old DD in the backup folder with the new DD in Mickeylite, 
   * @return
   * @throws Exception
   */
  protected List[] getChangedDDs() throws Exception{
    // Index 0 collects the previous dictionaries and index 1 the current ones, and the two lists
    // need not match in length. A URL only in the new list is an added DD, a URL only in the old
    // list is a removed one, and URLs in both are compared later by MigrationUtil. For example,
    // take a module listed in both module.xml files, with dd-files.xml only in the current conf
    // and shipped by the PPM. Every URL in that dd-files.xml becomes new, and the backup
    // data-dictionary.xml becomes old.
    List<URL> oldDDs = new ArrayList<URL>();
    List<URL> newDDs = new ArrayList<URL>();
    
    // Every path below is rooted at the server.dir system property. If that property is unset,
    // string concatenation yields paths that begin with "null".
    String serverHome = System.getProperty("server.dir");
    
    String existingModuleXMLPath = serverHome+SEPARATOR+"conf"+File.separator+"module.xml";
    String backupModuleXMLPath = serverHome+SEPARATOR+UpdateManagerUtil.getBackUpDir()+SEPARATOR+"conf"+SEPARATOR+"module.xml";
    
    File existingModuleXMLFile = new File(existingModuleXMLPath);
    File backupModuleXMLFile = new File(backupModuleXMLPath);
    
    // This stays null when no backup module.xml exists. Every later use is guarded by
    // backupModuleXMLFile.exists(), including through short-circuit evaluation in the condition
    // below.
    DataObject backModuleXMLDO = null;
    if(backupModuleXMLFile.exists()){
      backModuleXMLDO = Xml2DoConverter.transform(backupModuleXMLFile.toURI().toURL());
    }
    
    DataObject existingModuleXMLDO = Xml2DoConverter.transform(existingModuleXMLFile.toURI().toURL());
    
    Iterator modules = existingModuleXMLDO.getRows("Module");
    while(modules.hasNext()){
      Row moduleEntry = (Row)modules.next();
      String moduleName = (String)moduleEntry.get("MODULENAME");
      
      Criteria cri = new Criteria(Column.getColumn("Module", "MODULENAME"),moduleName,QueryConstants.EQUAL);
      // A module is handled as pre-existing when there is no backup module.xml at all or the
      // backup lists it. Otherwise it is a newly added module and goes to the last else branch.
      if(!backupModuleXMLFile.exists() || backModuleXMLDO.getRow("Module",cri)!=null){
        String existingModulePath = existingModuleXMLFile.getParent()+SEPARATOR+moduleName;
        String backupModulePath = backupModuleXMLFile.getParent()+SEPARATOR+moduleName;
        
        String existingDDFilesPath = existingModulePath+SEPARATOR+"dd-files.xml";
        String backUpDDFilesPath = backupModulePath+SEPARATOR+"dd-files.xml";
        
        File existingDDFile = new File(existingDDFilesPath);
        File backUpDDFile = new File(backUpDDFilesPath);
        
        String existingDataDictionaryPath = existingModulePath+SEPARATOR+"data-dictionary.xml";
        String backUpDataDictionaryPath = backupModulePath+SEPARATOR+"data-dictionary.xml";
        
        File existingDataDictionaryFile = new File(existingDataDictionaryPath);
        File backUpDataDictionaryFile = new File(backUpDataDictionaryPath);
        
        // Covers a module that moved to dd-files.xml in this patch: there is no backup
        // dd-files.xml, the current one exists, and the PPM file list contains it.
        if(!backUpDDFile.exists() && existingDDFile.exists() && UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/dd-files.xml")){
          DataObject ddFileDO = Xml2DoConverter.transform(existingDDFile.toURI().toURL());
          Iterator ddFileEntries = ddFileDO.getRows("ConfFile");
          
          while(ddFileEntries.hasNext()){
            Row ddEntry  = (Row)ddFileEntries.next();
            String ddName = (String)ddEntry.get("URL");
            
            String ddFilePath = existingDDFile.getParent()+File.separator+ddName;
            File DDFIle = new File(ddFilePath);
            newDDs.add(DDFIle.toURI().toURL());
            
          }
          
          // The old side is the backup data-dictionary.xml when there is one. Otherwise it is the
          // current data-dictionary.xml, but only if the PPM does not contain that file, so the
          // copy on disk is not one the patch delivered.
          if(backUpDataDictionaryFile.exists()){
            oldDDs.add(backUpDataDictionaryFile.toURI().toURL());
          }
          else if(existingDataDictionaryFile.exists() && !UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/data-dictionary.xml")){
            oldDDs.add(existingDataDictionaryFile.toURI().toURL());
          }
          
        } else if (!backUpDataDictionaryFile.exists() && existingDataDictionaryFile.exists() && UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/data-dictionary.xml")){
          newDDs.add(existingDataDictionaryFile.toURI().toURL());
        }
        else {
          // In every other case the backup and current module directories are compared file by
          // file. When the backup module directory is missing, nothing is recorded for this
          // module.
          File backupModule = new File(backupModulePath);
          if(backupModule.isDirectory()){
            List[] changedFiles = getChangedDDsOfModule(backupModulePath, existingModulePath);
            oldDDs.addAll(changedFiles[0]);
            newDDs.addAll(changedFiles[1]);
          }
        }
      }
      else {
        // For a newly added module every dictionary is new. The dd-files.xml entries are used if
        // that file exists, and data-dictionary.xml only when it does not.
        String ddPath = existingModuleXMLFile.getParent()+SEPARATOR+moduleName+SEPARATOR+"dd-files.xml";
        File ddFile = new File(ddPath);
        if(ddFile.exists()){
          DataObject ddFileDO = Xml2DoConverter.transform(ddFile.toURI().toURL());
          Iterator ddFileEntries = ddFileDO.getRows("ConfFile");
          
          while(ddFileEntries.hasNext()){
            Row ddEntry  = (Row)ddFileEntries.next();
            String ddName = (String)ddEntry.get("URL");
            
            String ddFilePath = ddFile.getParent()+File.separator+ddName;
            File DDFIle = new File(ddFilePath);
            newDDs.add(DDFIle.toURI().toURL());
          }
        }
        else {
          ddPath = existingModuleXMLFile.getParent()+SEPARATOR+moduleName+SEPARATOR+"data-dictionary.xml";
          ddFile = new File(ddPath);
          if(ddFile.exists()){
            newDDs.add(ddFile.toURI().toURL());
          }
        }
        
      }
    }
    
    // Modules listed in the backup module.xml but not the current one count as removed. Their
    // dictionaries are read from the current conf directory and added only to the old list.
    if(backupModuleXMLFile.exists()){
      Iterator it = backModuleXMLDO.getRows("Module");
      while(it.hasNext()){
        Row moduleEntry = (Row)it.next();
        String moduleName = (String)moduleEntry.get("MODULENAME");
        Criteria cri = new Criteria(Column.getColumn("Module", "MODULENAME"),moduleName,QueryConstants.EQUAL);
        if(existingModuleXMLDO.getRow("Module",cri)==null){
          String ddFilesPath = existingModuleXMLFile.getParent()+SEPARATOR+moduleName+SEPARATOR+"dd-files.xml";
          File ddFilesFile = new File(ddFilesPath);
          if(ddFilesFile.exists()){
            DataObject ddFilesDO = Xml2DoConverter.transform(ddFilesFile.toURI().toURL());
            Iterator ddFilesEntries = ddFilesDO.getRows("ConfFile");
            while(ddFilesEntries.hasNext()){
              Row ddEntry  = (Row)ddFilesEntries.next();
              String ddName = (String)ddEntry.get("URL");
              String ddFilePath = ddFilesFile.getParent()+SEPARATOR+ddName;
              
              File ddFile = new File(ddFilePath);
              oldDDs.add(ddFile.toURI().toURL());
            }
          }
          else {
            String ddPath = ddFilesFile.getParent()+SEPARATOR+"data-dictionary.xml";
            File ddFile = new File(ddPath);
            if(ddFile.exists()){
              oldDDs.add(ddFile.toURI().toURL());
            }
          }
        }
      }
    }
    return new List[]{oldDDs, newDDs};
    
  }
  
  /**
   * Returns an array containing 2 lists - {list(oldDDs), list(newDDs)}
   * @param backupModuleDir - old data-dictionary.xml directory  reference
   * @param existingModuleDir - new data-dictionary.xml directory reference
   * @return
   * @throws Exception
   */
  protected List[] getChangedDDsOfModule(String backupModuleDir,String existingModuleDir)throws Exception{
    
    // Follows the same two-list contract for one module. When either side has dd-files.xml, names
    // listed on both sides with the file present in both directories are paired. Names only in the
    // backup listing are removals, and names only in the current listing are additions. Without
    // any dd-files.xml, the two data-dictionary.xml files are compared instead.
    List<URL> oldDDs = new ArrayList<URL>();
    List<URL> newDDs = new ArrayList<URL>();
    
    String existingDDFilesPath = existingModuleDir+File.separator+"dd-files.xml";
    String backupDDFilesPath = backupModuleDir+File.separator+"dd-files.xml";
    
    File existingDDFile = new File(existingDDFilesPath);
    File backupDDFile = new File(backupDDFilesPath);
    
    LOGGER.log(Level.INFO, "oldDDFilesPath :: {0}.........newDDFilesPath :: {1}", new String[]{backupDDFile.getCanonicalPath(),existingDDFile.getCanonicalPath()});
    
    if(existingDDFile.exists() || backupDDFile.exists()){
      
      if(existingDDFile.exists()){  // changed or added dd files
        
        DataObject ddFileDO = Xml2DoConverter.transform(existingDDFile.toURI().toURL());
        Iterator ddFiles = ddFileDO.getRows("ConfFile");
        
        while(ddFiles.hasNext()){
          Row ddEntry = (Row)ddFiles.next();
          String ddFileName = (String)ddEntry.get("URL");
          
          String oldDDFilePath = backupModuleDir+File.separator+ddFileName;
          String newDDFilePath = existingModuleDir+File.separator+ddFileName;
          
          File oldDDFile = new File(oldDDFilePath);
          File newDDFile = new File(newDDFilePath);
          
          // This stays true when no backup dd-files.xml exists, so pairing then depends only on
          // both files being on disk. The backup dd-files.xml is parsed again for every entry.
          boolean isExitsInBackupDDFile = true;
          if(backupDDFile.exists() && getConfFileRow(Xml2DoConverter.transform(backupDDFile.toURI().toURL()),ddFileName)==null){
            isExitsInBackupDDFile = false;
            
          }
          // A name listed only in the new dd-files.xml fails this test and is not paired. It is
          // picked up as an addition in the block below, but only when a backup dd-files.xml
          // exists.
          if(oldDDFile.exists() && newDDFile.exists() && isExitsInBackupDDFile){
            
            LOGGER.log(Level.INFO, "Going to check whether modified :: :: {0}, {1}", new String[]{oldDDFile.getCanonicalPath(),newDDFile.getCanonicalPath()});
            oldDDs.add(oldDDFile.toURI().toURL());
            newDDs.add(newDDFile.toURI().toURL());
          }
        }
      }
      
      // Example: the backup lists a.xml and b.xml, and the current file lists b.xml and c.xml. The
      // loop above pairs b.xml if both copies exist. This block adds a.xml to the old list and
      // c.xml to the new list.
      if(backupDDFile.exists()){ // deleted ddfile
        DataObject oldDDFileDO = Xml2DoConverter.transform(backupDDFile.toURI().toURL());
        DataObject newDDFileDO = existingDDFile.exists() ? Xml2DoConverter.transform(existingDDFile.toURI().toURL()) : null;
        
        Iterator ddFiles = oldDDFileDO.getRows("ConfFile");
        while(ddFiles.hasNext()){
          Row ddEntry = (Row)ddFiles.next();
          String ddFileName = (String)ddEntry.get("URL");
          
          if(newDDFileDO == null || getConfFileRow(newDDFileDO,ddFileName)==null){
            // A removed DD is taken from the backup directory first. If no copy is there, the
            // current directory's copy is used, and that URL is added even if that file does not
            // exist either.
            File oldDD = new File(backupModuleDir+File.separator+ddFileName);
            if(!oldDD.exists()){
              oldDD = new File(existingModuleDir+File.separator+ddFileName);
            }
            LOGGER.log(Level.INFO, "Going to removed xml :: :: {0}", new String[]{oldDD.getCanonicalPath()});
            oldDDs.add(oldDD.toURI().toURL());
          }
        }
        // An empty iterator is used when the current dd-files.xml is missing, so no additions are
        // recorded in that case.
        ddFiles = newDDFileDO != null ? newDDFileDO.getRows("ConfFile") : new ArrayList<Row>().iterator(); //addedDDFiles
        while(ddFiles.hasNext()){
          Row ddEntry = (Row)ddFiles.next();
          String ddFileName = (String)ddEntry.get("URL");
          if(getConfFileRow(oldDDFileDO,ddFileName)==null){
            File newDD = new File(existingModuleDir+File.separator+ddFileName);
            LOGGER.log(Level.INFO, "Going to add xml :: :: {0}", new String[]{newDD.getCanonicalPath()});
            newDDs.add(newDD.toURI().toURL());
          }
        }
      }
      
    }
    else { // no dd-files.xml, compare the data-dictionary.xml files
      // The dd-files.xml paths and File variables are reused for the data-dictionary.xml files of
      // both sides.
      existingDDFilesPath = existingModuleDir+File.separator+"data-dictionary.xml";
      existingDDFile = new File(existingDDFilesPath);
      backupDDFilesPath = backupModuleDir+File.separator+"data-dictionary.xml";
      backupDDFile = new File(backupDDFilesPath);
      
      if(existingDDFile.exists() && backupDDFile.exists()){
        LOGGER.log(Level.INFO, "Going to check whether modified :: :: {0}, {1}", new String[]{backupDDFile.getCanonicalPath(),existingDDFile.getCanonicalPath()});
        oldDDs.add(backupDDFile.toURI().toURL());
        newDDs.add(existingDDFile.toURI().toURL());
      }
      else if(backupDDFile.exists()){
        LOGGER.log(Level.INFO, "Going to removed xml :: :: {0}", new String[]{backupDDFile.getCanonicalPath()});
        oldDDs.add(backupDDFile.toURI().toURL());
      }
    }
    
    return new List[]{oldDDs,newDDs};
    
  }
  
  
  /**
   * Brings the Module and SB_Applications tables in line with the module.xml at modulePath. A
   * module missing from the DB gets a Module row, an SB_Applications row and a registered
   * DataDictionary. An existing module gets its MODULEORDER corrected, plus an SB_Applications row
   * if it has none. DB modules absent from the XML are left alone here; clearRemovedModules
   * deletes them.
   */
  protected void updateModuleDO(String modulePath)throws Exception{
    DataObject moduleDO = DataAccess.get("Module", (Criteria) null);  // No I18N
    DataObject sbApplicationDO =  DataAccess.get("SB_Applications",(Criteria) null);
    
    LOGGER.log(Level.INFO, "moduleDO :: "+moduleDO);
    LOGGER.log(Level.INFO, "SB_Applications DO :: "+sbApplicationDO);
    
    DataObject moduleXMLDO = Xml2DoConverter.transform(modulePath);
    
    LOGGER.log(Level.INFO, "moduleXMLDO :: "+moduleXMLDO);
    
    // Rows of every table the XML produced are iterated, and each row is read as a Module row by
    // its MODULENAME and MODULEORDER.
    Iterator moduleIterator = moduleXMLDO.getRows((String)null);
    while(moduleIterator.hasNext()){
      Row moduleXMLRow = (Row)moduleIterator.next();
      Row moduleRow = moduleDO.getRow("Module", new Criteria(new Column("Module", "MODULENAME"), moduleXMLRow.get("MODULENAME"), QueryConstants.EQUAL));
      if(moduleRow == null){ //new entry
        moduleDO.addRow(moduleXMLRow); // No I18N
        Row ddRow = new Row("SB_Applications"); //No I18N
        ddRow.set("APPL_NAME",moduleXMLRow.get("MODULENAME"));
        sbApplicationDO.addRow(ddRow);
        DataDictionary dd = new DataDictionary((String)moduleXMLRow.get("MODULENAME"));
        MetaDataUtil.addDataDictionaryConfiguration(dd); 
        
      }
      else {
        // Both orders are parsed from their string forms, so differing numeric types still compare
        // by value. For example, XML "5" and a DB value of 5 give no update, while XML "6" against
        // a DB value of 5 updates the row to 6.
        int moduleOrderInXml = new Integer(moduleXMLRow.get("MODULEORDER").toString());
        int moduleOrder = new Integer(moduleRow.get("MODULEORDER").toString());
        if(moduleOrderInXml != moduleOrder){
          moduleRow.set("MODULEORDER",new Integer(moduleOrderInXml));
          moduleDO.updateRow(moduleRow);
        }
        Row sbRow = sbApplicationDO.getRow("SB_Applications", new Criteria(Column.getColumn("SB_Applications", "APPL_NAME"), moduleRow.get("MODULENAME"), QueryConstants.EQUAL));
        // A pre-existing module can lack an SB_Applications row, for example after updateSBDO
        // deleted one that had no TableDetails. The row is recreated here, and its dictionary is
        // registered again.
        if(sbRow == null) {
          sbRow = new Row("SB_Applications"); //No I18N
          sbRow.set("APPL_NAME",moduleRow.get("MODULENAME"));
          sbApplicationDO.addRow(sbRow);
          DataDictionary dd = new DataDictionary((String)moduleXMLRow.get("MODULENAME"));
          MetaDataUtil.addDataDictionaryConfiguration(dd); 
        }
      }
    }
    // Generated values are filled in before each write. Module is written before SB_Applications,
    // and both are written only after every XML row has been processed.
    DataAccess.fillGeneratedValues(moduleDO);
    LOGGER.log(Level.INFO, "Updating the modified moduleDO :: "+moduleDO);
    DataAccess.update(moduleDO);
    
    DataAccess.fillGeneratedValues(sbApplicationDO);
    LOGGER.log(Level.INFO, "Updating the modified sb_DO :: "+sbApplicationDO);
    DataAccess.update(sbApplicationDO);
    
  }
  
  /**
   * Deletes each SB_Applications row that has no TableDetails row joined on APPL_ID, then removes
   * Module rows for modules absent from the module.xml at the given path. Callers run it after a
   * DDL step, so an application whose tables are all gone loses its row.
   */
  protected void updateSBDO(String moduleXMLPath) throws Exception{
    
    SelectQuery sq = new SelectQueryImpl(new Table("SB_Applications"));
    sq.addSelectColumn(new Column(null,"*"));
    
    sq.addJoin(new Join("SB_Applications","TableDetails", new String[]{"APPL_ID"}, new String[]{"APPL_ID"}, Join.LEFT_JOIN));
    DataObject sbDO = DataAccess.get(sq);
    Iterator iter = sbDO.getRows("SB_Applications");
    while(iter.hasNext()){
      Row sbRow = (Row) iter.next();
      // Because the join is a left join, the TableDetails row for this application is null when it
      // has no tables.
      Row tabDetRow  = sbDO.getRow("TableDetails",sbRow);
      if(tabDetRow==null){
        LOGGER.log(Level.INFO, "Deleting SB_Applications dependent row "+sbRow);
        DataAccess.delete(sbRow);
      }
    }
    clearRemovedModules(moduleXMLPath);
  }
  
  
  /**
   *Used to clear the Module entries of removed module
   *@param moduleXMLPath - Path of module.xml
   *@throws Exception
   */
  protected void clearRemovedModules(String moduleXMLPath) throws Exception{
    
    // If the given module.xml does not exist, no Module rows are deleted.
    File moduleXMLFile = new File(moduleXMLPath);
    if(moduleXMLFile.exists()){
      DataObject dbModuleDO = DataAccess.get("Module",(Criteria)null);
      DataObject XMLModuleDO = Xml2DoConverter.transform(moduleXMLFile.toURI().toURL());
      
      Iterator it = dbModuleDO.getRows((String)null);
      while(it.hasNext()){
        Row dbModuleEntryRow = (Row)it.next();
        String moduleName = (String)dbModuleEntryRow.get("MODULENAME");

        Row xmlModuleEntryRow = XMLModuleDO.getRow("Module",new Criteria(new Column("Module","MODULENAME"),moduleName,QueryConstants.EQUAL));
        // The deletion uses a criteria on MODULENAME, so every Module row with that name is
        // removed.
        if(xmlModuleEntryRow == null){
          LOGGER.log(Level.INFO, "Deleting Module \""+moduleName+"\" from Module table.");
          DataAccess.delete(new Criteria(new Column("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
        }
      }
    }
  }
  
  /**
   * Builds jar: URLs to the persistence data-dictionary.xml inside the new jar and the backup jar.
   * For example, a jar at /opt/app/lib/p.jar yields
   * "jar:file:/opt/app/lib/p.jar!/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml".
   * An install migrates from old to new with type INSTALL, and a revert swaps the sides with type
   * REVERT.
   */
  protected void updatePersistenceDD(boolean isInstall, DDChangeListener listener) throws Exception {
    
    File existingJarFile = UpdateManagerUtil.getNewPersistenceJar();
    File backUpJarFile = UpdateManagerUtil.getOldPersistenceJar();
    String persDDEntry = "com/adventnet/db/persistence/metadata/conf/data-dictionary.xml"; // NO I18N
    String newJarUrlString = "jar:file:" + existingJarFile.getCanonicalPath() + "!/" + persDDEntry;
    String oldJarUrlString = "jar:file:" + backUpJarFile.getCanonicalPath() + "!/" + persDDEntry;
    URL oldPersistenceDD = new URL(oldJarUrlString);
    URL newPersistenceDD = new URL(newJarUrlString);
    
    if (isInstall) {
      DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(new URL[]{oldPersistenceDD}, new URL[]{newPersistenceDD});
      dataDictionariesInfo.setDDLOperationType(DDLChanges.DDLOperationType.INSTALL);
      MigrationUtil.applyDDLChanges(dataDictionariesInfo, listener);
    } else {
      DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(new URL[]{newPersistenceDD}, new URL[]{oldPersistenceDD});
      dataDictionariesInfo.setDDLOperationType(DDLChanges.DDLOperationType.REVERT);
      MigrationUtil.applyDDLChanges(dataDictionariesInfo, listener);
    }
    // PERS_DD_XML_CHANGES_DONE is set in both directions, and only after applyDDLChanges returns
    // without throwing.
    System.setProperty("PERS_DD_XML_CHANGES_DONE", "true");
  }
  
  
  /**
   * Initialize ModuleDO and SB_Application DO with Module and corresponding DataDictionaryName details
   * Update the existing dos with the additional DDs
   */
  public void updateDDs() throws Exception{
    
    // Install order: sync modules from the new module.xml, migrate the persistence DD, then
    // migrate module DDs. If the module DD step fails, the persistence DD and module rows are
    // rolled back before rethrowing. Revert runs the reverse order: sync modules from the backup
    // module.xml, revert module DDs, then the persistence DD. If the persistence step fails, the
    // module DDs are re-applied forward before rethrowing.
    LOGGER.log(Level.INFO,"UpdateDDs called:::::: ");
    DDChangeListener listener = null;
    String listenerClass = UpdateManagerUtil.getDefaultDDListener();
    // The listener class name comes from UpdateManagerUtil and is loaded through the context class
    // loader with a no-arg constructor. A failure here throws before any DB change.
    listener = (DDChangeListener)Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();
    
    String serverHome = System.getProperty("server.dir");
    
    String existingModuleXMLPath = serverHome+SEPARATOR+"conf"+File.separator+"module.xml";
    String backupModuleXMLPath = serverHome+SEPARATOR+UpdateManagerUtil.getBackUpDir()+SEPARATOR+"conf"+SEPARATOR+"module.xml";
    
    File backupModuleXMLFile = new File(backupModuleXMLPath);
    //get changed data dictionaries.
    List[] changedDDs = getChangedDDs();
    
    List<URL> oldDDs = changedDDs[0];
    List<URL> newDDs = changedDDs[1];
    
    // The arrays keep list order, and their lengths can differ. For example, one removed DD and
    // nothing else gives an old array of length 1 and a new array of length 0.
    URL[] oldDDsArray = new URL[oldDDs.size()];
    URL[] newDDsArray = new URL[newDDs.size()];
    for(int i = 0;i<oldDDs.size();i++){
      LOGGER.log(Level.INFO, "Old DD File {0} --> {1}", new Object[]{i, oldDDs.get(i).toString()});
      oldDDsArray[i]=oldDDs.get(i);
    }
    for(int j = 0;j<newDDs.size();j++){
      LOGGER.log(Level.INFO, "New DD File {0} --> {1}", new Object[]{j, newDDs.get(j).toString()});
      newDDsArray[j]=newDDs.get(j);
    }
    
    // The flag is read from ppmProperties, which installPatch and revertPatch fill before calling
    // this method. It is passed to DataDictionariesInfo only when it is true.
    boolean ignoreMaxSizeReduction = Boolean.parseBoolean(ppmProperties.getProperty("ignore.maxsize", "false"));
    
    LOGGER.log(Level.INFO,"Ignore Max-size reduction on Install-failure or Uninstall time : "+ignoreMaxSizeReduction);
    boolean isPersistenceDDModified = UpdateManagerUtil.isPersistenceDDModified();
    
    // UpdateManagerUtil.isInstall decides the direction. The same changed-DD lists serve both
    // branches, and only their order is swapped.
    if(UpdateManagerUtil.isInstall()){
      listener.setMigrationType(DDChangeListener.MigrationType.INSTALL);
      // Module rows are synced only when a backup module.xml exists. Without it, only the DDL
      // steps and the final cleanup run.
      if(backupModuleXMLFile.exists()){
        //update Module and SB_Applications do using module.xml
        LOGGER.log(Level.INFO, "Updating Module changes started.....");
        updateModuleDO(existingModuleXMLPath);
        LOGGER.log(Level.INFO, "Updating Module changes completed.....");
      }
      //update Persistence DD
      if (isPersistenceDDModified) {
        LOGGER.log(Level.INFO, "Updating Persistence DD changes started.....");
        
        updatePersistenceDD (true, listener);
        LOGGER.log(Level.INFO, "Updating Persistence DD changes completed.....");
      }
      
      //update data-dictionaries.xml entries
      try {
        if(!oldDDs.isEmpty() || !newDDs.isEmpty()){
          LOGGER.log(Level.INFO, "Updating DD changes started.....");
          DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(oldDDsArray, newDDsArray);
          if(ignoreMaxSizeReduction){
            dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
          }
          MigrationUtil.applyDDLChanges(dataDictionariesInfo, listener);
          LOGGER.log(Level.INFO, "Updating DD changes completed.....");
        }
      } catch (Exception e) {
        // The listener is switched to UNINSTALL before the undo calls. The failure property makes
        // revert skip revertPatch, since the undo already happens here.
        listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
        System.setProperty(DefaultPostProcessor.DD_XML_INSTALL_FAILURE, "true");
        
        if(isPersistenceDDModified){
          LOGGER.log(Level.INFO, "Exception occured while updating DD changes, reverting Persistence DD changes started .......");
          
          updatePersistenceDD(false, listener);
          LOGGER.log(Level.INFO, "Reverting Persistence DD changes completed.....");
        }
        
        LOGGER.log(Level.INFO, "Reverting Module changes started.....");
        // Cleanup is run against the backup module.xml, which deletes Module rows for modules that
        // updateModuleDO added above from the new module.xml.
        updateSBDO(backupModuleXMLPath);
        LOGGER.log(Level.INFO, "Reverting Module changes completed.....");
        
        throw e;
      }
      
      LOGGER.log(Level.INFO,"Going to delete Removed Module Entries");
      // On success, Module rows for modules no longer in the new module.xml are deleted, along
      // with SB_Applications rows left without tables.
      updateSBDO(existingModuleXMLPath);
      LOGGER.log(Level.INFO,"Deleted Removed Module Entries");
    }
    else // revert
    {
      // Revert branch: the module DO is synced from the backup module.xml, and the DDL steps run
      // in the reverse order of install.
      listener.setMigrationType(DDChangeListener.MigrationType.UNINSTALL);
      if(backupModuleXMLFile.exists()){
        LOGGER.log(Level.INFO, "Updating Module changes started.....");
        updateModuleDO(backupModuleXMLPath);
        LOGGER.log(Level.INFO, "Updating Module changes completed.....");
      }
      
      try {
        if(!oldDDs.isEmpty() || !newDDs.isEmpty()){
          LOGGER.log(Level.INFO, "Updating DD changes started.....");
          // For revert, the new DDs are passed as the previous ones and the old DDs as the new ones.
          DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(newDDsArray, oldDDsArray);
          if(ignoreMaxSizeReduction){
            dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
            dataDictionariesInfo.setDDLOperationType(DDLChanges.DDLOperationType.REVERT);
          }
          MigrationUtil.applyDDLChanges(dataDictionariesInfo, listener);
          LOGGER.log(Level.INFO, "Updating DD changes completed.....");
        }
      } catch (Exception e) {
        LOGGER.log(Level.INFO, "Exception occured while updating DD changes, reverting module changes started.......");
        // Cleanup against the current module.xml deletes Module rows for modules that the
        // backup-based sync above re-added but that the current module.xml lacks.
        updateSBDO(existingModuleXMLPath);
        
        LOGGER.log(Level.INFO, "Reverting Module changes completed.....");
        
        throw e;
      }
      
      if (isPersistenceDDModified) {
        try {
          LOGGER.log(Level.INFO, "Updating Persistence DD changes started.....");
          updatePersistenceDD (false, listener);
          
          LOGGER.log(Level.INFO, "Updating Persistence DD changes completed.....");
        } catch (Exception e) {
          // When reverting the persistence DD fails, the listener goes back to INSTALL and the
          // module DDs are migrated forward again with the original old/new order. If there were
          // no module DD changes, the exception is only rethrown and no module cleanup runs.
          listener.setMigrationType(DDChangeListener.MigrationType.INSTALL);
          if(!oldDDs.isEmpty() || !newDDs.isEmpty()){
            LOGGER.log(Level.INFO, "Exception occured while updating Persistence DD changes, reverting DD changes and module changes started.......");
            
            DataDictionariesInfo dataDictionariesInfo = new DataDictionariesInfo(oldDDsArray, newDDsArray);
            if(ignoreMaxSizeReduction){
              dataDictionariesInfo.ignoreMaxSizeReductionOnRevert();
            }
            MigrationUtil.applyDDLChanges(dataDictionariesInfo, listener);
            LOGGER.log(Level.INFO, "Reverting DD changes completed.....");
            
            updateSBDO(existingModuleXMLPath);
            LOGGER.log(Level.INFO, "Reverting Module changes completed.....");
          }
          throw e;
        }
      }
      
      LOGGER.log(Level.INFO,"Going to remove Removed Module Entries");
      // After a successful revert, Module rows for modules not in the backup module.xml are
      // deleted.
      updateSBDO(backupModuleXMLPath);
      LOGGER.log(Level.INFO,"Going to remove Removed Module Entries");
    }
  }
  
  /**
   * Loading the Persistence Dynamic Value Handlers
   * @throws Exception
   */
  protected void loadDynamicValueHandlers()throws Exception{
    UpdateManagerUtil.loadAllDVH();
  }
  
  /**
   * Loading the Persistence Personalities
   * @throws Exception
   */
  protected void loadPersonalities()throws Exception{
    UpdateManagerUtil.loadPersonalities();
  }
  
  protected void unloadPersonalities() {
    PersonalityConfigurationUtil.unloadAllPersonalities();
  }
  
  /**
   * Applies (on install) or reverts (on uninstall) the do-xml changes of every module listed in the backup and the new module.xml
   * @throws Exception
   */
  public void updateDOXmls() throws Exception {
    // On install, each module in the current module.xml falls into one of three cases. A module
    // missing from the backup module.xml gets all do-xml data populated from its conf-files.xml. A
    // module whose conf-files.xml the PPM added is populated the same way. Any other module gets
    // applyDOChanges between the backup and current directories. Modules only in the backup
    // module.xml have their do-xml data removed. Uninstall walks modules in reverse and removes
    // data that the install added.
    String serverHome = System.getProperty("server.dir");
    String listenerClass = UpdateManagerUtil.getDefaultDoListener();
    DOXMLChangeListener doXmlChangeListener = (DOXMLChangeListener)Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();
    
    // The listener is created once and shared by every MigrationUtil call in this method. The
    // caller is expected to wrap this method in a transaction, as installPatch and revertPatch do.
    if(UpdateManagerUtil.isInstall()){
      
      String backUpModuleXMLPath = serverHome+SEPARATOR+UpdateManagerUtil.getBackUpDir()+SEPARATOR+"conf"+SEPARATOR+"module.xml";
      File backUpModuleXMLFile = new File(backUpModuleXMLPath);
      DataObject backUPModuleDO = null;
      if(backUpModuleXMLFile.exists()){
        backUPModuleDO = Xml2DoConverter.transform(backUpModuleXMLFile.toURI().toURL());
      }
      
      String existingModuleXMLPath = serverHome+SEPARATOR+"conf"+SEPARATOR+"module.xml";
      DataObject existingXMLModuleDO = Xml2DoConverter.transform(existingModuleXMLPath);
      
      Iterator it = existingXMLModuleDO.getRows("Module");
      while(it.hasNext()){
        Row xmlModuleRow = (Row)it.next();
        String moduleName = (String)xmlModuleRow.get("MODULENAME");
        // When no backup module.xml exists, no module is treated as new. Each module falls through
        // to the conf-files.xml check and then to applyDOChanges.
        if(backUpModuleXMLFile.exists()) {
          Row backUpModuleRow = backUPModuleDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
          if(backUpModuleRow == null){ //newly added module.
            LOGGER.log(Level.INFO,"Going to populate do-xml's entries of newly added \""+moduleName+"\" module in DB.");
            String confFilesXmlPath = serverHome+SEPARATOR+"conf"+SEPARATOR+moduleName+SEPARATOR+"conf-files.xml";
            MigrationUtil.populateDOXMLFiles(new File(confFilesXmlPath), moduleName, doXmlChangeListener);
            continue;
          }
        }
        String backUpConfFilesPath = serverHome+SEPARATOR+UpdateManagerUtil.getBackUpDir()+SEPARATOR+"conf"+SEPARATOR+moduleName+SEPARATOR+"conf-files.xml";
        // This check applies to a pre-existing module whose conf-files.xml appears in the PPM with
        // no backup copy. Its do-xml files are then populated whole, as for a new module.
        if(UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/conf-files.xml") && !new File(backUpConfFilesPath).exists()){
          LOGGER.log(Level.INFO,"Going to populate existing \""+moduleName+"\" module's newly added do-xmls's entries in DB.");
          String confFilesXmlPath = serverHome+SEPARATOR+"conf"+SEPARATOR+moduleName+SEPARATOR+"conf-files.xml";
          MigrationUtil.populateDOXMLFiles(new File(confFilesXmlPath), moduleName, doXmlChangeListener);
          continue;
        }
        
        String existingModuleDir = serverHome+SEPARATOR+"conf"+SEPARATOR+moduleName;
        String backupModuleDir = serverHome+SEPARATOR+UpdateManagerUtil.getBackUpDir()+"conf"+SEPARATOR+moduleName;
        
        MigrationUtil.applyDOChanges(backupModuleDir, existingModuleDir, doXmlChangeListener);
        
      }
      
      // Removal passes true here, while the uninstall branch passes false for the same call.
      if(backUpModuleXMLFile.exists()){
        Iterator iterator = backUPModuleDO.getRows("Module");
        while(iterator.hasNext()){
          Row backUpModuleRow = (Row)iterator.next();
          String moduleName = (String)backUpModuleRow.get("MODULENAME");
          Row existingModuleRow = existingXMLModuleDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
          if(existingModuleRow == null) { //deleted module.
            LOGGER.log(Level.INFO,"Going to delete removed \""+moduleName+"\" module's do-xml's entries from DB.");
            MigrationUtil.removeDOXMLFiles(moduleName, doXmlChangeListener, true);
          }
        }
      }
    }
    else { //Uninstall
      // Uninstall mirrors the install cases. Added modules and modules whose conf-files.xml the
      // PPM added have their do-xml data removed, and every other module goes through
      // revertDOChanges.
      String existingModuleXMLPath = serverHome+SEPARATOR+"conf"+SEPARATOR+"module.xml";
      DataObject existingXMLModuleDO = Xml2DoConverter.transform(existingModuleXMLPath);
      
      String backUpModuleXmlPath = serverHome+SEPARATOR+UpdateManagerUtil.getBackUpDir()+SEPARATOR+"conf"+SEPARATOR+"module.xml";
      File backUpModuleFile = new File(backUpModuleXmlPath);
      DataObject backUpModuleXMLDO = null;
      if(backUpModuleFile.exists()){
        backUpModuleXMLDO = Xml2DoConverter.transform(backUpModuleFile.toURL());
      }
      
      
      // The list iterator starts past the last row, so modules are undone last-to-first. For
      // example, modules A, B and C are reverted in the order C, B, A.
      ListIterator li = getListIterator(existingXMLModuleDO.getRows("Module"));
      while(li.hasPrevious()){
        Row existingModuleRow = (Row)li.previous();
        String moduleName = (String)existingModuleRow.get("MODULENAME");
        if(backUpModuleFile.exists()){
          Row backUpModuleRow = backUpModuleXMLDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
          if(backUpModuleRow == null){ //newly added module
            LOGGER.log(Level.INFO,"Going to delete removed \""+moduleName+"\" module's do-xml's entries from DB.");
            MigrationUtil.removeDOXMLFiles(moduleName, doXmlChangeListener, false);
            continue;
          }
        }
        String backUpConfFilesPath = serverHome+SEPARATOR+UpdateManagerUtil.getBackUpDir()+SEPARATOR+"conf"+SEPARATOR+moduleName+SEPARATOR+"conf-files.xml";
        if(UpdateManagerUtil.isExistInPPM("conf/"+moduleName+"/conf-files.xml") && !new File(backUpConfFilesPath).exists()){
          LOGGER.log(Level.INFO,"Going to delete existing \""+moduleName+"\" module's do-xmls's entries from DB. There were added during installation.");
          MigrationUtil.removeDOXMLFiles(moduleName, doXmlChangeListener, false);
          continue;
        }
        String existingModuleDir = serverHome+SEPARATOR+"conf"+SEPARATOR+moduleName;
        String backupModuleDir = serverHome+SEPARATOR+UpdateManagerUtil.getBackUpDir()+SEPARATOR+"conf"+SEPARATOR+moduleName;
        MigrationUtil.revertDOChanges(backupModuleDir, existingModuleDir, doXmlChangeListener);
      }
      
      // Modules present only in the backup module.xml are not repopulated on uninstall; a warning
      // is logged for each of them.
      if(backUpModuleFile.exists()){
        ListIterator listIterator = getListIterator(backUpModuleXMLDO.getRows("Module"));
        while(listIterator.hasPrevious()){
          Row backUpModuleRow = (Row)listIterator.previous();
          String moduleName = (String)backUpModuleRow.get("MODULENAME");
          Row existingModuleRow = existingXMLModuleDO.getRow("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, QueryConstants.EQUAL));
          if(existingModuleRow == null){ //deleted module
            LOGGER.log(Level.WARNING,"\""+moduleName+"\" module's table configurations were not populted in DB. So skipping \""+moduleName+"\" module's do-xml files population.");
          }
        }
      }
    }
  }
  /**
   * Method to get the ListIterator from normal iterator
   * @param it
   * @return
   */
  private static ListIterator getListIterator(Iterator it){
    // Drains the iterator into a list and returns a ListIterator positioned at the end, so
    // hasPrevious/previous walk the rows in reverse. An empty input gives hasPrevious false at
    // once.
    List<Row> rows = new ArrayList<Row>();
    while(it.hasNext()){
      Row r = (Row)it.next();
      rows.add(r);
    }
    return rows.listIterator(rows.size());
  }
  
  /**
   * These update hooks do nothing in this class.
   */
  public void updateNonDOXmls() throws Exception { }
  public void updateConfFiles() throws Exception{ }
  public void updatePropertyFiles() throws Exception{ }
  
  /**
   * Returns the returnValue
   * @param properties
   * @return int
   * @throws java.lang.Exception
   */
  public int preInstall(Properties properties) throws Exception {
    // Returning 1 lets install continue. install returns any other value unchanged, without
    // initialising or installing.
    return 1;
  }
  
  /**
   * take back-up of Fixes dir
   * @param properties
   * @param returnVal
   * @throws java.lang.Exception
   */
  public void postInstall(Properties properties, int returnVal) throws Exception {
    //move the fixes dir into the backup dir.
    String serverHome = UpdateManagerUtil.getServerDir();
    
    // The fixes directory is moved into the backup directory only when it exists and has at least
    // one entry. This runs whether or not installPatch succeeded.
    File srcDir = new File(serverHome+SEPARATOR+"fixes");
    File destnDir = new File(serverHome+SEPARATOR+UpdateManagerUtil.getBackUpDir()+SEPARATOR+"fixes");
    
    if(srcDir.exists() && srcDir.listFiles().length > 0) {
      UpdateManagerUtil.moveFolder(srcDir, destnDir);
    }
  }
  
  /**
   * Returns the returnValue
   * @param properties
   * @return int
   */
  public final int install(Properties properties) {
    // -1 means "not decided yet". preInstall failing gives 9, and initialisation failing gives 9
    // with CONFIG_CHANGES_FAILURE set. initializeForInstall returning false gives 1 without
    // installing. Otherwise installPatch decides between 1 and 9, and a postInstall failure turns
    // a 1 into 9.
    int returnVal = -1;
    LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: install");
    LOGGER.log(Level.INFO, "properties in DefaultPostProcessor :: install :: {0}", properties);
    try {
      LOGGER.log(Level.INFO, "Invoking preInstall() method.");
      int preReturn = preInstall(properties);
      if(preReturn != 1) {
        return preReturn;
      }
    } catch (Exception e) {
      e.printStackTrace();
      UpdateManagerUtil.revertToConsoleLog();
      return 9;
    }
    try {
      try{
        UpdateManagerUtil.init(properties);
        handle7zBinaries(properties);
        handlePgFiles();
        UpdateManagerUtil.loadPPMFileList(properties);
        
        // confDir is rooted at server.home, which defaults to ".". backupConfDir is relative; for
        // example, patchversion "2.1" and context "app" give "Patch/2.1/app/conf/".
        String confDir = System.getProperty("server.home",".")+File.separator+"conf"+File.separator;
        String backupConfDir = "Patch"+File.separator+properties.getProperty("patchversion")+File.separator+properties.getProperty("context")+File.separator+"conf"+File.separator;
        
        String listenerClass = UpdateManagerUtil.getDefaultConfigurationUpdator();
        ConfigurationUpdater confUpdater = (ConfigurationUpdater)Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();
        // The variable is reused to carry the config change listener's class name, which is passed
        // by name to the updater.
        listenerClass = UpdateManagerUtil.getDefaultConfigChangeListener();
        
        // Persistence conf changes are applied only when UpdateManagerUtil reports the extended
        // preference as enabled.
        if(UpdateManagerUtil.getExtendedPersConfFilePreference()){
          confUpdater.applyPersistenceConfChanges(confDir, backupConfDir, listenerClass);
        }
        if(!UpdateManagerUtil.initializeForInstall(properties)) {
          returnVal = 1;
        }
      } catch (Exception e) {
        System.setProperty(DefaultPostProcessor.CONFIG_CHANGES_FAILURE, "true");
        e.printStackTrace();
        returnVal = 9;
        UpdateManagerUtil.revertToConsoleLog();
      }
      // Any value other than -1 here comes from a failed or skipped initialisation, and it is
      // returned before installPatch and postInstall.
      if(returnVal != -1){
        return returnVal;
      }
      else {
        // The backup directory is captured into the static field so that a later
        // revertConfigChanges in this JVM can use it.
        backUpDir = System.getProperty("backUpDir");
        
        try {
          isInstallPatchFailed = false;
          installPatch(properties);
          if(isInstallPatchFailed){
            UpdateManagerUtil.revertToConsoleLog();
            returnVal = 9;
          } else {
            LOGGER.log(Level.INFO, "Updating Migration Status");
            UpdateManagerUtil.updateStatus(7);
            LOGGER.log(Level.INFO, "Updated Migration Status ::  MIGRATION_COMPLETED");
            returnVal = 1;
          }
        } catch(Exception e) {
          e.printStackTrace();
          UpdateManagerUtil.revertToConsoleLog();
          returnVal = 9;
        } finally {
          // The DB is stopped after installPatch whatever the outcome, and any error from stopping
          // it is ignored.
          try {
            PersistenceInitializer.stopDB();
          } catch(Exception e) {
          }
        }
        try {
          LOGGER.log(Level.INFO, "Invoking postInstall() method");
          postInstall(properties, returnVal);
        }
        catch(Exception e) {
          e.printStackTrace();
          // A postInstall failure only downgrades success. An existing 9 stays 9.
          if(returnVal == 1) {
            returnVal = 9;
          }
        }
      }
      if(returnVal == 1 ) {
        // UpdateOperation is set to "0" only after a fully successful install.
        System.setProperty("UpdateOperation", String.valueOf(0));
      }
      if(properties.getProperty("REVERT_TO_CONSOLE_LOG", "false").equalsIgnoreCase("true")) {
        UpdateManagerUtil.revertToConsoleLog();
      }
      return returnVal;
    } finally {
      LOGGER.log(Level.INFO, "Returning from DefaultPostProcessor install with the value :: " + returnVal);
    }
  }
  
  /**
   * Returns the returnValue
   * @param properties
   * @return int
   * @throws java.lang.Exception
   */
  public int preRevert(Properties properties) throws Exception {
    return 1;
  }
  
  /**
   * Invoked after revert; does nothing by default
   * @param properties
   * @param returnVal
   * @throws java.lang.Exception
   */
  public void postRevert(Properties properties, int returnVal) throws Exception {
  }
  
  /**
   * Returns the returnValue
   * @param properties
   * @return int
   */
  public final int revert(Properties properties) {
    // If install's config step failed earlier in this JVM, only config changes are reverted and 1
    // is returned. Otherwise the DB work is reverted unless updateDDs already undid it. Config
    // changes are then reverted with errors only logged, postRevert runs, and a postRevert failure
    // turns a 1 into 9.
    LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: revert");
    LOGGER.log(Level.INFO, "properties in DefaultPostProcessor :: revert :: {0}", properties);
    try {
      LOGGER.log(Level.INFO, "Invoking preRevert() method.");
      int preReturn = preRevert(properties);
      if(preReturn != 1) {
        return preReturn;
      }
    } catch (Exception e) {
      e.printStackTrace();
      UpdateManagerUtil.revertToConsoleLog();
      return UpdateManagerUtil.halt();
    }
    
    // -1 means "not decided yet". Any other value at the check below returns before revertPatch,
    // revertConfigChanges and postRevert.
    int returnVal = -1;
    
    try {
      // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
      if(Boolean.getBoolean(DefaultPostProcessor.CONFIG_CHANGES_FAILURE)) {
        UpdateManagerUtil.init(properties);
        backUpDir = System.getProperty("backUpDir");
        
        revertConfigChanges();
        
        returnVal = 1;
        return returnVal;
      }
      // Note that loadPPMFileList still runs when initializeForRevert returns false, and only then
      // does the method return 1.
      if(!UpdateManagerUtil.initializeForRevert((properties))) {
        returnVal = 1;
      }
      UpdateManagerUtil.loadPPMFileList(properties);
    } catch (Exception e) {
      e.printStackTrace();
      LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revert with FAILURE_REVERT_COMPLETE for exception while initializing MicKey in revert");
      UpdateManagerUtil.revertToConsoleLog();
      returnVal = UpdateManagerUtil.halt();
    }
    if(returnVal!=-1){
      return returnVal;
    }
    else {
      backUpDir = System.getProperty("backUpDir");
      try {
        // The property defaults to "false", so revertPatch runs unless updateDDs marked the DD
        // install failure as already handled.
        if(System.getProperty(DefaultPostProcessor.DD_XML_INSTALL_FAILURE, "false").equalsIgnoreCase("false")) {
          revertPatch(properties);
          if(properties.getProperty("REVERT_TO_CONSOLE_LOG","false").equalsIgnoreCase("true")) {
            UpdateManagerUtil.revertToConsoleLog();
          }
        } else {
          LOGGER.info("DD INSTALL_FAILURE already handled in updateDDs method... Hence revertPatch method invocation ignored");
        }
        
        // The flag is read even when revertPatch was skipped, so a failure recorded earlier in
        // this JVM still leads to the halt value.
        if(isRevertPatchFailed) {
          UpdateManagerUtil.revertToConsoleLog();
          returnVal = UpdateManagerUtil.halt();
        } else {
          returnVal = 1;
        }
      } catch(Exception e) {
        e.printStackTrace();
        LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: exception occured while reverting the Patch");
        UpdateManagerUtil.revertToConsoleLog();
        returnVal = UpdateManagerUtil.halt();
      } finally {
        try {
          PersistenceInitializer.stopDB();
        } catch(Exception e) {
          System.out.println("Error occured While StopDB :: ");
          e.printStackTrace();
        }
      }
    }
    // Config changes are reverted after the DB revert and the DB stop. An exception here is logged
    // and does not change returnVal.
    try {
      revertConfigChanges();
    } catch(Exception e){
      LOGGER.log(Level.INFO, "Exception occured while reverting config changes");
      e.printStackTrace();
    }
    try {
      LOGGER.log(Level.INFO, "Invoking postRevert() method");
      postRevert(properties, returnVal);
    }
    catch(Exception e) {
      e.printStackTrace();
      if(returnVal == 1) {
        returnVal = 9;
      }
    }
    return returnVal;
  }
  
  public void installPatch(Properties properties) throws Exception{
    
    // The two *_CHANGES_DONE properties are set to "false" up front and to "true" only after their
    // steps finish. revertPatch treats an unset property as "true", so these values tell it which
    // steps to undo. For example, a failure inside updateDOXmls leaves DD_XML_CHANGES_DONE "true"
    // and sets "InstallFailure", so revertPatch only runs updateDDs and updateMetaDD.
    try {
      LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: installPatch");
      ppmProperties.putAll(properties);
      System.setProperty("DD_XML_CHANGES_DONE", "false");
      System.setProperty("DO_XML_CHANGES_DONE", "false");
      
      LOGGER.info("Going to update Confile Table URL");
      updateConfFileURL();
      LOGGER.info("ConfFile URL updation completed.");
      
      LOGGER.log(Level.INFO, "Clearing up Personalities details started...");
      // All DominantTableConfig rows are deleted before the DDL steps, and loadPersonalities
      // rebuilds personality data after them.
      DataAccess.delete("DominantTableConfig", (Criteria)null);
      LOGGER.log(Level.INFO, "Clearing up Personalities details completed...");
      
      LOGGER.log(Level.INFO, "Going to change CHAR columns as CITEXT in DB.");
      // DataTypeHandler.start runs before updateDDs and syncCharDataTypeColumns runs after it, so
      // the DDL migration happens between the two calls.
      DataTypeHandler.start();
      LOGGER.log(Level.INFO, "Changing CHAR columns as CITEXT in DB finished.");
      
      updateDDs();
      LOGGER.log(Level.INFO, "updateDDs finished");
      
      System.setProperty("DD_XML_CHANGES_DONE", "true");  //No I18N
      
      // DD_XML_CHANGES_DONE is already "true" at this point, so a failure from here on still makes
      // revertPatch revert the DDs.
      DataTypeHandler.syncCharDataTypeColumns();
      
      LOGGER.info("Recreating instead of delete triggers");
      recreateTrigger();
      loadDynamicValueHandlers();
      LOGGER.log(Level.INFO, "loadDynamicValueHandlers finished");
      
      LOGGER.log(Level.INFO, "LoadPersonalities started.");
      loadPersonalities();
      LOGGER.log(Level.INFO, "LoadPersonalities completed.");
      
      // All do-xml changes run in one transaction. On failure it is rolled back, the
      // "InstallFailure" property is set, and the exception propagates, so DO_XML_CHANGES_DONE
      // stays "false".
      try {
        DataAccess.getTransactionManager().begin();
        updateDOXmls();
        LOGGER.log(Level.INFO, "updateDOXmls finished");
        DataAccess.getTransactionManager().commit();
        System.setProperty("DO_XML_CHANGES_DONE", "true");
      } catch(Exception e) {
        e.printStackTrace();
        System.setProperty(DefaultPostProcessor.DO_XML_INSTALL_FAILURE, "true");
        DataAccess.getTransactionManager().rollback();
        throw e;
      }
      
      // The archive script is copied only for a postgres DB with StartDBServer true.
      String dbName = PersistenceInitializer.getConfigurationValue("DBName");
      boolean startdbserver = Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"));
      if(dbName.equals("postgres")&&startdbserver) {
        copyFile();
      }
      
      // The PPM backup entry and the script backup happen only after every DB step has succeeded.
      UpdateManagerUtil.addPPMBackupEntry();
      LOGGER.log(Level.FINE, "Added PPM Backup Entry");
      LOGGER.info("Going to take backup of jreCorrector script files.");
      copyJRECorrectorScript();
      
      LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: installPatch");
    } catch(Exception e) {
      // This flag is static; install clears it before each run. Once set, install reports 9 even
      // if the exception below is handled further up.
      isInstallPatchFailed = true;
      e.printStackTrace();
      throw e;
    }
  }
  
  protected void copyFile() throws Exception {
    // pg_home comes from db.home and defaults to server.home/pgsql. A value not ending in "pgsql"
    // is replaced by that default; for example, db.home "/data/pg" becomes server.home + "/pgsql".
    String pg_home = System.getProperty( "db.home", System.getProperty("server.home") + File.separator + "pgsql");
    if(!pg_home.endsWith("pgsql")){
      pg_home = System.getProperty("server.home") + File.separator + "pgsql";
    }
    if(!new File(pg_home).exists()){
      LOGGER.info("pgsql directory not exists. So, skipping archive script copy task.");
      return;
    }
    boolean isWindows = OSCheckUtil.isWindows(OSCheckUtil.getOS());
    String archiveScriptLocation = System.getProperty("server.home")+ File.separator+"tools"+ File.separator+"postgres"+ File.separator+"bin"+ File.separator+"archive"+ (isWindows ? ".bat" : ".sh");
    // Despite the variable's name, this is the destination file path: pgsql/data/archive.sh, or
    // archive.bat on Windows.
    String dataDir = pg_home+ File.separator+"data"+ File.separator+"archive"+ (isWindows ? ".bat" : ".sh");
    
    File archiveFile = new File(archiveScriptLocation);
    File dataFolder = new File(dataDir);
    // A missing pgsql directory is skipped quietly above, but a missing archive script throws,
    // which makes installPatch fail.
    if(archiveFile.exists()) {
      FileUtils.copyFile(archiveFile, dataFolder);
    } else {
      throw new IOException("archive script is not found either in PPM or in product.");
    }
  }
  public void revertPatch(Properties properties) throws Exception {
    
    try {
      // RevertCompleted "true" makes this a no-op. "InstallFailure" "true" means the do-xml
      // transaction was rolled back, so only DDs and meta-dd are reverted. Otherwise do-xml data
      // is reverted unless DO_XML_CHANGES_DONE is "false", DDs unless DD_XML_CHANGES_DONE is
      // "false", and meta-dd always. Unset properties count as "true".
      LOGGER.log(Level.INFO, "Entering Into :: DefaultPostProcessor :: revertPatch");
      ppmProperties.putAll(properties);
      if(System.getProperty("RevertCompleted", "false").equals("true")) {
        LOGGER.log(Level.INFO, "Revert operation completed....");
        return;
      }
      
      if(System.getProperty("InstallFailure", "false").equals("true")) {
        updateDDs();
        LOGGER.log(Level.INFO, "updateDDs finished");
        
        updateMetaDD();
        LOGGER.log(Level.INFO, "updateMetaDD finished");
        LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch");
        return;
      }
      // Value handlers and personalities are loaded before updateDOXmls in the same order as in
      // installPatch. Personalities are unloaded only after the do-xml transaction commits.
      if(System.getProperty("DO_XML_CHANGES_DONE", "true").equals("true")) {
        loadDynamicValueHandlers();
        LOGGER.log(Level.INFO, "loadDynamicValueHandlers finished");
        
        LOGGER.log(Level.INFO, "LoadPersonalities started.");
        loadPersonalities();
        LOGGER.log(Level.INFO, "LoadPersonalities completed.");
        
        try {
          DataAccess.getTransactionManager().begin();
          updateDOXmls();
          LOGGER.log(Level.INFO, "updateDOXmls finished");
          DataAccess.getTransactionManager().commit();
        } catch(Exception e) {
          DataAccess.getTransactionManager().rollback();
          LOGGER.log(Level.INFO, "Returning from :: DefaultPostProcessor :: revertPatch :: error occured while reverting DoXml changes.");
          throw e;
        }
        LOGGER.info("Unloading Personalities.");
        unloadPersonalities();
        LOGGER.info("Unloading Personalities completed.");
      }
      
      // The do-xml revert runs before the DD revert, the reverse of installPatch, so data is
      // removed while its tables still exist.
      if(System.getProperty("DD_XML_CHANGES_DONE", "true").equals("true")) { //No I18N
        updateDDs();
        LOGGER.log(Level.INFO, "updateDDs finished");
      }
      
      // The meta-dd step runs last, on every path that reaches this point.
      updateMetaDD();
      LOGGER.log(Level.INFO, "updateMetaDD finished");
    }
    catch(Exception e) {
      isRevertPatchFailed = true;
      e.printStackTrace();
      throw e;
    }
  }
  
  private void revertConfigChanges() throws Exception
  {
    // The updater is loaded by name through the context class loader. The persistence conf is
    // reverted before the DB params, both from the static backUpDir, which is null if neither
    // install nor revert has set it.
    String listenerClass = UpdateManagerUtil.getDefaultConfigurationUpdator();
    ConfigurationUpdater confUpdater = (ConfigurationUpdater)Thread.currentThread().getContextClassLoader().loadClass(listenerClass).newInstance();
    confUpdater.revertPersistenceConfChanges(backUpDir);
    confUpdater.revertDBParamsChanges(backUpDir);
  }
  
  protected void handle7zBinaries(Properties props) throws IOException{
    // In tools/archiver, this acts only when there is more than one entry and the supported binary
    // exists. Every other entry is deleted, and on non-Windows a binary whose name contains "_64"
    // or "_mac" is renamed to "7za". For example, if get7zipPath resolves to
    // tools/archiver/7za_64, the other entries are deleted and 7za_64 becomes 7za.
    boolean isWindows = OSCheckUtil.isWindows(OSCheckUtil.getOS());
    File archiverDir = new File(UpdateManagerUtil.getServerDir()+File.separator+"tools"+File.separator+"archiver");
    File supported7zBinFile = new File(UpdateManagerUtil.getServerDir()+File.separator+UpdateManagerUtil.get7zipPath(props,OSCheckUtil.getOSName().toLowerCase(Locale.ENGLISH)));
    if(archiverDir.exists()){
      File[] listFiles = archiverDir.listFiles();
      // With one entry or fewer, or with the supported binary missing, nothing is deleted or
      // renamed.
      if((listFiles.length > 1) && supported7zBinFile.exists()){
        for(File file : listFiles){
          if(!file.getAbsolutePath().equals(supported7zBinFile.getAbsolutePath())){
            LOGGER.log(Level.INFO,"Deleting file ::: {0}",file.getAbsolutePath());
            file.delete();
          }
        }
        String name = supported7zBinFile.getName();
        // A failed rename throws an IOException. install then catches it, sets
        // CONFIG_CHANGES_FAILURE and returns 9.
        if(!isWindows){
          File newFile = new File(supported7zBinFile.getParent()+File.separator+"7za");
          if(name.contains("_64") || name.contains("_mac")){
            LOGGER.log(Level.INFO,"Renaming {0} To {1}",new Object[]{supported7zBinFile.getAbsolutePath(),newFile.getAbsolutePath()});
            boolean isRenamed = supported7zBinFile.renameTo(newFile);
            if(!isRenamed){
              throw new IOException(" Unable to rename "+supported7zBinFile.getName()+" binary file ");
            }
          }
        }
      }
    }
  }
  
  protected void handlePgFiles() throws Exception{
    // pg_home is resolved with the same rule as in copyFile, and the method does nothing if that
    // directory is missing.
    String pg_home = System.getProperty( "db.home", System.getProperty("server.home") +  File.separator + "pgsql");
    if(!pg_home.endsWith("pgsql")){
      pg_home = System.getProperty("server.home") + File.separator + "pgsql";
    }
    if(!new File(pg_home).exists()){
      LOGGER.info("pgsql directory not exists. So, skipping pg_isready file presence check.");
      return;
    }
    boolean isWindows = OSCheckUtil.isWindows(OSCheckUtil.getOS());
    String existingFileLocation = pg_home+File.separator+"bin"+File.separator+"pg_isready"+(isWindows ? ".exe" : "");
    File existingFile = new File(existingFileLocation);
    // A missing pg_isready is copied from backupDir/PostInstall/pgsql/<64bit or 32bit>, chosen by
    // the JVM's sun.arch.data.model, and its permissions are then updated. If there is no such
    // copy, an IOException stops install during initialisation.
    if(!existingFile.exists()){
      boolean is64Bit = System.getProperty("sun.arch.data.model").equals("64");
      String backupFileLocation = System.getProperty("server.home")+File.separator+UpdateManagerUtil.getBackUpDir()+File.separator+"PostInstall"+File.separator+"pgsql"+File.separator+(is64Bit?"64bit":"32bit")+File.separator+"pg_isready"+(isWindows ? ".exe" : "");
      File backupFile = new File(backupFileLocation);
      if(backupFile.exists()){
        LOGGER.log(Level.INFO,"Going to move {0}, to {1}",new String[]{backupFile.getCanonicalPath(),existingFile.getCanonicalPath()});
        FileUtils.copyFile(backupFile, existingFile);
        FileUtils.changePermissionForFile(existingFile.getCanonicalPath());
      }else{
      	LOGGER.log(Level.INFO,"pg_isready file not included in ppm file");
        throw new IOException("pg_isready file, which is mandatory(from milestone MICKEYLITE_2_0_M7) for DB server start/stop, does not exist. Add pg_isready binaries under pgsql/32bit or pgsql/64bit directory in the PPM.");
      }
    }else{
      LOGGER.log(Level.INFO,"pg_isready file already exists.");
    }
    
    // The archive_command runs archive.bat or archive.sh with PostgreSQL's %p (file path) and %f
    // (file name) placeholders only when the script exists; on Unix it otherwise echoes a message.
    Properties confProps = new Properties();
    String archiveCommand;
    if(OSCheckUtil.getOS() == OSCheckUtil.WINDOWS){
      archiveCommand = "'IF EXIST archive.bat (archive.bat \"%p\" \"%f\")'";
    }else{
      archiveCommand = "'if [ -f \"archive.sh\" ]; then sh archive.sh \"%p\" \"%f\"; else echo \"Archive Script Not Found\"; fi'";
    }
    confProps.setProperty("wal_level", "archive");
    confProps.setProperty("archive_command",archiveCommand);
    confProps.setProperty("archive_mode","on");
    UpdateManagerUtil.updatePostgresConfFiles(pg_home, confProps,"archive_mode","off");
    
    // A second property set is written by a separate call, with its own key and value argument
    // pair.
    Properties newConfProps = new Properties();
    newConfProps.setProperty("max_wal_senders","10");
    UpdateManagerUtil.updatePostgresConfFiles(pg_home, newConfProps,"max_wal_senders","0");
  }
  
  private void updateConfFileURL() throws DataAccessException{
    // Selects ConfFile rows whose URL matches the built string using comparator code 13. Each
    // row's URL is replaced by ConfUrlInfo.getRelativePath when that is non-null, and all changes
    // are written in one update. installPatch calls this first, before any do-xml processing.
    SelectQuery sq = new SelectQueryImpl(Table.getTable("ConfFile"));
    sq.addSelectColumn(Column.getColumn(null, "*"));
    boolean isWindows = com.zoho.framework.utils.OSCheckUtil.isWindows(com.zoho.framework.utils.OSCheckUtil.getOS());
    String serverHomeString = "server.home}"+(isWindows ? "/" : "")+"/conf";
    
    sq.setCriteria(new Criteria(Column.getColumn("ConfFile","URL"),serverHomeString,13));
    DataObject confFileDO = DataAccess.get(sq);
    if(!confFileDO.isEmpty()){
      LOGGER.log(Level.INFO,"Going to update the wrong URL in ConfFile table.");
      Iterator it = confFileDO.getRows("ConfFile");
      while(it.hasNext()){
        Row confFileRow = (Row)it.next();
        String url = (String)confFileRow.get("URL");
        String relativePath = ConfUrlInfo.getRelativePath(url);
        // A null relative path leaves that row's URL unchanged. The update still runs for the
        // whole DO whenever any rows matched.
        if(relativePath != null){
          LOGGER.log(Level.INFO,"Going to update URL from \"{0}\" to \"{1}\".",new String[]{url,relativePath});
          confFileRow.set("URL",relativePath);
          confFileDO.updateRow(confFileRow);
        }
      }
      DataAccess.update(confFileDO);
    }
  }
  
  private void recreateTrigger() throws Exception {
    Connection conn = null;
    Statement stmt = null;
    DataSet ds = null;
    try{
      // Only the MSSQL adapter takes this path; for any other DB the method does nothing.
      if (RelationalAPI.getInstance().getDBAdapter() instanceof MssqlDBAdapter){
        conn = RelationalAPI.getInstance().getConnection();
        String sql = "select text from syscomments sc inner join sysobjects so on sc.id=so.id where so.name='SB_Applications_Trigger'";
        
        ds =RelationalAPI.getInstance().executeQuery(sql,conn);
        // If the SB_Applications_Trigger text already contains the marker clause, nothing is
        // recreated; the finally block still closes the resources. If the trigger is not found at
        // all, triggers are created.
        if(ds.next()){
          String triggerText=ds.getAsString(1);
          if(triggerText.contains("where exists ( select * from ")){
            LOGGER.info("triggers already recreated");
            return;
          }
        }
        // TableDetails rows are sorted on TABLE_ORDER, and a single Statement is shared by all
        // createTriggers calls.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("TableDetails"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        SortColumn sCol = new SortColumn(Column.getColumn("TableDetails", "TABLE_ORDER"),false);
        sq.addSortColumn(sCol);
        DataObject tableDetailsDO = DataAccess.get(sq);
        
        Iterator iterator = tableDetailsDO.getRows("TableDetails");
        stmt = conn.createStatement();
        while(iterator.hasNext()){
          Row tableRow = (Row)iterator.next();
          String tableName = (String)tableRow.get("TABLE_NAME");
          TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
          // Only creatable tables with a definition get triggers. Template tables get them per
          // instance, built from a per-instance definition, and others get them from their own
          // foreign keys.
          if(td!=null && td.creatable()) {
            if(td.isTemplate()){
              String moduleName = MetaDataUtil.getModuleNameOfTable(td.getTableName());
              TemplateMetaHandler handler = MetaDataUtil.getTemplateHandler(moduleName);
              if(handler != null){
                List<String> instances = handler.getTemplateTableInstances(tableName);
                //Create the triggers for all instances of the template table
                for (String tabInstance : instances) {
                  // The instance id is what follows the table name and one separator character.
                  // For example, instance "Orders_5" of table "Orders" gives "5".
                  String instanceId = tabInstance.substring((tableName.length()+1));
                  TableDefinition new_td=TemplateUtil.createTableDefnForTemplateInstance(td, instanceId);
                  List fkList = new_td.getForeignKeyList();
                  if(fkList!=null){
                    ((MssqlDBAdapter)RelationalAPI.getInstance().getDBAdapter()).createTriggers(stmt,fkList,null );
                  }
                }
              }
            }else{
              List fkList = td.getForeignKeyList();
              if(fkList!=null){
                ((MssqlDBAdapter)RelationalAPI.getInstance().getDBAdapter()).createTriggers(stmt,fkList,null );
              }
            }
          }
        }
      }
    }finally{
      // Resources are closed in reverse order of opening. A failure while closing one of them
      // skips closing the rest.
      if(ds!=null){
        ds.close();
      }
      if(stmt!=null){
        stmt.close();
      }
      if(conn!=null){
        conn.close();
      }
    }
  }
  /**
   * If the jre_migrated indicator file is present in the backup directory, copies the jreCorrector
   * script files from the bin directory into the backup directory.
   * @throws IOException
   */
  private void copyJRECorrectorScript() throws IOException{
    // The indicator and destination paths are formed by appending file names directly to the
    // backup directory string.
    String backupDir = UpdateManagerUtil.getBackUpDir();
    String serverHome = System.getProperty("server.home");
    String jreMigrationIndicatorFileLocation = backupDir+"jre_migrated";
    File jreMigrationIndicatorFile =  new File(jreMigrationIndicatorFileLocation);
    if(jreMigrationIndicatorFile.exists()){
      String existingShellFileLocation = serverHome+File.separator+"bin"+File.separator+"jreCorrector.sh";
      File existingShellFile = new File(existingShellFileLocation);
      // Each script is copied only if it exists in server.home/bin, so a missing .sh does not stop
      // the .bat copy.
      if(existingShellFile.exists()){
        String destinationShellFileLocation = backupDir+"jreCorrector.sh";
        File destinationShellFile = new File(destinationShellFileLocation);
        LOGGER.info("Going to copy \""+existingShellFile.getCanonicalPath()+"\" to \""+destinationShellFile.getCanonicalPath()+"\".");
        FileUtils.copyFile(existingShellFile, destinationShellFile);
      }
      String existingBatchFileLocation = serverHome+File.separator+"bin"+File.separator+"jreCorrector.bat";
      File existingBatchFile = new File(existingBatchFileLocation);
      if(existingBatchFile.exists()){
        String destinationBatchFileLocation = backupDir+"jreCorrector.bat";
        File destinationBatchFile = new File(destinationBatchFileLocation);
        LOGGER.info("Going to copy \""+existingBatchFile.getCanonicalPath()+"\" to \""+destinationBatchFile.getCanonicalPath()+"\".");
        FileUtils.copyFile(existingBatchFile, destinationBatchFile);
      }
    }
  }
}
