package com.adventnet.persistence.xml;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.j2ee.deployment.service.DeploymentNotificationInfo;
import com.adventnet.persistence.ConfigurationPopulationHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Which deployment notifications populate a module's conf files: not a failed deployment, an undeployment, or one without a context. */
class XmlDoListenerTest {

    /** The handler the test module's conf-files.xml names: records each file's ConfFile and ConfFileToModule rows. */
    public static class Recorder implements ConfigurationPopulationHandler {
        static final List<String> calls = new ArrayList<>();

        public void populate(DeploymentNotificationInfo info, DataObject data) {
            try {
                StringBuilder call = new StringBuilder();
                for (Iterator<?> it = data.getRows(null); it.hasNext();) {
                    Row row = (Row) it.next();
                    call.append(row.getTableName()).append(row.get(1)).append(row.get(2)).append(' ');
                }
                calls.add(call.toString().trim());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @BeforeEach
    void load() throws Exception {
        MetaDataUtil.loadDataDictionary(getClass().getResource("/com/adventnet/db/persistence/metadata/conf/data-dictionary.xml"));
        Recorder.calls.clear();
    }

    @AfterEach
    void unload() {
        MetaDataUtil.removeDataDictionaryConfiguration("Persistence");
    }

    private static void notify(boolean failure, Integer context) throws Exception {
        File module = new File("src/test/resources/com/adventnet/persistence/xml/recorded");
        ActiveMQObjectMessage message = new ActiveMQObjectMessage();
        message.setObject(new DeploymentNotificationInfo("Recorded", module.toURI().toURL(), null, failure, false));
        message.setIntProperty("cause", 2);
        if (context != null) {
            message.setIntProperty("context", context);
        }
        new XmlDoListener().onMessage(message);
    }

    @Test
    void failedDeploymentUndeployAndNoContextPopulateNothing() throws Exception {
        notify(true, 9);
        notify(false, 10);
        notify(false, null);
        assertTrue(Recorder.calls.isEmpty());
    }
}
