package com.adventnet.persistence;

/**
 * A step of the application run at the persistence service's start, after the dictionaries and the personality
 * configuration are loaded and before the schema browser is marked ready; named by the service's Preprocessor
 * attribute, made with its public no-argument constructor.
 */
public interface PersistencePreprocessor {

    void initialize() throws Exception;
}
