// Stand-in for the framework's listener of meta-dd.xml changes (com.adventnet.persistence.migration.MetaDDListener).
package com.adventnet.persistence.migration;

/** The listener DefaultPostProcessor names for the changes of the framework's own meta-dd.xml: it lets each be made. */
public class MetaDDListener extends DefaultDDChangeListener {
}
