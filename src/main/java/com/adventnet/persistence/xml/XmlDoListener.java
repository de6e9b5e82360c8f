/*
 * Reacts to JMS deployment notifications by loading a module's dynamic value handler definitions
 * and, on deploy, its configuration files into persistence. The configuration file list is read
 * into a DataObject, and each ConfFile row's URL is resolved within the module. A ConfFileToModule
 * row is then added for each file. Each row is handed to a handler class chosen from the row or
 * from the default. The handler repository is a field, so every message this listener receives
 * parses into the same repository.
 */
package com.adventnet.persistence.xml;

import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.ConfigurationPopulationHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.naming.NamingException;

import org.xml.sax.SAXException;

public class XmlDoListener implements MessageListener
{
	/**
	 * Resolved against the deploying module through info.getResource; the one-argument constructor
	 * replaces it.
	 */
	private String fileName = "conf/conf-files.xml";//default name, can be configured through the constructor
	private String dynamicGenerator = "conf/dynamic-value-handlers.xml";
	private DynamicValueHandlerRepositry dynamicRep = new DynamicValueHandlerRepositry();
	private static String CLASS_NAME = XmlDoListener.class.getName();
	private static Logger LOGGER = Logger.getLogger(CLASS_NAME);
	/**
	 * Read once when the class loads; used for any ConfFile row whose HANDLERCLASS is null or
	 * empty.
	 */
	private static String defaultHandler = System.getProperty("DEFAULT_HANDLER","com.adventnet.persistence.DataAccessPopulationHandler");
	
	public XmlDoListener() throws JMSException, NamingException
	{
	}
	public XmlDoListener(String fileName) throws JMSException, NamingException
	{
		this();
		this.fileName = fileName;
	}

	/**
	 * A context property of 9 means deploy and 10 means undeploy. Without the property, context
	 * stays -1 and nothing is populated. Non-object messages, null payloads and failure
	 * notifications are ignored, and any exception is logged and rethrown unchecked.
	 */
	public void onMessage(Message msg)
	{
		LOGGER.entering(CLASS_NAME, "onMessage");
		try
		{
			final int DEPLOY = 9, UNDEPLOY = 10;

			int context = -1;
			if(msg.propertyExists("context"))
			{
				context = msg.getIntProperty("context");
				LOGGER.log(Level.FINER,"Context:{0}",new Integer(context));
			}

			// The cause is read only to be logged.
			if(msg.propertyExists("cause"))
			{
				int cause = msg.getIntProperty("cause");
				LOGGER.log(Level.FINER,"Cause:{0}",new Integer(cause));
			}

			if( ! (msg instanceof ObjectMessage) )
			{
				return;
			}

			ObjectMessage objMsg = (ObjectMessage) msg;
			// A payload of another type throws ClassCastException, which the catch below rethrows
			// as a RuntimeException.
			DeploymentNotificationInfo info = (DeploymentNotificationInfo) objMsg.getObject();
			if(info == null)
			{
				return;
			}

			//If there is failure notification, do not deploy - confiles
			if(info.isFailureNotification())
			{
				return;
			}

			if(context == DEPLOY)
			{
				populateDynamicValueGenerators(info);
				populateConfFiles(info);
			}
			else if(context == UNDEPLOY)
			{
				// Undeploy re-parses only the dynamic value handlers; no configuration files are
				// populated.
				populateDynamicValueGenerators(info);
			}
		}
		catch(Exception exc)
		{
			LOGGER.log(Level.SEVERE,"",exc);
			throw new RuntimeException(exc);
		}

			finally{
			LOGGER.exiting(CLASS_NAME, "onMessage");
			}	
	}
	
	private void populateDynamicValueGenerators(DeploymentNotificationInfo info) 
			   throws SAXException
	{
		LOGGER.entering(CLASS_NAME, "populateDynamicValueGenerators");
			// If the module has no such file, nothing is parsed.
			URL url = info.getResource(dynamicGenerator);
		if(url == null)
		{
			return;
		}
		dynamicRep.parse(url);
		LOGGER.exiting(CLASS_NAME,  "populateDynamicValueGenerators");
	}

