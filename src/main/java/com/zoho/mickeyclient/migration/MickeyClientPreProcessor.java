/*
 * Inherits all pre-processing behaviour from IAMPreProcessor and adds no members.
 */
package com.zoho.mickeyclient.migration;

import com.zoho.iam.migration.IAMPreProcessor;

public class MickeyClientPreProcessor extends IAMPreProcessor
{
	
}
