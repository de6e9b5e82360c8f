/*
 * Builds the cache repository by reflection when the service is created, publishes it through
 * CacheManager, and then keeps it in step with two notification sources once started. The
 * data-model topic delivers OperationInfo payloads that invalidate cached tables, while the
 * deployment topic triggers deployment-driven invalidation or, on the server-start cause, applies
 * the stored caching status. Configuration setters save values in fields and forward them to the
 * repository once it exists. createService must run before startService and before the delegating
 * getters, since all of them dereference cacheRepository. The listen flag gates only the
 * data-model listener.
 */
package com.adventnet.persistence.cache;

import com.adventnet.db.persistence.metadata.MetaDataChangeEvent;
import com.adventnet.db.persistence.metadata.MetaDataChangeListener;
import com.adventnet.db.persistence.metadata.MetaDataPreChangeEvent;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.persistence.OperationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;

import org.jboss.system.ServiceMBeanSupport;

public class CacheControllerService extends ServiceMBeanSupport implements CacheControllerServiceMBean 
{
    private static Logger logger        =   Logger.getLogger( CacheControllerService.class.getName());
    /**
     * Opened by startService and closed by both stopService and destroyService.
     */
    private TopicConnection topicConnection;
    private TopicSession topicSession;
    /**
     * Read only by the two onMessage methods of DataModelNotificationListener; deployment messages
     * are handled regardless of it.
     */
    private boolean listen              = true;
    /**
     * Not passed in initializeCacheRepository; the repository receives it from setCacheingStatus
     * or when the cause-7 deployment message arrives.
     */
    private boolean cacheingStatus      = false;
    private boolean cloningStatus       = true;
    /**
     * Read only in initializeCacheRepository, so setMaxSize after createService never reaches the
     * repository.
     */
    private int maxSize                 = -1;
    private boolean useSoftReferenceArg = true;
    private boolean serverStated = false;
    // cacheing is disabled till the server starts. For this the notification is received in the deployment Topic.
    private String dataModelTopicName   = "topic/DataModelTopic";
    /**
     * JNDI name looked up in startService, so changing it affects only the next start;
     * dataModelTopicName is likewise read only when subscribing there.
     */
    private String deploymentManagerTopicName = "topic/DeploymentTopic";
    private CacheRepository cacheRepository;
    /**
     * Loaded through the context class loader, so it must name a CacheRepository with a public
     * no-argument constructor.
     */
    private String cacheRepositoryClassName = "com.adventnet.persistence.cache.CacheRepositoryImpl" ;

    
    public void createService() throws Exception
    {
        logger.log(Level.FINER , "createService called");
        initializeCacheRepository();
    }

    private void initializeCacheRepository() 
    { 
	  // If loading fails, createNewInstance returns null and the next line throws
	  // NullPointerException, failing createService.
	  cacheRepository = (CacheRepository) createNewInstance(cacheRepositoryClassName);
	  // initialize runs before the status setters, so the cloning and soft-reference values stored
	  // earlier are applied on top of it.
	  cacheRepository.initialize(maxSize,useSoftReferenceArg);
	  cacheRepository.setCloningStatus(cloningStatus);
	  cacheRepository.setUseSoftReference(useSoftReferenceArg);
	  // Published statically so code outside this MBean reaches the same repository instance.
	  CacheManager.setCacheRepository(cacheRepository);
    }

    public void startService() throws Exception
    {
        logger.log(Level.FINER , "startService called");
        InitialContext context              =  new InitialContext();
        TopicConnectionFactory topicFactory = (TopicConnectionFactory) context.lookup("NotificationConnectionFactory");
        topicConnection                     = topicFactory.createTopicConnection();
        topicSession                        = topicConnection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // The listener implements both the JMS and the mfw MessageListener interfaces, so
        // Messenger may deliver either a Message or a plain Object.
        Messenger.subscribe(dataModelTopicName, new DataModelNotificationListener(), true, null);
        Topic topic                         = (Topic) context.lookup(deploymentManagerTopicName);
        // The second argument is the JMS message selector; noLocal false still delivers messages
        // published on this same connection.
        TopicSubscriber topicSubscriber     = topicSession.createSubscriber(topic, "SYNC", false);
        topicSubscriber.setMessageListener(new DeploymentNotificationListener());
        // The listener is attached before start(), so no delivery reaches the subscriber without a
        // handler.
        topicConnection.start();
        // Re-enables data-model handling even if setListenForDataModelNotification(false) was
        // called before the start.
        listen                              = true;
        logger.log(Level.INFO , "Listening for Deployment and DataModel notifications");
    }
    
