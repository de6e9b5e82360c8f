package com.adventnet.persistence;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the PostgreSQL data upgrade (PostgresPreProcessor): progress lines, the host address, the root check,
 * and the run of a dump-and-restore script.
 */
public class PGUpdateUtil {

    private static final Logger LOGGER = Logger.getLogger(PGUpdateUtil.class.getName());
    private static final boolean isWindows = System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("windows");

    /** "Upgrading PostgreSQL [from <current> to <patch>]" with the message; a flagged step moves the progress one percent. */
    public static void showStatus(String msg, boolean changeProgressBarStatus, Properties prop, String currentVersSuffix, String patchVersSuffix) {
        String status = "Upgrading PostgreSQL"; //No i18n
        if (currentVersSuffix != null && patchVersSuffix != null) {
            status += " from " + currentVersSuffix + " to " + patchVersSuffix; //NO i18n
        }
        UpdateManagerUtil.showProgressMessage(msg, status, UpdateManagerUtil.getCurrentCompletedPercentage() + (changeProgressBarStatus ? 1 : 0), prop);
    }

    /** "localhost" as its address; any other name as it is. */
    public static String getHostAddress(String hostName) throws UnknownHostException {
        if (hostName != null && hostName.equals("localhost")) {
            return InetAddress.getByName(hostName).getHostAddress();
        }
        return hostName;
    }

    /** Whether this process runs with user id 0 (id -u), as root does. */
    public static boolean isCurrentUserLinuxRootUser() throws IOException, InterruptedException {
        Process id = new ProcessBuilder("id", "-u").start();
        String uid = new BufferedReader(new InputStreamReader(id.getInputStream())).readLine();
        id.waitFor();
        return uid != null && uid.trim().equals("0");
    }

    /**
     * Runs the script (sh, or cmd /c) in its folder with PGPASSWORD the database user's password (else the super
     * user's). Each output line is logged; a line holding one of errMsg (any case) and none of ignoreMsg sets errflag.
     * True when the script exits with 0 and no such line came; an IOException when it cannot be run.
     */
    public static boolean execPgUpgradeScript(File script, Properties dbParams, List<String> errMsg, List<String> ignoreMsg, AtomicBoolean errflag) throws IOException {
        List<String> command = new ArrayList<>();
        if (isWindows) {
            command.add("cmd"); //NO I18N
            command.add("/c"); //NO I18N
        } else {
            command.add("sh"); //NO I18N
        }
        command.add(script.getAbsolutePath());
        String password = dbParams.getProperty("password");
        Properties env = new Properties();
        env.setProperty("PGPASSWORD", password != null && !password.isEmpty() ? password : dbParams.getProperty("superuserpassword", ""));
        Process process = UpdateManagerUtil.executeCommand(command, env, script.getParentFile());
        try {
            Thread errors = new Thread(() -> scan(new BufferedReader(new InputStreamReader(process.getErrorStream())), errMsg, ignoreMsg, errflag));
            errors.start();
            scan(new BufferedReader(new InputStreamReader(process.getInputStream())), errMsg, ignoreMsg, errflag);
            int exit = process.waitFor();
            errors.join();
            LOGGER.log(Level.INFO, "{0} exited with {1}, error lines: {2}", new Object[] {script, exit, errflag.get()});
            return exit == 0 && !errflag.get();
        } catch (InterruptedException e) {
            throw new IOException("Interrupted while running " + script, e);
        } finally {
            process.destroy();
        }
    }

    private static void scan(BufferedReader output, List<String> errMsg, List<String> ignoreMsg, AtomicBoolean errflag) {
        try (BufferedReader in = output) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                LOGGER.info(line);
                String lower = line.toLowerCase(Locale.ENGLISH);
                if (errMsg.stream().anyMatch(lower::contains) && ignoreMsg.stream().noneMatch(lower::contains)) {
                    errflag.set(true);
                }
            }
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot read the script's output", e);
        }
    }
}
