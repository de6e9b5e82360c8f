// Stand-in for the framework's data dictionary: a named set of table definitions with the module they belong to.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.util.TemplateMetaHandler;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary {

    private final String name;
    private final String description;
    private final String templateMetaHandlerClass;
    private final String dynamicColumnType;
    private String moduleName;
    private TemplateMetaHandler templateMetaHandler;
    private final List<TableDefinition> tables = new ArrayList<TableDefinition>();

    /**
     * templateMetaHandlerClass names a TemplateMetaHandler class with a public no-argument
     * constructor, or is null.
     */
    public DataDictionary(String name, String description, String templateMetaHandlerClass, String dynamicColumnType) {
        this.name = name;
        this.description = description;
        this.templateMetaHandlerClass = templateMetaHandlerClass;
        this.dynamicColumnType = dynamicColumnType;
        this.moduleName = name;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDynamicColumnType() {
        return dynamicColumnType;
    }

    /** The module the dictionary was loaded for; its own name unless the loader named one. */
    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
        for (TableDefinition td : tables) {
            td.setModuleName(moduleName);
        }
    }

    /** The handler named by the dictionary, made on first use; null when it names none. */
    public synchronized TemplateMetaHandler getTemplateMetaHandler() {
        if (templateMetaHandler == null && templateMetaHandlerClass != null) {
            try {
                templateMetaHandler = (TemplateMetaHandler) Class.forName(templateMetaHandlerClass).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException ex) {
                throw new IllegalStateException("Cannot make the template-meta-handler " + templateMetaHandlerClass + " of " + name, ex);
            }
        }
        return templateMetaHandler;
    }

    public void addTableDefinition(TableDefinition td) {
        td.setModuleName(moduleName);
        tables.add(td);
    }

    public List<TableDefinition> getTableDefinitions() {
        return tables;
    }

    /** Null when the dictionary has no such table. */
    public TableDefinition getTableDefinitionByName(String tableName) {
        for (TableDefinition td : tables) {
            if (td.getTableName().equals(tableName)) {
                return td;
            }
        }
        return null;
    }
}
