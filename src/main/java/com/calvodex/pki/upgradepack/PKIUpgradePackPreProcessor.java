/*
 * Guards and prepares an upgrade: preInstall rejects 32-bit JVMs, then runs the default
 * pre-upgrade tasks for both server version numbers and reports the outcome as a status code.
 */
package com.calvodex.pki.upgradepack;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DefaultPreProcessor;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.pki.util.PMPSPUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class PKIUpgradePackPreProcessor extends DefaultPreProcessor
{
	private static Logger log = Logger.getLogger(PKIUpgradePackPreProcessor.class.getName());
	private static String versionNumber = null;
	private static String kmpVersionNumber = null;
	private static boolean isWindows = false;
	private static String home = System.getProperty("user.dir");
	/**
	 * Takes server.dir, else server.home, else user.dir, skipping any value that isValid rejects.
	 */
	private static String serverHomeDir = isValid(System.getProperty("server.dir"))?System.getProperty("server.dir") : isValid(System.getProperty("server.home")) ? System.getProperty("server.home") : System.getProperty("user.dir");
	private static boolean guiMode = false;
	public static HashMap isProductionMap = new HashMap();

	@Override
	public int preInstall(Properties properties)
	{
		String osName = System.getProperty("os.name");
		osName = osName.toLowerCase();
		
		if (osName.indexOf("windows") != -1) 
		{
			isWindows = true;
		}
		
		// GUI mode is set only when the mode property is exactly "true"; these static flags are
		// never reset, so they persist across calls in the same JVM.
		if ("true".equals((String) properties.get("mode"))) 
		{
			guiMode = true;
		}
		
		if (System.getProperty("sun.arch.data.model").equals("32")) 
		{
			String migrationMessage = "Kindly migrate to 64 bit server and proceed with the upgrade";
			if (guiMode) 
			{
				migrationMessage = "Kindly migrate to 64 bit server and proceed with the upgrade";
				JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), migrationMessage, "Disclaimer", 1);
			} 
			else 
			{
				ConsoleOut.println(migrationMessage);
			}
			
			// Exits the whole JVM with status 0 after the message, so nothing below runs on a
			// 32-bit JVM.
			System.exit(0);
		}
		
		versionNumber = PMPSPUtil.getServerNumber();
		kmpVersionNumber = PMPSPUtil.getKMPServerNumber();

		try 
		{
			PMPSPUtil.doDefaultPreProcessorTasks(versionNumber);
			PMPSPUtil.doDefaultPreProcessorTasksKMP(kmpVersionNumber);
		}
		catch(Exception e) 
		{
			e.printStackTrace();
			// If either task throws, 9 is returned; a failure in the first call also skips the KMP
			// tasks. Success returns 1.
			return 9;
		}
		
		return 1;
	}

	@Override
	public void installPatch(Properties properties) throws Exception
	{
		log.log(Level.INFO, "Entering Into :: PKIUpgradePackPreProcessor :: installPatch");
	}

	class NarrowOptionPane extends JOptionPane
	{
		//getMaxCharactersPerLineCount function is used to increase the width of pop up
		@Override
		public int getMaxCharactersPerLineCount() 
		{
			// Message lines in panes of this type wrap at 125 characters.
			return 125;
		}
    }

	private static boolean isValid(Object value) 
	{
		// Treats null, the literal string "null" and the empty string as unset.
		return value != null && !value.equals("null") && !value.equals("");
	}
	
	private class ProcessWriter extends Thread 
	{
		BufferedReader breader;
	
		public ProcessWriter(BufferedReader breader) 
		{
			this.breader = breader;
		}
	
		@Override
		public void run() 
		{
			try
			{
				String line;
				while ((line = breader.readLine()) != null) 
				{ 
					log.log(Level.INFO, line);
				}
			}
			catch (IOException ioe) {
				log.log(Level.SEVERE, ioe.getMessage());
			}
		}
	}
}
