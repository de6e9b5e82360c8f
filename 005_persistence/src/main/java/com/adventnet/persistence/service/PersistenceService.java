/*
 * Runs as a JBoss service that binds itself into JNDI, starts the database layer and then follows
 * a JMS deployment topic to set up, remove or refresh persistence for each deployed module.
 * startService reads jndiName, dsType, preprocessor and transactionManagerName, so the setters
 * must have run before it. It binds the service, initializes DatabaseFactory, may write a
 * jndi.properties file and subscribes to the topic. onMessage then routes each deployment message
 * by its integer "cause" property to DatabaseServices, the XmlDoListener made at start, or the
 * schema cache. stopService undoes the subscription and the JNDI binding, and tears down database
 * resources only when startDBServer is set.
 */
package com.adventnet.persistence.service;

import com.adventnet.db.persistence.metadata.parser.ParserUtil;
import com.adventnet.ds.DataSourceManager;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.persistence.internal.SequenceGeneratorRepository;
import com.adventnet.persistence.xml.XmlDoListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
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
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.jboss.naming.NonSerializableFactory;
import org.jboss.system.ServiceMBeanSupport;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PersistenceService extends ServiceMBeanSupport implements PersistenceServiceMBean,MessageListener {

    private HashMap contextMap = null;

    private String databaseName = null;
    private String dataSourceName = null;
    private String dbAdapterName = null;
    private String sqlGeneratorClassname = null;
    private String jndiName = null;
    private Element operationHandler = null;
    /**
     * JNDI name of the deployment topic that listenForNotifications subscribes to.
     */
    private String deploymentManagerTopicName = "topic/DeploymentTopic";
    /**
     * Passed to DatabaseFactory.initialize at start and to DatabaseServices for each new module
     * factory.
     */
    private String transactionManagerName = "java:/TransactionManager";
    private String dsType = "default";
    /**
     * Only read by stopService, where it decides whether DatabaseFactory.tearDownDBResources runs
     * for dsType.
     */
    private boolean startDBServer = false;
    private String dBStartupRetries = null;
    private static Logger out = Logger.getLogger(PersistenceService.class.getName());
    private XmlDoListener xmlDoListener;
    /**
     * Set only while subscribed to the deployment topic; null otherwise, so closeTopicConnection
     * can be called at any time.
     */
    private TopicConnection topicConnection = null;

    public PersistenceService()
    {
        contextMap = new HashMap();
    }

    public void setDatabaseName( String dbName) {
        out.log(Level.INFO,"Database Name is set in persistence service as {0}",dbName);
        databaseName = dbName;
    }

    public String getDatabaseName()
    {
        // Resolves the names from the default data source first, but only if neither name has been
        // set.
        initNames();
        return databaseName;
    }
  
    public boolean getStartDBServer() {
      return startDBServer;
    }
    
    public void setStartDBServer( boolean startDB) {
      startDBServer = startDB;
    }
    
    /**
     * Also copied into the "DBStartupRetries" system property so code without a reference to this
     * service can read it; null leaves any earlier property value in place.
     */
    public void setDBStartupRetries( String retries) {
      dBStartupRetries = retries;
      if( dBStartupRetries != null)
        System.setProperty("DBStartupRetries",dBStartupRetries);
    }
    
    public String getDBStartupRetries() {
      return dBStartupRetries;
    }
    
    /**
     * Fills databaseName, jndiName and dataSourceName from the "default" data source, but only
     * when neither databaseName nor dataSourceName has been set. It overwrites jndiName, which is
     * the name startService binds under, so calling a getter before start can change that binding.
     */
    private void initNames() {
        out.log(Level.INFO,"initNames() called databaseName is {0} and dataSourceName is {1}",new Object[]{databaseName,dataSourceName});
            if ( ( databaseName == null ) && ( dataSourceName == null ) )
            {
                try {
                    // Any failure here, including a missing Adapter row or a null PROPNAME, is
                    // printed and swallowed, leaving databaseName and jndiName as they were.
                    DataObject dsDo = DataSourceManager.getInstance().getDataSourceInfo( "default" );
                    Row adapterRow = dsDo.getFirstRow( "Adapter" );
                    databaseName = (String)adapterRow.get( "ADAPTERNAME" );

                    Iterator propIt = dsDo.getRows( "AdapterProperties" );
                    // Every property row is scanned, so if several match "jndiname" in any case,
                    // the last one wins.
                    while ( propIt.hasNext() ) {
                        Row propRow = (Row)propIt.next();
                        String propName = (String)propRow.get( "PROPNAME" );
                        if ( propName.equalsIgnoreCase( "jndiname" ) ) {
                            jndiName = (String)propRow.get( "PROPVALUE" );
                        }
                    }
                }
                catch ( Exception e ) { e.printStackTrace(); }

                // Runs even after a failed lookup; for example, a jndiname value of "DefaultDS"
                // gives "java:/DefaultDS".
                dataSourceName = "java:/" + jndiName;
            }
    }

    public String getDataSourceName()
    {
        initNames();
        return dataSourceName;
    }

    public void setDataSourceName( String dSName) {
        out.log(Level.INFO,"Persistence Service : DataSource Name is set :{0}",dSName);
        dataSourceName = dSName;
    }

    public void setDBAdapterName( String dbAdapterName) {
        out.log(Level.INFO,"Persistence Service : Dbadapter Name  is set :{0}",dbAdapterName);
        this.dbAdapterName = dbAdapterName;
    }

    public void setSQLGeneratorClassname( String sqlGeneratorClassname) {
        this.sqlGeneratorClassname = sqlGeneratorClassname;
    }

    /**
     * Keeps the element and hands only its "name" attribute to Operation, which holds the handler
     * globally.
     */
    public void setOperationHandler( Element operationHandler) {
        this.operationHandler = operationHandler;
        String operationHandlerName = ParserUtil.getAttribute(operationHandler,"name");
        Operation.setOperationHandler(operationHandlerName);
    }

    /**
     * Registers one sequence generator class per child element, keyed by its "data-type"
     * attribute; text and other non-element children, such as whitespace between tags, are
     * skipped. A repeated data-type is handed to SequenceGeneratorRepository again, so whether the
     * later entry wins depends on that repository.
     */
    public void setSeqGenTypeVsClass( Element typeVsClass) {
        out.log(Level.FINER,"setSeqGenTypeVsClass {0}",typeVsClass);
        NodeList childNodes = typeVsClass.getChildNodes();
        int length = childNodes.getLength();
        for(int i=0; i< length ; i++) {
            Node thisNode = childNodes.item(i);
            out.log(Level.FINER,"Node class name is {0} for Node ",new Object[]{thisNode.getClass().getName(),thisNode});
            if( thisNode instanceof Element) {
                Element seqGen = (Element) thisNode;
            out.log(Level.FINER,"Node class name is {0} for Element ",new Object[]{seqGen.getClass().getName(),seqGen});
                String dataType = seqGen.getAttribute( "data-type");
                String className = seqGen.getAttribute( "class-name");
                out.log(Level.FINER,"data Type {0} classname {1} ",new Object[]{dataType,className});
                SequenceGeneratorRepository.put(dataType,className);
            }
        }
    }

    @Override
    public void startService() throws Exception {
        out.log(Level.FINEST,"PersistenceService.startService() called.");

        try
        {
	        InitialContext ctx = new InitialContext();
        	// The live object is stored in NonSerializableFactory under jndiName, and the
        	// Reference bound next carries the same name as its "nns" address, so a JNDI lookup
        	// resolves through the factory to this instance without serializing it.
        	NonSerializableFactory.bind( jndiName, this );
            StringRefAddr addr = new StringRefAddr( "nns", jndiName );
            Reference ref = new Reference( getClass().getName(), addr,
                                        NonSerializableFactory.class.getName(), null );
            ctx.bind( jndiName, ref);
            out.log(Level.INFO," The Persistence Service is bound with the JNDI Name : {0}",jndiName);
	        // The MBean server is handed over before DatabaseFactory.initialize is called below.
	        DatabaseFactory.setMBeanServerInstance(getServer());
            xmlDoListener = new XmlDoListener();
            // Loads the dynamic value handler definitions from the classpath before the database
            // factory is initialized.
            xmlDoListener.populateDynamicValueGenerators(XmlDoListener.class.getClassLoader().getResource("com/adventnet/db/persistence/metadata/conf/dynamic-value-handlers.xml"));
            DatabaseFactory.initialize(dsType,preprocessor,transactionManagerName);
            MBeanServer mServer = getServer();
            ObjectName objName = new ObjectName("jboss:service=Naming");
            // Reads the port of the running JBoss naming service; only a port other than 1099
            // triggers writing jndi.properties.
            Integer val =  (Integer) mServer.getAttribute(objName,"Port");
            int portVal = val.intValue();
            if(portVal!=1099){//default JBoss naming port, no jndi.properties needed
                createJNDIPropFile(val);
            }
            // Subscribing comes last, so deployment messages are handled only after the database
            // factory is initialized.
            listenForNotifications();

        }
        catch(Exception exc)
        {
            out.log(Level.SEVERE,"Exception occured during Persistence start Service",exc);
            // Undoes whatever part of the start succeeded, then rethrows so the container sees the
            // start as failed.
            stopService();
            throw exc;
        }
    }

   /**
    * Writes a three-line jndi.properties in the working directory that points JNDI clients at
    * localhost on the given port; for example, port 1199 gives
    * "java.naming.provider.url=localhost:1199". The file is marked for deletion when the JVM
    * exits, and write failures are only logged.
    */
   private void createJNDIPropFile(int port) {
	FileOutputStream fos=null;
        try{
            StringBuffer sb = new StringBuffer();
            sb.append("java.naming.factory.initial=org.jnp.interfaces.NamingContextFactory");
            sb.append("\n");
            sb.append("java.naming.factory.url.pkgs=org.jboss.naming:org.jnp.interfaces");
            sb.append("\n");
            sb.append("java.naming.provider.url=localhost:"+port);
            File f= new File("jndi.properties");
            fos= new FileOutputStream(f);
	    fos.write(sb.toString().getBytes());
            f.deleteOnExit();
        }catch(Exception x){
            out.log(Level.INFO,"Exception while writing ",x);
        }finally{
            if(fos!=null){
                try{
                    fos.close();
                }catch(Exception x){
                    x.printStackTrace();
                }
            }
        }
    }

    @Override
    public void stopService() throws Exception {
        out.log(Level.FINEST,"PersistenceService.stopService() called.");
	// Stops message delivery first so no deployment message is handled while resources are being
	// released.
	closeTopicConnection();
	if( startDBServer ) {
	    DatabaseFactory.tearDownDBResources( dsType);
	}
	InitialContext ctx = new InitialContext();
    	ctx.unbind( jndiName);
	NonSerializableFactory.unbind( jndiName);
	out.info("Persistence Service is unbound from JNDI");
       }


    
    public void setJndiName(String jndiName) throws NamingException
    {
        this.jndiName = jndiName;
    }

    public String getTransactionManagerName() {
        return transactionManagerName;
    }

    public void setTransactionManagerName(String transactionManagerName) {
        this.transactionManagerName = transactionManagerName;
    }

    private String preprocessor = null;

    public String getPreprocessor() {
        return preprocessor;
    }
    public void setPreprocessor(String preprocessor) {
        this.preprocessor = preprocessor;
    }

    public String getDSType() {
        return dsType;
    }

    public void setDSType(String dataSourceType) {
        this.dsType = dataSourceType;
    }
    
    public String getDeploymentManagerTopicName() {
        return deploymentManagerTopicName;
    }
    
    public void setDeploymentManagerTopicName(String topicName) {
        this.deploymentManagerTopicName = topicName;
    }
    
    /**
     * Splits a comma-separated list; null gives an empty array, and because StringTokenizer skips
     * empty tokens, "a,,b" gives ["a", "b"] with no blank entry.
     */
    private String[] parseModules( String moduleNames) {
        if( moduleNames == null) {
            return new String[0];
        }

        StringTokenizer tok = new StringTokenizer( moduleNames, ",");
        int count = tok.countTokens();
        String[] moduleList = new String[ count ];

        for( int i = 0; i < count; i++) {
            moduleList[ i ] = tok.nextToken();
        }

        return moduleList;
    }
    /**
     * Close errors are only logged and the field is cleared in every case, so repeated calls do
     * nothing harmful.
     */
    private void closeTopicConnection() {
        if( topicConnection != null) {
            try {
                topicConnection.close();
            } catch( Exception e) {
                out.log(Level.WARNING,"Exception while closing the notification connection",e);
            }
            topicConnection = null;
        }
    }

    private void listenForNotifications( ) {
        out.log(Level.FINEST," Starting to listen for Deployment Notifications");
        try {
            InitialContext ic = new InitialContext();
            Topic topic = ( Topic ) ic.lookup( deploymentManagerTopicName );
            TopicConnectionFactory fact = ( TopicConnectionFactory ) ic.lookup( "NotificationConnectionFactory" );
            TopicConnection connection = fact.createTopicConnection();
            // Stored before the session is created so the catch below can close a connection that
            // opened but was never fully set up.
            topicConnection = connection;
            // The session is not transacted, so messages are acknowledged automatically.
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE );
            // Subscribes with the message selector "SYNC;" and with noLocal false.
            TopicSubscriber     subscriber = session.createSubscriber( topic, "SYNC;", false);
            subscriber.setMessageListener( this );
            // Delivery to onMessage starts only once the connection is started.
            connection.start();

        }
        catch(Exception exc)
        {
            // A failed subscription is logged but not rethrown, so the service keeps running
            // without deployment notifications.
            closeTopicConnection();
            out.log(Level.WARNING,"Exception occured during listening for Notification ",exc);
        }
    }

    public void onMessage(Message message) {
        try {
            out.log(Level.FINEST," Update Received from the AdventNet Deployer");
            // The cause is read before the type check; a message whose property cannot be read as
            // an int ends in the catch below.
            int cause = message.getIntProperty("cause");
            if( !(message instanceof ObjectMessage) ) {
                out.log(Level.FINEST,"Message received from deployer is not an instance of ObjectMessage");
                return;
            }
            ObjectMessage mess=(ObjectMessage)message;
            // The payload must be a DeploymentNotificationInfo; any other object fails the cast
            // and is rethrown wrapped in a RuntimeException.
            DeploymentNotificationInfo deployInfo = (DeploymentNotificationInfo)mess.getObject();
            out.log(Level.FINEST," Got a DeploymentNotificationInfo {0}",deployInfo);

            // Cause 1 creates a module factory, 2 goes to the XML listener, 6 removes or
            // undeploys, 13 populates configuration files and 7 clears the schema cache; 3 and 4
            // are only logged, and any other value is ignored.
            if(cause==1){
               createDatabaseFactory(mess, deployInfo);
            }else if(cause==2){
                // The raw message is passed on, so XmlDoListener reads its own properties from it.
                xmlDoListener.onMessage(message);
            }else if(cause==3){
                out.log(Level.FINEST," Inside the Post Install/deploy");
            }else if(cause==4){
                 out.log(Level.FINEST," Inside the Pre UnInstall/Undeploy");
            }else if(cause==6){

                String moduleName = deployInfo.getModuleName();
                int context = message.getIntProperty("context");
                // Undeploy work runs only for modules that have a database factory; context 11
                // removes the factory outright, and any other context value goes through
                // DatabaseServices.undeploy.
                if(DatabaseServices.getDatabaseFactory(moduleName)!=null){
                if(context == 11){
                    DatabaseServices.removeDatabaseFactory(mess);
                }else{
                    DatabaseServices.undeploy(mess);
                }
                }
                else{
                    out.log(Level.FINEST,"Persistence was not initialized for the module {0}. Skipping persistence UnInstallation",moduleName);
                }
            }else if(cause==13)
            {
                out.log(Level.FINEST,"Populate data");
                xmlDoListener.populateConfFiles(deployInfo);
            }else if(cause==7){
                SchemaBrowserUtil.clearCache();
            }
        }
        catch(PersistenceException pe){
            out.log(Level.WARNING,pe.getMessage(),pe);
            throw new RuntimeException(pe.getMessage(),pe);
        }
        catch(Exception exc)
        {
            out.log(Level.WARNING,exc.getMessage(),exc);
            throw new RuntimeException(exc.getMessage(),exc);
        }
    }

    /**
     * Only modules that ship conf/data-dictionary.xml get a database factory; for others the
     * notification is logged and skipped.
     */
    private void createDatabaseFactory(ObjectMessage mess, DeploymentNotificationInfo deployInfo)throws Exception{
        String moduleName = deployInfo.getModuleName();
	    URL url = deployInfo.getResource("conf/data-dictionary.xml");
        if(url == null)
        {
            out.log(Level.FINE,"No Data Dictionary configuration present for the module {0}. Skipping persistence initialization",moduleName);
            return;
        }
        DatabaseServices.createDatabaseFactory(mess,transactionManagerName);
    }
}
