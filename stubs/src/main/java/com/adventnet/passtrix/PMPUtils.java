// Stand-in for the product's user helpers (com.adventnet.passtrix.PMPUtils): whether a user's password is its login
// name, by the framework's tables AaaLogin, AaaAccount, AaaAccPassword and AaaPassword (PASSWORD the hex digest, by
// ALGORITHM, of SALT followed by the password).
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PMPUtils {

    public static boolean isLoginUsernameAsPassword(Long userId) throws Exception {
        String sql = "SELECT l.NAME, p.PASSWORD, p.ALGORITHM, p.SALT FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
                + " JOIN AaaAccPassword ap ON ap.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaPassword p ON p.PASSWORD_ID = ap.PASSWORD_ID WHERE l.USER_ID = ?";
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String salt = rs.getString(4) == null ? "" : rs.getString(4);
                    byte[] digest = MessageDigest.getInstance(rs.getString(3)).digest((salt + rs.getString(1)).getBytes(StandardCharsets.UTF_8));
                    StringBuilder hex = new StringBuilder();
                    for (byte b : digest) {
                        hex.append(String.format("%02x", b));
                    }
                    if (hex.toString().equalsIgnoreCase(rs.getString(2))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
