// Stand-in for the IAM product's patch post-processor (com.zoho.iam.migration.IAMPostProcessor).
package com.zoho.iam.migration;

import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DefaultPostProcessor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.MigrationUtil;
import com.zoho.migration.TableLevelConfigurationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The framework's post-processor whose DO-XML migration hands each row a file inserts, updates or deletes in a table of
 * getTableLevelConfigurationHandlerMap() to that table's handler, after the DO-XML listener let the file's changes
 * through and before they are written. Rows the handlers record are written with the file's, not handed on.
 */
public class IAMPostProcessor extends DefaultPostProcessor {

    /** Table name to the class name of its TableLevelConfigurationHandler; a subclass adds to it. */
    protected Map<String, String> getTableLevelConfigurationHandlerMap() {
        return new HashMap<>();
    }

    @Override
    public void updateDOXmls() throws Exception {
        Map<String, String> handlerClasses = getTableLevelConfigurationHandlerMap();
        MigrationUtil.setDOChangeHook((fileName, diffDO) -> handOver(handlerClasses, diffDO));
        try {
            super.updateDOXmls();
        } finally {
            MigrationUtil.setDOChangeHook(null);
        }
    }

    private static void handOver(Map<String, String> handlerClasses, DataObject diffDO) throws Exception {
        List<ActionInfo> actions = new ArrayList<>();
        for (String operation : new String[] {"insert", "update", "delete"}) {
            Map<String, List<ActionInfo>> byTable = ((WritableDataObject) diffDO).getActionsFor(operation);
            if (byTable != null) {
                byTable.forEach((tableName, infos) -> {
                    if (handlerClasses.containsKey(tableName)) {
                        actions.addAll(infos);
                    }
                });
            }
        }
        Map<String, TableLevelConfigurationHandler> handlers = new HashMap<>();
        for (ActionInfo info : actions) {
            Row row = info.getValue();
            String className = handlerClasses.get(row.getTableName());
            TableLevelConfigurationHandler handler = handlers.get(className);
            if (handler == null) {
                handler = (TableLevelConfigurationHandler) Thread.currentThread().getContextClassLoader().loadClass(className)
                        .getDeclaredConstructor().newInstance();
                handlers.put(className, handler);
            }
            switch (info.getOperation()) {
                case "insert":
                    handler.handleForInsert(row, diffDO);
                    break;
                case "update":
                    handler.handleForUpdate(row, diffDO);
                    break;
                default:
                    handler.handleForDelete(row, diffDO);
            }
        }
    }
}
