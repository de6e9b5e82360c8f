// Stand-in for the IAM product's DO-XML change listener (com.zoho.iam.migration.IAMDOXMLChangeListener): the framework's default.
package com.zoho.iam.migration;

import com.adventnet.persistence.migration.DefaultDOXMLChangeListener;

public class IAMDOXMLChangeListener extends DefaultDOXMLChangeListener {
}
