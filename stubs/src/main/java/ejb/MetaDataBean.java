// Stand-in for the framework's metadata EJB: the loaded dictionaries (MetaDataUtil) and personalities (PersonalityConfigurationUtil) of this JVM.
package ejb;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;

public class MetaDataBean {

    public String getModuleNameOfTable(String tableName) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        return td == null ? null : td.getModuleName();
    }

    public Enumeration getAllTableDefinitions() {
        return Collections.enumeration(MetaDataUtil.getTableDefinitions());
    }

    public List getTableDefinitions() {
        return MetaDataUtil.getTableDefinitions();
    }

    public TableDefinition getTableDefinitionByName(String name) {
        return MetaDataUtil.getTableDefinitionByName(name);
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) {
        for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (fk.getName().equals(name)) {
                    return fk;
                }
            }
        }
        return null;
    }

    public DataDictionary getDataDictionary(String moduleName) {
        return MetaDataUtil.getDataDictionary(moduleName);
    }

    public List getAllRelatedTableDefinitions(String tableName) {
        List<String> related = new ArrayList<>(Collections.singletonList(tableName));
        for (int i = 0; i < related.size(); i++) {
            for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
                for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                    String other = fk.getMasterTableName().equals(related.get(i)) ? td.getTableName()
                            : td.getTableName().equals(related.get(i)) ? fk.getMasterTableName() : null;
                    if (other != null && !related.contains(other)) {
                        related.add(other);
                    }
                }
            }
        }
        List<TableDefinition> definitions = new ArrayList<>();
        related.subList(1, related.size()).forEach(name -> definitions.add(MetaDataUtil.getTableDefinitionByName(name)));
        definitions.removeIf(td -> td == null);
        return definitions;
    }

    public List getForeignKeys(String sourceTableName, String referredTableName) {
        List<ForeignKeyDefinition> fks = new ArrayList<>();
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(sourceTableName);
        for (ForeignKeyDefinition fk : td == null ? new ArrayList<ForeignKeyDefinition>() : td.getForeignKeyList()) {
            if (fk.getMasterTableName().equals(referredTableName)) {
                fks.add(fk);
            }
        }
        return fks;
    }

    public String getDefinedTableName(String tableName) {
        for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
            if (td.getTableName().equalsIgnoreCase(tableName)) {
                return td.getTableName();
            }
        }
        return null;
    }

    public DataObject getPersonalityConfiguration(String personalityName) throws DataAccessException {
        return PersonalityConfigurationUtil.getPersonalityConfiguration(personalityName);
    }

    public List getConstituentTables(String personalityName) {
        return PersonalityConfigurationUtil.getConstituentTables(personalityName);
    }

    public List getConstituentTables(List personalityNames) {
        List<String> tables = new ArrayList<>();
        for (Object name : personalityNames) {
            PersonalityConfigurationUtil.getConstituentTables((String) name).stream().filter(t -> !tables.contains(t)).forEach(tables::add);
        }
        return tables;
    }

    public List getContainedPersonalities(String tableName) {
        return PersonalityConfigurationUtil.getPersonalities(Collections.singletonList(tableName), false);
    }

    public List getPersonalities(List tableNames) {
        return PersonalityConfigurationUtil.getPersonalities(tableNames, false);
    }

    public List getDominantPersonalities(List tableNames) {
        return PersonalityConfigurationUtil.getPersonalities(tableNames, true);
    }

    public String getDominantTableForPersonality(String personalityName) {
        List<String> tables = PersonalityConfigurationUtil.getConstituentTables(personalityName);
        return tables.isEmpty() ? null : tables.get(0);
    }

    public List getPersonalityNames(String moduleName) throws DataAccessException {
        return PersonalityConfigurationUtil.getPersonalityNames(moduleName);
    }

    public DataObject getEntirePersonalityConfiguration(String moduleName) {
        return PersonalityConfigurationUtil.getEntirePersonalityConfiguration(moduleName);
    }

    public boolean isIndexed(String dominantTableName) throws DataAccessException {
        return PersonalityConfigurationUtil.isIndexed(dominantTableName);
    }

    public LinkedHashMap getSelectQueryTemplates(String moduleName) throws DataAccessException {
        LinkedHashMap<String, SelectQuery> templates = new LinkedHashMap<>();
        for (Object name : PersonalityConfigurationUtil.getPersonalityNames(moduleName)) {
            templates.put((String) name, PersonalityConfigurationUtil.getSelectQuery((String) name));
        }
        return templates;
    }

    public boolean isPartOfPersonality(String tableName) {
        return !getContainedPersonalities(tableName).isEmpty();
    }

    public SelectQuery getSelectQuery(String personalityName) throws DataAccessException {
        return PersonalityConfigurationUtil.getSelectQuery(personalityName);
    }

    public String getDominantTable(String tableName) {
        List<?> personalities = getContainedPersonalities(tableName);
        return personalities.isEmpty() ? null : getDominantTableForPersonality((String) personalities.get(0));
    }

    public DataObject getEntireConfigForDominantTable(String dominantTableName) throws DataAccessException {
        return PersonalityConfigurationUtil.getEntireConfigForDominantTable(dominantTableName);
    }
}
