package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** Helpers of the persistence layer: its encrypted settings, the database password, table order. */
public class PersistenceUtil {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** A random string of letters and digits. */
    public static String generateRandomValue(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < length; i++) {
            value.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return value.toString();
    }

    /** The configurations kept encrypted in the configuration files. */
    public static List<String> getEncryptedConfigurations() {
        return Arrays.asList("ECTag", "LVInstance");
    }

    /** The properties of the mssql configuration kept encrypted. */
    public static List<String> getEncryptedSqlServerProps() {
        return Arrays.asList("password");
    }

    /** The provider of the database password of database_params.conf (one for every database type). */
    public static DBPasswordProvider getDBPasswordProvider(String dbType) {
        return new DBPasswordProvider();
    }

    /**
     * The password of database_params.conf: kept encrypted with the crypt tag in use and the configured cryptAlgo;
     * a password that is not such a cipher text reads as itself.
     */
    public static class DBPasswordProvider {

        private static int algorithm() {
            String algorithm = PersistenceInitializer.getConfigurationValue("cryptAlgo");
            return EnDecryptUtil.getIntValueForAlgorithm(algorithm == null ? "des" : algorithm);
        }

        /** Properties "password" and "algorithm" (an Integer): the password decrypted with that algorithm. */
        public String getPassword(Properties props) {
            return CryptoUtil.decrypt(props.getProperty("password"), (Integer) props.get("algorithm"));
        }

        public String getPassword(String password) {
            return password == null ? null : CryptoUtil.decrypt(password, algorithm());
        }

        public String getEncryptedPassword(String password) {
            return CryptoUtil.encrypt(password, algorithm());
        }
    }

    /** Rewrites the password line of database_params.conf, leaving the other lines as they are. */
    public static void updatePasswordInDBConf(String password) throws Exception {
        Path file = Paths.get(PersistenceInitializer.getDBParamsFilePath());
        List<String> lines = new ArrayList<>();
        boolean found = false;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.trim().startsWith("password=") || line.trim().startsWith("password ")) {
                line = "password=" + password;
                found = true;
            }
            lines.add(line);
        }
        if (!found) {
            lines.add("password=" + password);
        }
        Files.write(file, lines, StandardCharsets.UTF_8);
    }

    /** The tables in the order of their references: a table after those it refers to. */
    public static List<String> sortTables(List<String> tableNames) {
        List<String> order = new ArrayList<>();
        for (String tableName : tableNames) {
            addInOrder(tableName, tableNames, order, new ArrayList<>());
        }
        return order;
    }

    private static void addInOrder(String tableName, List<String> tableNames, List<String> order, List<String> visiting) {
        if (order.contains(tableName) || visiting.contains(tableName) || !tableNames.contains(tableName)) {
            return;
        }
        visiting.add(tableName);
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td != null) {
            td.getForeignKeyList().forEach(fk -> addInOrder(fk.getMasterTableName(), tableNames, order, visiting));
        }
        order.add(tableName);
    }
}
