package com.adventnet.persistence;

/** The default handler of a module's conf files (XmlDoListener): the one of com.adventnet.persistence.xml. */
public class DataAccessPopulationHandler extends com.adventnet.persistence.xml.DataAccessPopulationHandler {
}
