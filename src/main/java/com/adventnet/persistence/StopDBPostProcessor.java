/*
 * Stops the database after a patch install and starts it for a revert, using UpdateManagerUtil;
 * each entry point sets the message getErrorMsg reports first, then returns 1 on success or 9 on
 * any exception.
 */
package com.adventnet.persistence;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;

/***
 * Stops, after install, the DataBase server that StartDBPreProcessor started; during revert, which runs the
 * post-processors first, starts it again for the processors that follow (StartDBPreProcessor's revert stops it).
 */
public class StopDBPostProcessor implements PrePostProcessInterface {
	String error;

	@Override
	public String getErrorMsg() {
		return error;
	}

	@Override
	public Object[] getFilesToModify() {
		return null;
	}

	@Override
	public boolean isFilesToBeBackedUp() {
		return false;
	}

	@Override
	public int install(Properties prprts) {
		error = "Error occured while stoping the DB";
		try {
			UpdateManagerUtil.initializeDB();
			// stopDB stops only when this property and the StartDBServer configuration value are
			// both true, so the configuration alone decides here.
			System.setProperty("StartDBServer", "true");
			UpdateManagerUtil.stopDB();
			UpdateManagerUtil.revertToConsoleLog();
		} catch (Exception e) {
			return failed(e);
		}
		return 1;
	}

	@Override
	public int revert(Properties prprts) {
		error = "Error occured while starting the DB";
		try {
			UpdateManagerUtil.init(prprts);
			// Throws when the bin/.lock port is in use or Patch/ppm.err exists.
			UpdateManagerUtil.isDBPortFree();
			System.setProperty("UpdateOperation", String.valueOf(UpdateManagerUtil.REVERT));
			UpdateManagerUtil.initializeDB();
			// false makes later stopDB calls skip stopping, so the started database stays up.
			System.setProperty("StartDBServer", "false");
		} catch (Exception e) {
			return failed(e);
		}
		return 1;
	}

	private int failed(Exception e) {
		e.printStackTrace();
		UpdateManagerUtil.revertToConsoleLog();
		ConsoleOut.println(e.getMessage());
		return 9;
	}
}