    public void stopService() throws Exception
    {
        logger.log(Level.FINER , "stopService called");
        // Clears the flag and closes the deployment connection, which startService opens again.
        // The DataModel subscription stays open, and its messages are dropped while the flag is false.
        listen = false;
        if(topicConnection != null)
        {
            topicConnection.close();
        }
    }
    
    public boolean isListeningForDataModelNotification()
    {
        return listen;
    }
    
    /**
     * Pauses or resumes data-model invalidation without touching any subscription.
     */
    public void setListenForDataModelNotification(boolean listenFlag)
    {
        listen = listenFlag;
    }
    
    public String getDeploymentManagerTopicName()
    {
        return deploymentManagerTopicName;
    }
    
    public void setDeploymentManagerTopicName(String deploymentManagerTopicNameArg)
    {
        deploymentManagerTopicName    =  deploymentManagerTopicNameArg; 
    }
    
    public String getDataModelTopicName()
    {
        return dataModelTopicName;
    }
    
    public void setDataModelTopicName(String dataModelTopicNameArg)
    {
        dataModelTopicName = dataModelTopicNameArg;
    }

    /**
     * These delegates need createService to have run, otherwise cacheRepository is null.
     */
    public void clearCache() throws Exception
    {
        cacheRepository.clearCachedData();
    }
    
    public String getCacheSummary(boolean includeTime, boolean includeCachedData) 
    {
        return cacheRepository.getCacheSummary(includeTime, includeCachedData);
    }
    
    public String listRemovedTableSummary() 
    {
        return cacheRepository.getRemovedTableSummary();
    }
    
    
    public class MetaDataListener implements MetaDataChangeListener
    {
        public void metaDataChanged(MetaDataChangeEvent mdcEvent)
        {
            try
            {
                cacheRepository.changeCacheForChangeInTables(mdcEvent);
            }
            catch(Exception ex)
            {
                logger.log(Level.SEVERE , "Exception occured while clearing cache" , ex);
            }
        }
        public void preMetaDataChange(MetaDataPreChangeEvent preMDCEvent)
        {
            
        }
    }
    
    public void setCacheingStatus(boolean status) 
    {
        // The field is kept even before the repository exists, so the cause-7 message can apply it
        // later.
        cacheingStatus = status;
        if(cacheRepository != null) {
            cacheRepository.setCachingStatus(status);
        }
    }

    /**
     * Reads the repository rather than the field, so before cause 7 arrives it can differ from the
     * last value set here.
     */
    public boolean getCacheingStatus() 
    {
        return cacheRepository.getCachingStatus();
    }

    public void setCloneingStatus(boolean status) 
    {
        cloningStatus = status;
        if(cacheRepository != null) {
            cacheRepository.setCloningStatus(status);
        }
    }

    public int getMaxSize()
    {
        return maxSize;
    }

    public void setMaxSize(int size)
    {
        // Only stored; it takes effect at the next createService.
        maxSize = size;
    }

    public boolean getCloneingStatus() 
    {
        return cacheRepository.getCloningStatus();
    }

    public void setUseSoftReference(boolean useSoftReferenceArg) 
    {
        this.useSoftReferenceArg = useSoftReferenceArg;
        if(cacheRepository != null) {
            cacheRepository.setUseSoftReference(useSoftReferenceArg);
        }
    }

    public boolean isUseSoftReference()
    {
        return cacheRepository.isUseSoftReference();
    }
    
