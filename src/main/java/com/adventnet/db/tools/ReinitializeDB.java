/*
 * Command-line tool that reads database connection settings and calls dropAllTables on a
 * DBAdapter. Arguments come as keyword/value pairs: DSFILE or CONFDIR supply the connection
 * properties, DBADAPTER and SQLGENERATOR name classes that must be given, and SERVERSTATUS names
 * an optional verifier. Named classes are loaded through the context class loader and created with
 * their no-argument constructors. The adapter sets up the database, receives the generator, drops
 * the tables and then shuts the database down, unless the verifier reports the server as running.
 */
package com.adventnet.db.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.ds.util.DSPropScanner;
import com.adventnet.nms.util.DBParamsParser;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ReinitializeDB {
	public static void main(String args[]) {
		String PG_PROP="DSFILE";
		String PG_COMDIR="CONFDIR";
		String PG_DBADAPTER="DBADAPTER";
		String PG_SQLGENERATOR="SQLGENERATOR"; 
		String PG_SERVERSTATUS="SERVERSTATUS";
		
		String dbAdapterClassName = null;
		String sqlGeneratorClassName = null;
		String serverStatusClassName = null;
		String usageMsg = "Usage: java com.adventnet.db.tools.ReinitializeDB "+
                      "DSFILE <ds_file> | CONFDIR <conf_dir> "+
                      "SQLGENERATOR <sql_generator_class_name> "+
		      "SERVERSTATUS <server_status_verifier_class_name> "+
		      "DBADAPTER <db_adapter_class_name>";

		int len=args.length;
		// An odd argument count prints the usage text; for example "DBADAPTER X SQLGENERATOR" has
		// three arguments and is rejected.
		if((args!=null)&&(len%2==0)) {
			try {
				Map properties = null;
				// Each recognised keyword advances i to read its value, so the loop's own
				// increment lands on the next keyword. An unrecognised token is stepped over on
				// its own.
				for(int i=0;i<len;i++) {
					if (args[i].equalsIgnoreCase(PG_DBADAPTER)) {
                            i = i+1;
                            dbAdapterClassName = args[i];
                    }
					else if (args[i].equalsIgnoreCase(PG_SQLGENERATOR)) {
					    i = i+1;
                        sqlGeneratorClassName = args[i];
					}
					else if (args[i].equalsIgnoreCase(PG_SERVERSTATUS)) {
					    i = i+1;
                        serverStatusClassName = args[i];
					}
					// DSFILE and CONFDIR each replace the whole properties map, so whichever comes
					// last on the command line wins.
					if (args[i].equalsIgnoreCase(PG_PROP)) {
	                    DSPropScanner propScanner = new DSPropScanner();
						i=i+1;
	                    String dsFile=args[i];
	                    properties = propScanner.parseDS(dsFile);
                    }
					else if (args[i].equalsIgnoreCase(PG_COMDIR)) {
						i=i+1;
						String confFileDir = args[i];
						String dbParamsFileName = confFileDir+File.separator+"database_params.conf";
                        DBParamsParser dbParamsParser = DBParamsParser.getInstance(new File(dbParamsFileName));
                        // These four keys are the names the rest of main reads back for connecting
                        // and for the verifier.
                        properties = new  HashMap();
                        String url = dbParamsParser.getURL();
                        properties.put("ConnectionURL" , url);
                        properties.put("UserName" , dbParamsParser.getUserName());
                        properties.put("Password" , dbParamsParser.getPassword());
                        properties.put("DriverClass" , dbParamsParser.getDriverName());
						
					}
				}
				// Missing connection properties or a missing required class name stops the run
				// quietly with only this message.
				if((properties==null)||(dbAdapterClassName == null)||(sqlGeneratorClassName == null)){
					System.out.println("Configure DBAdapter , SQLGenerator values in reinitializeDB.xml");
					return;
				}
				
				// Without a verifier class the drop goes ahead with no running-server check.
				if(serverStatusClassName !=null) {
				    boolean isRunning = checkServerStatus(serverStatusClassName,properties);
				    if(isRunning) {
				        System.out.println("Trying to Reinitialize DB failed , as Server is still running ");
				        return;
				    }
					 
				}
					
				DBAdapter dbAdapter =(DBAdapter)(Thread.currentThread().getContextClassLoader().loadClass(dbAdapterClassName).newInstance());
				String uname = (String)properties.get("UserName");
                String pass = (String)properties.get("Password");
            
				// A failed setUpDB is swallowed, and the tables are still dropped afterwards. The
				// one-second pause runs only after a successful setup.
				try {
                    dbAdapter.setUpDB((String)properties.get("ConnectionURL") , uname , pass);
                    Thread.sleep(1000);
				}
				catch(Exception ex) {
				    //ignore
				}
				SQLGenerator sqlGenerator = (SQLGenerator) (Thread.currentThread().getContextClassLoader().loadClass(sqlGeneratorClassName).newInstance());
				// The generator must be attached before dropAllTables, which receives the same
				// properties map.
				dbAdapter.setSQLGenerator(sqlGenerator);
				dbAdapter.dropAllTables(properties);
				dbAdapter.shutDownDB((String)properties.get("ConnectionURL") , uname , pass);
				
			}
			catch(Exception e) {
		    	// Any failure here, such as a class that cannot be loaded or cast, is only
		    	// printed, and main returns normally.
		    	e.printStackTrace();
			}
		}
		else {
			System.out.println(usageMsg);
		}
	}
	
	/**
	 * A failure to load or query the verifier is printed and reported as running, so
	 * reinitialization does not go ahead.
	 */
	private static boolean checkServerStatus(String statusClsName,Map prop) {
	    boolean status = false;
	    try {
		// The class must implement ServerStatusInterface and must have an accessible no-argument
		// constructor. It receives the same properties map.
		ServerStatusInterface sst =(ServerStatusInterface)(Thread.currentThread().getContextClassLoader().loadClass(statusClsName).newInstance());
		status = sst.isServerRunning(prop);
	    }
	    catch(Exception e) {
		e.printStackTrace();
		status = true;
	    }
	    return status;
	}
	
}
