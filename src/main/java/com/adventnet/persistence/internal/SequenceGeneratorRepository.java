package com.adventnet.persistence.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/** The class of sequence generator for each data type, as the service configuration gives them. */
public class SequenceGeneratorRepository {

    private static final Map<String, String> generatorClasses = new LinkedHashMap<>();

    /** Registers the generator class of the data type; a later one for the same type replaces it. */
    public static synchronized void put(String dataType, String className) {
        generatorClasses.put(dataType, className);
    }
}
