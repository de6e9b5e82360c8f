// Stand-in for the framework's file replication between fail-over nodes
// (com.adventnet.persistence.fos.filereplication.FileReplicationHandler): a product class named by repl.handler.
package com.adventnet.persistence.fos.filereplication;

import com.adventnet.persistence.fos.FOSConfig;

import java.util.Properties;

public interface FileReplicationHandler {

    void initialize(FOSConfig config, Properties replConf) throws Exception;

    /** Copies to the other node what was not replicated yet. */
    void completePendingReplication() throws Exception;
}
