package com.calvodex.pki.upgradepack;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The JRE update step of an upgrade, run in the server home (the working directory): when the upgrade has laid a new
 * JRE in jre_new beside the running jre, the subclass's copyFiles carries the old JRE's state into it.
 */
public abstract class PKIJREUpdatorCheck
{
	private static final Logger LOGGER = Logger.getLogger(PKIJREUpdatorCheck.class.getName());

	public PKIJREUpdatorCheck()
	{
		File newJre = new File(System.getProperty("user.dir"), "jre_new");
		if (!newJre.isDirectory())
		{
			LOGGER.info("No jre_new folder in " + System.getProperty("user.dir") + ": nothing to update");
			return;
		}
		try
		{
			copyFiles();
		}
		catch (IOException e)
		{
			LOGGER.log(Level.SEVERE, "Updating jre_new failed", e);
			throw new IllegalStateException("Updating jre_new failed", e);
		}
	}

	protected abstract void copyFiles() throws IOException;
}