    /**
     * Prints the cache summary to a file.
     * Returns the path of the file to which data is written.
     *
     * @return                         String - full path of the file.
     */
    public String printCacheSummaryToFile(boolean includeTime, boolean includeCachedData) throws Exception 
    {
        String data = cacheRepository.getCacheSummary(includeTime, includeCachedData);
        // Relative name resolved against the working directory; Date.toString has second
        // resolution, so two calls in the same second overwrite one file.
        File datFile = new File("SummaryFile"+ new Date() +".log");
        PrintWriter writer = null;
        try
        {
            writer = new PrintWriter(new FileOutputStream(datFile));
            writer.println(data);
        }
        finally
        {
            // Closing in finally flushes the summary and releases the file even if writing fails.
            if(writer != null)
            {
                writer.close();
            }
        }
        return datFile.getAbsolutePath();
    }

    public void destroyService() throws Exception
    {
        logger.log(Level.FINER , "destroyService called");
        // The session is closed before the connection that owns it.
        topicSession.close();
        topicConnection.close();
    }
    
    /**
     * Both entry points ignore payloads that are not OperationInfo; a non-ObjectMessage makes the
     * cast throw, and the exception is printed, not propagated.
     */
    public class DataModelNotificationListener implements MessageListener, com.adventnet.mfw.message.MessageListener
    {
        public void onMessage(Message msgArg)
        {
            if(! listen)
            {
                return;
            }
            try
            {
                ObjectMessage oMsg = (ObjectMessage)msgArg;
                Object object = oMsg.getObject();
                if(object instanceof OperationInfo)
                {
                    OperationInfo notifiedDO     =  (OperationInfo)object;  
                    cacheRepository.changeCacheForChangeInTables(notifiedDO);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        
        public void onMessage(Object msg)
        {
            if(! listen)
            {
                return;
            }
            try
            {
                if(msg instanceof OperationInfo)
                {
                    OperationInfo  notifiedDO     =  (OperationInfo)msg;  
                    cacheRepository.changeCacheForChangeInTables(notifiedDO);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    public class DeploymentNotificationListener implements MessageListener
    {
        public void onMessage(Message msgArg )
        {
            logger.log(Level.FINER , " inside onMessage ");
            try
            {
                // A message without an int "cause" property throws here and is only printed.
                int cause = msgArg.getIntProperty("cause");
                logger.log(Level.FINER , " Cause : {0}", new Integer(cause));
                // causes 1 and 5 signal deployment changes
                if (cause == 1 || cause == 5 )
                {
                    // With cause 1 or 5, only ObjectMessages whose context is 9, 10, 11 or 12
                    // invalidate; for example cause 5 with context 10 calls
                    // changeCacheForChangeInDeployment, while context 3 is ignored.
                    if(msgArg instanceof ObjectMessage)
                    {
                        ObjectMessage msg    =     (ObjectMessage)msgArg;
                        int context = msg.getIntProperty("context");
                        if(context == 9 || context == 11 ||context == 10 || context == 12)
                        {
                            logger.log(Level.FINER , "Context : {0}", new Integer(context));
                            cacheRepository.changeCacheForChangeInDeployment();
                        }
                    }
                }
                // Enabling the Cacheing after the server has been started.
                else if(cause == 7)
                {
                    logger.log(Level.FINER , "Server has started up. Enabling cacheing !!");
                    serverStated = true;
                    // Applies the stored field, which stays false unless setCacheingStatus was
                    // called, so caching is switched on here only when a caller asked for it.
                    cacheRepository.setCachingStatus(cacheingStatus);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public void setCacheRepository(String cacheRepositoryClassName)
    {
	// Only stored; the new class is instantiated at the next createService.
	this.cacheRepositoryClassName = cacheRepositoryClassName;
    }

   private Object createNewInstance(String className) 
   {
        Object obj = null;
	try 
	{
            	// The thread context class loader lets the class come from the deployment calling
            	// the service rather than from this class's own loader.
            	Class c = Thread.currentThread().getContextClassLoader().loadClass(className);
		obj = c.newInstance();
	}
	catch(Exception e)
        {
	    // Every failure is printed and null is returned, leaving the caller to fail on first use.
	    e.printStackTrace();
	}
	return obj;
	}

    public String getCacheRepository() {
        return cacheRepositoryClassName;
    }
}
