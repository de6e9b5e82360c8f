package com.adventnet.persistence;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JOptionPane;

/***
 * Stars the DataBse server during install process and stops during revert process the DB server
 * 
 */

public class StartDBPreProcessor implements PrePostProcessInterface {
	String error;
	/**
	 * getter for error message 
	 */

	@Override
	public String getErrorMsg() {
		return error;
	}

	/**
	 * Getter for modified file which Returns the null value
	 */

	@Override
	public Object[] getFilesToModify() {
		return null;
	}

	/**
	 * Install method for starting DB server
	 * 
	 * @returnVal Returns the value 1
	 * @param prprts(Properties)
	 * 
	 */

	@Override
	public int install(Properties prprts) {	
		int returnVal = 1;
		error = "Error occured while starting the DB";
		try {
			UpdateManagerUtil.init(prprts);
			// Any failure here ends the JVM with status 0, without returning an error code.
			UpdateManagerUtil.isDBPortFree();
		} catch (Exception e) {
			e.printStackTrace();
			UpdateManagerUtil.revertToConsoleLog();
			System.exit(0);
		}
		try {
			// Install sets 1 before initializeDB; revert sets 2.
			System.setProperty("UpdateOperation",String.valueOf(1));
			UpdateManagerUtil.initializeDB();
			System.setProperty("StartDBServer", "false");
		} catch (Exception e) {
			e.printStackTrace();
			UpdateManagerUtil.revertToConsoleLog();
			String errorMsg = e.getMessage();
			// Substituted only when pgsql.patch.install.status is true and the message contains
			// the phrase, matched in lower case.
			if ((Boolean.valueOf(
					System.getProperty("pgsql.patch.install.status", "false"))) && errorMsg != null && errorMsg.toLowerCase(Locale.ENGLISH).contains("database creation failed"))
			{
				errorMsg = "Postgres DB startup failed. Please reinstall the patch once again.";
			} else
			{
				errorMsg = e.getMessage();
			}
			// Shows a dialog when a display is available, otherwise prints to the console.
			if (!GraphicsEnvironment.isHeadless()) {
				JOptionPane.showMessageDialog((Component) null, errorMsg);
			}
			else {
				ConsoleOut.println(errorMsg);
			}
			System.exit(1);
		}
		// Always 1: every failure exits instead of returning.
		return returnVal;
	}

	/**
	 * Returns the true value
	 */
	@Override
	public boolean isFilesToBeBackedUp() {
		return true;
	}

	/**
	 * Revert method for stoping DB server during revert process
	 * The process exits when an error occures during reverting process otherwise it returns value 1
	 * @param prprts
	 * @return
	 */

	@Override
	public int revert(Properties prprts) {
		error = "Error occured while stoping the DB";
		int returnVal = 1;
		try {
			System.setProperty("UpdateOperation", String.valueOf(2));
			UpdateManagerUtil.initializeDB();
			System.setProperty("StartDBServer", "true");
			UpdateManagerUtil.stopDB();
			// Console logging is restored on success too, unlike install.
			UpdateManagerUtil.revertToConsoleLog();
		} catch (Exception e) {
			e.printStackTrace();
			UpdateManagerUtil.revertToConsoleLog();
			if (!GraphicsEnvironment.isHeadless()) {
				JOptionPane.showMessageDialog((Component) null, e.getMessage());
			}
			else {
				ConsoleOut.println(e.getMessage());
			}
			System.exit(1);
		}
		return returnVal;
	}

}
