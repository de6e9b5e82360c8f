/*
 * Runs as a JBoss service MBean that binds itself into JNDI, initializes DatabaseFactory, and then
 * reacts to deployment messages from a JMS topic. The container calls the setters before
 * startService, because startService reads jndiName, startDBServer, dsType, preprocessor and
 * transactionManagerName at that point. startService binds the instance, prepares the
 * XmlDoListener and DatabaseFactory, and may write a jndi.properties file. It subscribes to the
 * topic last. onMessage routes each message by its integer "cause" property to DatabaseServices,
 * the XmlDoListener or SchemaBrowserUtil. stopService closes the JMS connection, tears down DB
 * resources when startDBServer is set, and unbinds the JNDI entry.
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

/** <p> This is a JMX compliant service MBean for Managing/Handling the
 * persistence layer.
 * This service MBean is responsible for initializing DatabaseFactory instances.
 * DatabaseFactory instances will be in the JNDI tree, which will be
 * accessed by module specific DatabaseService implementations for doing
 * database operations.
 */
public class PersistenceService extends ServiceMBeanSupport implements PersistenceServiceMBean, MessageListener
{
  private HashMap contextMap;

	public PersistenceService()
	{
	  contextMap = new HashMap();
	}

    /**
     * Set through setDatabaseName, or filled by initNames from the "default" data source's Adapter
     * row when it and dataSourceName are both null.
     */
    private String databaseName =  null;
    /**
     * When left null together with databaseName, initNames derives it as "java:/" plus jndiName.
     */
    private String dataSourceName = null;
    private String dbAdapterName = null ;
    private String sqlGeneratorClassname = null;
    /**
     * Used as the JNDI binding name in startService and stopService, and also as the suffix of the
     * derived dataSourceName.
     */
    private String jndiName = null;
    /**
     * Only the "name" attribute of this element reaches Operation; the element itself is just kept
     * here.
     */
    private Element operationHandler = null;

    /**
     * JNDI name of the topic that listenForNotifications subscribes to.
     */
    private String deploymentManagerTopicName = "topic/DeploymentTopic";
    /**
     * Passed both to DatabaseFactory.initialize and to DatabaseServices.createDatabaseFactory for
     * each installed module.
     */
    private String transactionManagerName = "java:/TransactionManager";
    /**
     * Selects the data source for DatabaseFactory.initialize and for tearDownDBResources on stop.
     */
    private String dsType = "default";
    /**
     * When true, startService hands the MBean server to DatabaseFactory and stopService tears down
     * DB resources for dsType.
     */
    private boolean startDBServer = false ;
    private String dBStartupRetries = null ;
    
    
    
    private static Logger out = Logger.getLogger( PersistenceService.class.getName() );
    /**
     * Created in startService before the subscription starts, so onMessage can use it for causes 2
     * and 13.
     */
    private XmlDoListener xmlDoListener;
    /**
     * Kept so stopService can close it; null whenever the service is not listening.
     */
    private TopicConnection notificationConnection = null;

    /**
     * This is the DatabaseName configured for the Persistence framework in JBoss.
     */
    public void setDatabaseName( String dbName )
    {
        out.log( Level.INFO, "Database Name is set in persistence service as {0}" , dbName );
        databaseName = dbName;
    }

    /**
     * Returns the DatabaseName set for the Persistence framework in JBoss.
     */
    public String getDatabaseName()
    {
        // May fill databaseName, but only when both names are still unset.
        initNames();
        return databaseName;
    }

    /**
     * Whether the Embedded Server is Started based on this setting
     */
    public boolean getStartDBServer ()
    {
      return startDBServer ;
    }

    /**
     * Whether the Embedded Server is Started based on this setting
     */
    public void setStartDBServer ( boolean startDB )
    {
      startDBServer = startDB ;
    }

    /**
     * DB Startup Retries if the DB is not started.
     */
    public void setDBStartupRetries ( String retries )
    {
      dBStartupRetries = retries;
      // Only a non-null value is published as the DBStartupRetries system property; passing null
      // clears the field but leaves any property set earlier in place.
      if (dBStartupRetries != null)
      {
        System.setProperty("DBStartupRetries",dBStartupRetries);
      }
    }

