package com.adventnet.persistence.xml;

/**
 * The dynamic value handler that OpmDOXMLChangeListener puts in place of MsgGroupToPage.PAGE_ID's handler while a
 * patch updates conf/OpManager/do/UIPages.xml. Nothing in this program reads handler objects back, so it holds no
 * members.
 */
public class UIPagesPPMDynamicValueHandler {
}
