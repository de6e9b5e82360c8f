/*
 * Swaps a -Xmx100m heap flag for -Xmx256m, inserted at index 1, right after the command's first
 * element.
 */
package com.calvodex.pki.upgradepack;

import com.zoho.tools.update.installer.UMPreInvoke;

import java.util.List;
import java.util.Properties;

public class PKIUMPreInvoke extends UMPreInvoke
{
	protected void appendAdditionalOptionsToInvokePPM(List<String> commandList, Properties p)
	{
		if(commandList.contains("-Xmx100m"))
		{
			commandList.remove("-Xmx100m");
		}

		commandList.add(1, "-Xmx256m");
	}
}
