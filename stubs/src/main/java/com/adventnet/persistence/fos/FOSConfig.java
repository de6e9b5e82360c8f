// Stand-in for the framework's fail-over settings (com.adventnet.persistence.fos.FOSConfig): the server folder's
// fos.conf (conf/fos.conf, or the file the configuration value fos.conf.file names): ipaddr (this node's address),
// repl.remoteinstallationDir (the peer node's server folder), repl.enabled, repl.handler (a FileReplicationHandler).
package com.adventnet.persistence.fos;

import java.util.Properties;

public class FOSConfig {

    private final Properties props;

    FOSConfig(Properties props) {
        this.props = props;
    }

    public String ipaddr() {
        return props.getProperty("ipaddr");
    }

    public boolean replicationEnabled() {
        return Boolean.parseBoolean(props.getProperty("repl.enabled", "false"));
    }

    public String ReplicationHandler() {
        return props.getProperty("repl.handler");
    }

    /** All settings of fos.conf, the replication's among them. */
    public Properties replConf() {
        return props;
    }

    /** The peer node's server folder. */
    String peerHome() {
        return props.getProperty("repl.remoteinstallationDir");
    }
}