    /**
     * Returns the DB Startup Retries.
     */
    public String getDBStartupRetries ()
    {
      return dBStartupRetries ;
    }

    /**
     * Looks up the data source only while databaseName and dataSourceName are both null. Once
     * either is set, by a setter or here, later calls do nothing. Example: an Adapter row with
     * ADAPTERNAME "db1" and a property JNDIName="ds1" gives databaseName "db1", jndiName "ds1" and
     * dataSourceName "java:/ds1".
     */
    private void initNames()
    {
        out.log( Level.INFO, "initNames() called databaseName is {0} and dataSourceName is {1}", new Object[] {databaseName , dataSourceName } );
        if ( databaseName == null && dataSourceName == null ) {
            try {
                final DataObject dsDo = DataSourceManager.getInstance().getDataSourceInfo("default");
                final Row adapterRow = dsDo.getFirstRow("Adapter");
                databaseName = (String)adapterRow.get("ADAPTERNAME");
                final Iterator propIt = dsDo.getRows("AdapterProperties");
                while(propIt.hasNext()){
                  final Row propRow = (Row)propIt.next();
                  final String propName = (String)propRow.get("PROPNAME");
                  // The match is case-insensitive; if several properties match, the last one read
                  // wins.
                  if(propName.equalsIgnoreCase("jndiname")){
                    jndiName = (String)propRow.get("PROPVALUE");
                  }
                }
            }
            catch (final Exception e) {
                e.printStackTrace();
            }
            // Runs even after an exception. If jndiName is still null, the string concatenation
            // gives "java:/null". Either way dataSourceName becomes non-null, so the lookup is
            // never retried.
            dataSourceName = "java:/"+jndiName;
        }
    }

    /**
     * This is the DataSourceName configured for the Persistence framework in JBoss.
     */
    public String getDataSourceName()
    {
        initNames();
        return dataSourceName;
    }

    /**
     * Sets the DataSourceName in JBoss Tomcat Env.
     */
    public void setDataSourceName( String dSName )
    {
        out.log(  Level.INFO, "Persistence Service : DataSource Name is set :{0}" , dSName );
        dataSourceName = dSName;
    }

    /**
     * Sets the DB Adapter Name.
     */
    public void setDBAdapterName( String dbAdapterName )
    {
        out.log(  Level.INFO, "Persistence Service : Dbadapter Name  is set :{0}" , dbAdapterName );
        this.dbAdapterName = dbAdapterName;
    }

    public void setSQLGeneratorClassname(String sqlGeneratorClassName){
        this.sqlGeneratorClassname = sqlGeneratorClassName;
    }

    public void setOperationHandler(Element operationHandler){
        this.operationHandler = operationHandler;
        // Applies the handler name to Operation immediately, not at startService.
        Operation.setOperationHandler(ParserUtil.getAttribute(this.operationHandler, "name"));
    }

    /**
     * Registers every element child of typeVsClass in SequenceGeneratorRepository, mapping its
     * data-type attribute to its class-name attribute.
     */
    public void setSeqGenTypeVsClass( Element typeVsClass ) {
        out.log(  Level.FINER, "setSeqGenTypeVsClass {0}" , typeVsClass );
        NodeList childNodes = typeVsClass.getChildNodes(); // only SequenceGeneratorClass expected
        int length = childNodes.getLength();
        String dataType,className;
        for ( int i = 0; i < length; i++ ) {
            Node thisNode = childNodes.item( i );
            out.log(  Level.FINER, "Node class name is {0} for Node " , new Object[]{thisNode.getClass().getName(),thisNode} );

            // Whitespace text and other non-element children of the DOM are skipped rather than
            // treated as generator entries.
            if ( !(thisNode instanceof Element )) 
            {
                // text nodes are not expected- only SequenceGeneratorClass expected
                continue;
            }

            Element seqGen = (Element) thisNode;
            out.log(  Level.FINER, "Node class name is {0} for Element " , new Object[]{seqGen.getClass().getName(),seqGen} );

            // only "data-type" and "class-name" attributes are expected
            dataType = seqGen.getAttribute( "data-type" );
            className = seqGen.getAttribute( "class-name" );
            out.log(  Level.FINER, "data Type {0} classname {1} " , new Object[]{dataType, className} );

            // Entries go to the repository in document order, so a later entry with the same
            // data-type is put after the earlier one.
            SequenceGeneratorRepository.put( dataType, className );
        }
    }

