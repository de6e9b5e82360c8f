// Stand-in for the IAM product's patch pre-processor (com.zoho.iam.migration.IAMPreProcessor): the framework's own.
package com.zoho.iam.migration;

import com.adventnet.persistence.DefaultPreProcessor;

public class IAMPreProcessor extends DefaultPreProcessor {
}
