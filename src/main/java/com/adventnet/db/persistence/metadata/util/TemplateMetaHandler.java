package com.adventnet.db.persistence.metadata.util;

/**
 * Tells which tables of a data dictionary are templates: tables whose definition is copied at run time
 * into per-instance tables. A dictionary names its handler class in its template-meta-handler attribute;
 * the class needs a public no-argument constructor.
 */
public interface TemplateMetaHandler {

    boolean isTemplate(String tableName);
}
