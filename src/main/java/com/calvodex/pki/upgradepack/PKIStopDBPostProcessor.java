/*
 * Makes the stop-database step of the upgrade depend on which database is configured.
 */
package com.calvodex.pki.upgradepack;

import com.adventnet.persistence.StopDBPostProcessor;
import com.calvodex.pki.util.PMPSPUtil;

import java.util.Properties;
import java.util.logging.Logger;

public class PKIStopDBPostProcessor extends StopDBPostProcessor
{
	private static Logger log = Logger.getLogger(PKIStopDBPostProcessor.class.getName());
	
	// Stopping the DB is skipped for MSSQL
	@Override
	public int install(Properties p)
	{
		log.info("Inside install method of PMPStopDBPostProcessor");
	  // For MSSQL the inherited step is skipped and 1 is returned directly; any other database
	  // goes through the parent install with the same properties.
	  boolean isMSSQL = PMPSPUtil.isMSSQL;

	  if(!isMSSQL)
	  {
	    log.info("Inside install method of PMPStopDBPostProcessor - Stopping PGSQL DB");
	    return super.install(p);
	  }
	  log.info("Inside install method of PMPStopDBPostProcessor - Skipping for MSSQL");
	  return 1;
	}
}
