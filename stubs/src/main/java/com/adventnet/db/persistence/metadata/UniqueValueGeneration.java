// Stand-in for the framework's generated-value setting of a column: the column takes its values from the named generator.
package com.adventnet.db.persistence.metadata;

public class UniqueValueGeneration {

    private final String generatorName;

    public UniqueValueGeneration(String generatorName) {
        this.generatorName = generatorName;
    }

    public String getGeneratorName() {
        return generatorName;
    }
}
