/*
 * Prepares a replacement Java runtime under jre_new in the working directory by carrying state
 * over from the current jre directory. copyFiles runs the old runtime's keytool as a child process
 * to import the old cacerts keystore into the new one, with dump draining the child's output on
 * two logging threads. It then copies three native library files from the old bin directory to the
 * new one. copyFile and copyDirectory report failures only through the log.
 */
package com.calvodex.pki.upgradepack;

import com.adventnet.mfw.ConsoleOut;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PKIJREUpdator extends PKIJREUpdatorCheck
{
	private static final Logger LOGGER = Logger.getLogger(PKIJREUpdator.class.getName());
	
	public PKIJREUpdator()
	{
		super();
	}

	/**
	 * An instance is constructed only when sun.arch.data.model is "64"; on any other value main
	 * just logs and returns, and main calls nothing on the instance.
	 */
	public static void main(String[] args)
	{
		try
	    {
			LOGGER.info("Inside main method!!!");
			ConsoleOut.println("Inside main method!!!");
			LOGGER.info(System.getProperty("sun.arch.data.model"));
			ConsoleOut.println(System.getProperty("sun.arch.data.model"));
			
			boolean is64bit = System.getProperty("sun.arch.data.model").equals("64");
			
			ConsoleOut.println("is64bit::::" + is64bit);
			LOGGER.info("is64bit::::" + is64bit);
			if(is64bit)
			{
				new PKIJREUpdator();
			}
	    } 
		catch (Exception exception) 
	    {
	      exception.printStackTrace();
	    }
	}

	/**
	 * All paths come from user.dir, so the working directory must be the server home. A failed
	 * keystore merge is logged and does not stop the library copies that follow.
	 */
	@Override
	protected void copyFiles() throws IOException  
	{
		String serverHome = System.getProperty("user.dir");
		String separator = File.separator;

		String oldJreDir = serverHome + separator + "jre" + separator;
	    String newJreDir = serverHome + separator + "jre_new" + separator;

	    String libSecCACerts = "lib" + separator + "security" + separator + "cacerts";
	    String oldCACert = oldJreDir + libSecCACerts;
	    String newCACert = newJreDir + libSecCACerts;
	    
	    LOGGER.log(Level.INFO, "new jre directory : " + newJreDir);
	    
	    try
	    {
	    	String keytoolStr = "." + separator + "jre" + separator + "bin" + separator + "keytool";
	    	String keytool = new File(keytoolStr).getCanonicalPath();
	    	String importStr = "-importkeystore";
	    	String srcCert = "-srckeystore";
	    	String destCert = "-destkeystore";
	    	String srcCertType = "-srcstoretype";
	    	String destCertType = "-deststoretype";
	    	String srcCertPass = "-srcstorepass";
	    	String destCertPass = "-deststorepass";
	    	String certType = "JKS";
	    	String certPass = "changeit";
	    	String noPrompt = "-noprompt";
	    	LOGGER.log(Level.INFO, "Going to merge cacerts");
	    	// Builds an importkeystore call from the old cacerts to the new one, both typed JKS
	    	// with the same store password; -noprompt keeps keytool from stopping to ask for
	    	// confirmation.
	    	List<String> commands = new ArrayList<>();
	    	commands.add(keytool);
	    	commands.add(importStr);
	    	commands.add(srcCert);
	    	commands.add(oldCACert);
	    	commands.add(destCert);
	    	commands.add(newCACert);
	    	commands.add(srcCertType);
	    	commands.add(certType);
	    	commands.add(destCertType);
	    	commands.add(certType);
	    	commands.add(srcCertPass);
	    	commands.add(certPass);
	    	commands.add(destCertPass);
	    	commands.add(certPass);
	    	commands.add(noPrompt);
	    	LOGGER.log(Level.INFO, "Going to execute :: {0}", commands);
	    	ProcessBuilder processBuilder = new ProcessBuilder(commands);
	    	Process proc = processBuilder.start();
	    	try
	    	{
	    		// Both output streams are drained so keytool cannot block on a full pipe. The exit
	    		// code is checked, so "cacerts updated" is logged only when keytool succeeds.
	    		dump(proc);
	    		int exitCode = proc.waitFor();
	    		if (exitCode != 0)
	    		{
	    			throw new IOException("keytool exited with status " + exitCode);
	    		}
	    	} 
	    	finally
	    	{
	    		// destroy runs even when waitFor is interrupted or the exit check throws; after a
	    		// normal exit it has no effect on the finished process.
	    		proc.destroy();
	    	}
	    	LOGGER.log(Level.INFO, "cacerts updated");	    	
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    	LOGGER.info("Exception occured while deleting adding DigiCerts certificates to cacerts");
	    }
	    
	    // Each file gets its own try block, so a missing or unreadable file is logged and the
	    // remaining files are still attempted.
	    String[] files ={"DotNetWindows.dll","Microsoft.Win32.TaskScheduler.dll","System.Management.Automation.dll"};
	    for(String file : files)
	    {
	    	try 
	        {
	          File srcFile = new File(oldJreDir + separator + "bin" + separator + file);
	          File destFile = new File(newJreDir + separator + "bin" + separator + file);
	          copyFile(srcFile, destFile);
	          LOGGER.info(file + " copied succcessfully to jre_new");
	        }
	        catch (Exception e) 
	        {
	          LOGGER.info("Exception occured while copying dll files to new jre" + e.getMessage());
	        }
	    }
	}
	
	/**
	 * Logs each line of one child stream until the process closes it; a read error is logged and
	 * ends the thread.
	 */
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
					LOGGER.info(line);
				}
			}
			catch (IOException ioe) {
				LOGGER.severe(ioe.getMessage());
			}
		}
	}

	/**
	 * Starts one reader for stdout and one for stderr, then returns at once; the threads are not
	 * joined, so output may still be logging after waitFor returns.
	 */
	private void dump(Process process) 
	{
		ProcessWriter pw1 = new ProcessWriter(new BufferedReader(new InputStreamReader(process.getInputStream())));
		ProcessWriter pw2 = new ProcessWriter(new BufferedReader(new InputStreamReader(process.getErrorStream())));
	
		pw1.start();
		pw2.start();
	}
	
  /**
   * Overwrites dest with source's bytes in 1024-byte chunks until read returns -1; any failure is
   * logged and swallowed, so the caller gets no signal.
   */
  protected void copyFile(File source, File dest) 
  {
    InputStream in = null;
	OutputStream out = null;
    try 
    {
      if (!dest.exists()) 
      {
        dest.createNewFile();
      }
      in = new FileInputStream(source);
      out = new FileOutputStream(dest);
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0) 
      {
        out.write(buf, 0, len);
      }
    }
    catch (Exception e) 
    {
      LOGGER.severe(e.getMessage());
    } 
    finally 
    {
      try 
      {
    	  in.close();
    	  out.close();
      }
      catch (Exception e) 
      {
    	  LOGGER.severe(e.getMessage());
      }
    }
  }
  
  /**
   * mkdir creates only the last level, so destDir's parent must exist; sourceDir must be a
   * readable directory, since listFiles otherwise returns null and the loop throws.
   */
  protected void copyDirectory(File sourceDir, File destDir)  throws IOException 
  {
    LOGGER.info(">> copyDirectory Source : " + sourceDir.toString());
    LOGGER.info(">> copyDirectory dest : " + destDir.toString());
    if (!destDir.exists()) {
      destDir.mkdir();
    }
    File[] children = sourceDir.listFiles();
    for (File sourceChild : children) 
    {
      String name = sourceChild.getName();
      File destChild = new File(destDir, name);
      if (sourceChild.isDirectory()) 
      {
        copyDirectory(sourceChild, destChild);
      } 
      else 
      {
        copyFile(sourceChild, destChild);
      }
    }
  }
}