    /**
     * This method is the initialization code of the persistence service.
     * It binds the service in JNDI, initializes the DatabaseFactory and
     * starts listening for deployment notifications.
     */
    public void startService() throws Exception
    {
        out.log(Level.FINEST, "PersistenceService.startService() called.");
        try {
            InitialContext ctx = new InitialContext();
            // NonSerializableFactory keeps the live instance under jndiName. The Reference bound
            // next carries that key in its "nns" address and names NonSerializableFactory as its
            // object factory, so lookups return this object without serializing it.
            NonSerializableFactory.bind( jndiName, this );
            StringRefAddr addr = new StringRefAddr( "nns", jndiName );
            Reference ref = new Reference( getClass().getName(), addr, NonSerializableFactory.class.getName(), null );
            ctx.bind( jndiName, ref );
            out.log(  Level.INFO, " The Persistence Service is bound with the JNDI Name : {0}" , jndiName );
            if(startDBServer){
              // The MBean server is handed over only when the embedded DB server is meant to be
              // started.
              DatabaseFactory.setMBeanServerInstance(this.getServer());
            }
            xmlDoListener = new XmlDoListener();
            xmlDoListener.populateDynamicValueGenerators(XmlDoListener.class.getClassLoader().getResource("com/adventnet/db/persistence/metadata/conf/dynamic-value-handlers.xml"));
            // Uses dsType, preprocessor and transactionManagerName as they stand now, so their
            // setters must run before startService.
            DatabaseFactory.initialize(dsType, preprocessor, transactionManagerName);
	  
	    MBeanServer mServer = this.getServer();
            ObjectName objName = new ObjectName("jboss:service=Naming");
            // Reads the current port of the JBoss naming service MBean; 1099 is that service's
            // default port.
            Integer val = (Integer) mServer.getAttribute(objName,"Port");
            int portVal = val.intValue();
            if(portVal != 1099){
                // Only a non-default naming port triggers writing jndi.properties with the actual
                // port.
                createJNDIPropFile(portVal);
            }
            // Called last, so deployment messages are handled only after initialization has
            // succeeded. It logs its own failures instead of throwing, so startup can finish
            // without a subscription.
            listenForNotifications();
        }
        catch(final Exception exc)
        {
            out.log(  Level.SEVERE, "Exception occured during Persistence start Service", exc );
            // Undoes the JNDI binding and closes any connection before the exception is rethrown
            // to the container.
            stopService();
            throw exc;
        }
    }

    /**
     * Writes three naming properties to jndi.properties in the working directory and marks the
     * file for deletion when the JVM exits. For example, port 1199 gives the line
     * java.naming.provider.url=localhost:1199. Write errors are only logged at INFO, so
     * startService carries on.
     */
    private void createJNDIPropFile(int port)
    {
        FileOutputStream fos = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("java.naming.factory.initial=org.jnp.interfaces.NamingContextFactory");
            sb.append("\n");
            sb.append("java.naming.factory.url.pkgs=org.jboss.naming:org.jnp.interfaces");
            sb.append("\n");
            sb.append("java.naming.provider.url=localhost:"+port);
            File f = new File("jndi.properties");
            fos = new FileOutputStream(f);
            // Uses the platform default charset, which is fine because the content is plain ASCII.
            fos.write(sb.toString().getBytes());
            f.deleteOnExit();
        }
        catch (Exception x) {
            out.log(Level.INFO, "Exception while writing ", x);
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
    }