	/**
	* Initializes the DynamicValueHandlerRepositry from the given URL.
	*/
	public void populateDynamicValueGenerators(URL dvhURL) throws SAXException
	{
		dynamicRep.parse(dvhURL);
	}
	
	
	public void populateConfFiles(DeploymentNotificationInfo info)
			   throws ConfigurationPopulationException,DataAccessException
	{
		LOGGER.entering(CLASS_NAME, "populateConfFiles");
		
		URL url =  info.getResource(fileName);
		String moduleName = info.getModuleName();
		if(url == null)
		{
			return;
		}
		LOGGER.log(Level.FINER,"conf-files url:{0}", url);
		try
		{
			DataObject dObj = Xml2DoConverter.transform( url,false );

			//updating url with full-path, remembering the relative one
			Iterator iter = dObj.getRows("ConfFile");
			
			Map map = new HashMap();
			while(iter.hasNext())
			{
				Row recordRow = (Row) iter.next();
				String fileName = (String)recordRow.get("URL");
				if(fileName != null)
				{
					URL innerUrl = info.getResource(fileName);
					if(innerUrl == null)
					{
						throw new IllegalArgumentException("Conf file " + fileName + " not found in module " + moduleName);
					}
					String absoluteUrl =  innerUrl.toString();
					map.put(absoluteUrl,fileName);
					recordRow.set("URL",absoluteUrl);					
				}	
			}
			
			//map each conf file to this module in the ConfFileToModule table
			fillConfToModuleTable(dObj,moduleName);
			LOGGER.log(Level.FINEST,"DataObject equivalent to the above url {0} : is {1}",new Object[]{url,dObj});
			
			Iterator rows = dObj.getRows("ConfFile");
			while( rows.hasNext() )
			{
				Row row = (Row) rows.next();
				
				//restore the relative url
				Object absUrl =  row.get("URL");
				if(absUrl != null)			
				{
					Object relUrl = map.get(absUrl);
					// The relative URL is put back before the handler sees the row.
					row.set("URL",relUrl);					
				}	
				
				LOGGER.log(Level.FINE," ConfFile Row is {0} ", new Object[]{ row});
				String handlerClass = (String) row.get("HANDLERCLASS");
				if(handlerClass == null ||  handlerClass.isEmpty() )
				{
					handlerClass = defaultHandler;
				}
				Class cls = getClassByName(handlerClass);
				// The handler class needs a public no-argument constructor and must implement
				// ConfigurationPopulationHandler.
				ConfigurationPopulationHandler populationHandler = (ConfigurationPopulationHandler) cls.newInstance();
				// The handler receives a DataObject taken from dObj for all of its table names and
				// this row.
				populationHandler.populate(info,dObj.getDataObject(dObj.getTableNames(),row));
			}
		}
		catch(ConfigurationPopulationException exc)
		{
			// Rethrown unchanged so it is not wrapped a second time.
			throw exc;
		}

		catch(Exception exc)
		{
			throw new ConfigurationPopulationException(exc);
		}

		finally{
			LOGGER.exiting(CLASS_NAME, "populateConfFiles");
		}
		
		
	}
	
	/**
	 * Adds one ConfFileToModule row per ConfFile row by column position. For example, a ConfFile
	 * row whose column 1 is X, in module M, yields a ConfFileToModule row of (X, M).
	 */
	private void fillConfToModuleTable(DataObject dObj,String moduleName) throws Exception
	{
		Iterator iterator = dObj.getRows("ConfFile");
		while(iterator.hasNext()) 
		{	
			Row row = (Row) iterator.next();
			LOGGER.log(Level.FINE," ConfFile Row is {0} ", new Object[]{ row});
			Row cfr = new Row("ConfFileToModule");
			cfr.set(1,row.get(1));
			cfr.set(2,moduleName);
			dObj.addRow(cfr);
		}	
	}
private Class getClassByName(String name) throws Exception
	{
		// Uses the calling thread's context class loader rather than this class's own loader.
		return Thread.currentThread().getContextClassLoader().loadClass(name);
	}

}
