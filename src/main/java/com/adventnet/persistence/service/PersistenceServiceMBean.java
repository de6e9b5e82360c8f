package com.adventnet.persistence.service;

import javax.naming.NamingException;

import org.jboss.system.ServiceMBean;
import org.w3c.dom.Element;

/** The JMX MBean interface for the PersistenceService. */
public interface PersistenceServiceMBean extends ServiceMBean
{
    /**
     * When no database or data source name was configured, these getters resolve both names lazily
     * from the "default" data source.
     */
    public String getDatabaseName();
    public String getDataSourceName();
    /**
     * Must be set before start. startService binds this name and stopService unbinds it, and
     * initNames may replace it.
     */
    public void setJndiName( String jndiName )  throws NamingException;
    public String getTransactionManagerName();
    public void setTransactionManagerName( String transactionManagerName );
    public String getDSType();
    public void setDSType( String dataSourceType );
    public String getDeploymentManagerTopicName();
    public void setDeploymentManagerTopicName( String topicName );
    public void setOperationHandler(Element oHandler);
    /**
     * Registers the data-type and class-name attributes of each child element with
     * SequenceGeneratorRepository.
     */
    public void setSeqGenTypeVsClass( Element typeVsClass );
    /**
     * It will start embedded DB Server if true.
     * @param startDB
     */
    public void setStartDBServer ( boolean startDB );

    /**
     * It will return whether embedded DB Server will be started.
     * @return boolean
     */
    public boolean getStartDBServer ();
    /**
     * Returns the Preprocessor Class.
     */
    public String getPreprocessor();

    /**
     * Sets the Preprocessor Class.
     */
    public void setPreprocessor(String preprocessor);
    /**
     * DB Startup Retries if the DB is not started.
     */
    public void setDBStartupRetries ( String retries );

    /**
     * Returns the DB Startup Retries.
     */
    public String getDBStartupRetries ();

}
