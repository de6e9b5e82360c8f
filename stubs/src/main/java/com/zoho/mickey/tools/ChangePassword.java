// Stand-in for the framework's database password tool (com.zoho.mickey.tools.ChangePassword): checks the old password
// by a login with it, then sets the new one (ALTER ROLE) on the relational API's database.
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChangePassword {

    private static final Logger LOGGER = Logger.getLogger(ChangePassword.class.getName());

    /** True when the password was changed; false when the old one does not log in or the change failed. */
    public static boolean changePassword(DBAdapter dbAdapter, String userName, String oldPassword, String newPassword) {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            DriverManager.getConnection(c.getMetaData().getURL(), userName, oldPassword).close();
            try (Statement s = c.createStatement()) {
                dbAdapter.executeUpdate(s, "ALTER ROLE \"" + userName.replace("\"", "\"\"") + "\" WITH PASSWORD '" + newPassword.replace("'", "''") + "'");
            }
            return true;
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Password of " + userName + " not changed: " + e.getMessage());
            return false;
        }
    }
}