    /**
     * For stopping a module persistence service
     */
    public void stopService() throws Exception
    {
        out.log(Level.FINEST, "PersistenceService.stopService() called.");

        // The connection is closed first so no deployment message arrives while the factory
        // resources are being torn down.
        if (notificationConnection != null) {
            try {
                notificationConnection.close();
            } catch (Exception x) {
                out.log(Level.WARNING, "Exception while closing the notification connection", x);
            }
            // Reset even when close failed, so a second stopService call does not try to close the
            // connection again.
            notificationConnection = null;
        }

        if(startDBServer){
          DatabaseFactory.tearDownDBResources(dsType);
        }


        InitialContext ctx = new InitialContext();
        // Removes both the JNDI Reference and the in-memory instance that startService registered
        // under the same jndiName.
        ctx.unbind( jndiName );
        NonSerializableFactory.unbind( jndiName );
        out.info( "Persistence Service is unbound from JNDI" );
    }

    /**
     * Sets the JNDI name under which this service is bound.
     */
    public void setJndiName( String jndiName ) throws NamingException
    {
        this.jndiName = jndiName;
    }

    /**
     * Returns the name of the JTA implementation set, in the JBoss env,
     *      such a transaction can be supported by the DatabaseFactory.
     */
    public String getTransactionManagerName()
    {
        return transactionManagerName;
    }

    /**
     * Sets the name of the JTA implementation set in the JBoss env.
     */
    public void setTransactionManagerName( String transactionManagerName )
    {
        this.transactionManagerName = transactionManagerName;
    }

    /**
     * Passed unchanged to DatabaseFactory.initialize in startService.
     */
    private String preprocessor=null;
    /**
     * Returns the Preprocessor Class.
     */
    public String getPreprocessor() 
    {  return preprocessor; }

    /**
     * Sets the Preprocessor Class.
     */
    public void setPreprocessor(String preprocessor)
    {  this.preprocessor = preprocessor; }


    public String getDSType()
    {
        return dsType;
    }

    public void setDSType( String dataSourceType )
    {
        dsType = dataSourceType;
    }

    public String getDeploymentManagerTopicName(){
        return deploymentManagerTopicName;
    }

    public void setDeploymentManagerTopicName( String topicName ) {
        deploymentManagerTopicName = topicName;
    }

    private String[] parseModules( String moduleNames ) {
        if( moduleNames == null ) {
            return new String[0];
        }
        StringTokenizer tok = new StringTokenizer( moduleNames, "," );
        int count = tok.countTokens();
        String[] moduleList = new String[ count ];
        for( int i = 0; i < count ; i++ ) {
            moduleList[ i ] = tok.nextToken();
        }
        return moduleList;
    }

    private void listenForNotifications() {
        out.log(  Level.FINEST, " Starting to listen for Deployment Notifications" );
        try{
            InitialContext ic = new InitialContext();
            Topic topic = (Topic)ic.lookup( deploymentManagerTopicName );
            TopicConnectionFactory fact = (TopicConnectionFactory)ic.lookup( "NotificationConnectionFactory" );
            TopicConnection connection = fact.createTopicConnection();
            // Stored before the session is created, so stopService can still close the connection
            // if a later step here throws.
            notificationConnection = connection;
            // The session is not transacted, so messages are acknowledged automatically.
            TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
            // Subscribes with the selector "SYNC". noLocal is false, so messages published on
            // this connection are delivered too.
            TopicSubscriber subscriber = session.createSubscriber(topic, "SYNC", false);

            // The listener is attached before start(), because start() is what begins message
            // delivery.
            subscriber.setMessageListener(this);
            connection.start();
        }
        catch (final Exception exc)
        {
            // A failure leaves the service running without deployment notifications;
            // notificationConnection may still hold a connection for stopService to close.
            out.log(  Level.WARNING, "Exception occured during listening for Notification ", exc );
        }
    }

