// Stand-in for the IAM product's data-dictionary change listener (com.zoho.iam.migration.IAMDDChangeListener): the framework's default.
package com.zoho.iam.migration;

import com.adventnet.persistence.migration.DefaultDDChangeListener;

public class IAMDDChangeListener extends DefaultDDChangeListener {
}
