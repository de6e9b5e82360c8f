/*
 * Declares the JMX management interface of the cache controller service: its configuration
 * attributes and operations, together with the lifecycle methods inherited from JBoss's
 * ServiceMBean.
 */
package com.adventnet.persistence.cache;

import org.jboss.system.ServiceMBean;

/** The JMX MBean interface of the CacheControllerService. */
public interface CacheControllerServiceMBean extends ServiceMBean
{
    /**
     * Under standard MBean naming, each getter or is-method paired with a setter of the same
     * suffix forms one attribute, and methods such as clearCache become operations.
     */
    public boolean isListeningForDataModelNotification();
    public void setListenForDataModelNotification(boolean listenFlag);
    public String getDeploymentManagerTopicName();
    public void setDeploymentManagerTopicName(String deploymentManagerTopicName);
    public String getDataModelTopicName();
    public void setDataModelTopicName(String dataModelTopicName);
    public void clearCache() throws Exception;
    public String getCacheSummary(boolean includeTime, boolean includeCachedData);
    public String listRemovedTableSummary();
    public void setCacheingStatus(boolean status);
    public boolean getCacheingStatus();
    public void setCloneingStatus(boolean status);
    public boolean getCloneingStatus();
    public int getMaxSize();
    public void setMaxSize(int size);
    public void setUseSoftReference(boolean useSoftReference);
    public boolean isUseSoftReference();
    public String printCacheSummaryToFile(boolean includeTime, boolean includeCachedData) throws Exception;
    /**
     * Takes the repository as a class name string, not as an object, so a JMX client can set it as
     * a plain attribute.
     */
    public void setCacheRepository(String cacheRepositoryClassName);
    public String getCacheRepository();
}