    /**
     * The PersistenceService is used as JMS Message listener by the
     * deployer service.
     * The Deployment Manager broadcasts on the Deployment Topic (JMS Topic)
     * to notify any deploy/undeploy/install/uninstall module related activities.
     *
     */
    public void onMessage(javax.jms.Message message){
        // The cause codes handled are 1, 2, 3, 4, 6, 7 and 13; any other cause falls through
        // without action. Causes 3 and 4 only log.
        try{

            out.log(  Level.FINEST, " Update Received from the AdventNet Deployer" );
            // Read before the type check. If the property is missing, JMS throws, and the generic
            // catch below wraps the exception.
            final int cause = message.getIntProperty( "cause" );
            if(!(message instanceof ObjectMessage)){
                out.log( Level.FINEST, "Message received from deployer is not an instance of ObjectMessage");
                return;
            }
            final ObjectMessage mess = (ObjectMessage)message;
            // The payload must be a DeploymentNotificationInfo; any other object fails the cast
            // and ends up in the generic catch.
            final DeploymentNotificationInfo deployInfo = (DeploymentNotificationInfo) mess.getObject();

            out.log(Level.FINEST, " Got a DeploymentNotificationInfo {0}" , deployInfo );

            // install
            if(cause == 1 ){
                createDatabaseFactory(mess, deployInfo);
            }
            // deploy
            else if(cause == 2)
            {
                // The original JMS message, not the extracted info, is forwarded to the
                // XmlDoListener.
                xmlDoListener.onMessage(message);
            }
            else if(cause == 3)
            {
                out.log(Level.FINEST, " Inside the Post Install/deploy");
            }
            else if(cause == 4)
            {
                out.log(Level.FINEST, " Inside the Pre UnInstall/Undeploy");
            }
            // undeploy
            else if(cause == 6 )
            {
                String moduleName = deployInfo.getModuleName();
                // Context 11 removes the module's factory; any other context value goes through
                // DatabaseServices.undeploy instead.
                int context = message.getIntProperty("context");

                // Modules for which no factory was created, for example those skipped in
                // createDatabaseFactory, are only logged here.
                if(DatabaseServices.getDatabaseFactory(moduleName) != null)
                {
                    if(context == 11 )
                    {
                        DatabaseServices.removeDatabaseFactory(mess);
                    }
                    else
                    {
                        DatabaseServices.undeploy(mess);
                    }
                }
                else
                {
                    out.log(Level.FINEST,"Persistence was not initialized for the module {0}. Skipping persistence UnInstallation", moduleName );
                }
            }
            // populate
            else if(cause == 13 )
            {
                out.log(Level.FINEST, "Populate data" );
                xmlDoListener.populateConfFiles(deployInfo);
            }
            else if(cause == 7 )
            {
              // Cause 7 only clears the schema browser cache and does not touch the module
              // factories.
              SchemaBrowserUtil.clearCache();
            }
        }
        catch(PersistenceException pe)
        {
            out.log( Level.WARNING, pe.getMessage(), pe);
            // Wrapped in a RuntimeException because onMessage cannot throw checked exceptions; the
            // failure reaches the JMS provider instead of being swallowed.
            throw new RuntimeException(pe.getMessage(), pe);
        }
        catch (final Exception exc)
        {
            out.log( Level.WARNING, exc.getMessage(), exc);
            throw new RuntimeException(exc.getMessage(),exc);
        }
    }

    /**
     * A module gets a factory only if it ships conf/data-dictionary.xml. Otherwise it is skipped
     * and nothing reaches DatabaseServices.
     */
    private void createDatabaseFactory(ObjectMessage mess, DeploymentNotificationInfo deployInfo) throws Exception
    {
        String moduleName = deployInfo.getModuleName();
        URL url = deployInfo.getResource( "conf/data-dictionary.xml");
        if( url == null ) {
            out.log( Level.FINE,  "No Data Dictionary configuration present for the module {0}. Skipping persistence initialization", moduleName );
            return;
        }

        DatabaseServices.createDatabaseFactory(mess, transactionManagerName);
    }
}
