package com.adventnet.persistence.xml;

/** A handler of conf files named in a ConfFile row's HANDLERCLASS; the framework's own conf files name these. */
public interface ConfigurationPopulationHandler extends com.adventnet.persistence.ConfigurationPopulationHandler {
}
