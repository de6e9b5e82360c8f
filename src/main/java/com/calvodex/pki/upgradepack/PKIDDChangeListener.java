/*
 * Hooks alter-table migration. When the old build version string equals "6610", the migration type
 * is INSTALL, and the first alter operation has type 2 on PKI_ACME_SERVER for column
 * Created_BY_USERNAME, every row's Created_BY_USERNAME is first set to 'system'. In all cases it
 * then delegates to the default listener and returns that result.
 */
package com.calvodex.pki.upgradepack;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.passtrix.utils.QueryUtil;
import com.adventnet.persistence.migration.DDChangeListener;
import com.adventnet.persistence.migration.DefaultDDChangeListener;
import com.calvodex.pki.util.PMPSPUtil;

import java.util.logging.Logger;

public class PKIDDChangeListener extends DefaultDDChangeListener {

	private static Logger log = Logger.getLogger(PKIDDChangeListener.class.getName());
	
	@Override
    public boolean preInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception {
		
		 String versionNumber = PMPSPUtil.getOldBuildVersionNoKMP();
			if ("6610".equals(versionNumber) && getMigrationType() == DDChangeListener.MigrationType.INSTALL) {
				// Only the first alter operation is inspected, and get(0) requires the list to be
				// non-empty.
				AlterOperation alterOprn = (AlterOperation) alterTableQuery.getAlterOperations().get(0);
				if (alterOprn.getOperationType() == 2 && alterTableQuery.getTableName().equals("PKI_ACME_SERVER")) {
					ColumnDefinition cd = (ColumnDefinition) alterOprn.getAlterObject();
					if(cd.getColumnName().equals("Created_BY_USERNAME")) { //No I18N
						addUserNameAsSysteminPKI_ACME_SERVERDefaultACME();
					}
				}					      
			}
		
		 
	     	 
      	            return super.preInvokeForAlterTable(alterTableQuery);
                     
    }
	
	
	private void addUserNameAsSysteminPKI_ACME_SERVERDefaultACME() throws Exception{
		log.info("Entered into addUserNameAsSysteminPKI_ACME_SERVERDefaultACME-");
		QueryUtil quObj = new QueryUtil();
		try {
	 
		// Has no WHERE clause, so every row is set to 'system'. Any exception is printed and
		// rethrown, and the QueryUtil is closed in finally either way.
		String query = "Update PKI_ACME_SERVER set Created_BY_USERNAME='system'";
		 
		log.info("Query to update username as system in default acme-"+query);
		quObj.execute(query);
		
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		 finally
		{	 
			quObj.safeClose();
		}
	}
		
	
}
