package com.adventnet.persistence;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * A server folder for the patch jobs: conf (system properties, persistence configuration on PostgreSQL, database
 * parameters on a free port) and pgsql/bin, the PostgreSQL 15 programs; the cluster (pgsql/data) is made by the
 * first start. Its folders are open to the postgres user, who runs the server when the tests run as root.
 */
public final class ServerFolder {

    static final String PG_BIN = System.getProperty("test.pg.bin", "/usr/lib/postgresql/15/bin");

    private ServerFolder() {
    }

    public static Path make(Path dir, boolean startDBServer, String... configuration) throws Exception {
        Files.createDirectories(dir);
        for (Path p = dir; p != null && !p.equals(Paths.get("/tmp")) && !p.equals(p.getRoot()); p = p.getParent()) {
            Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwxr-xr-x"));
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        write(dir.resolve("conf/system_properties.conf"), "");
        write(dir.resolve("conf/Persistence/persistence-configurations.xml"), "<persistence-configurations>"
                + "<configuration name=\"DBName\" value=\"postgres\"/>"
                + "<configuration name=\"StartDBServer\" value=\"" + startDBServer + "\"/>" + String.join("", configuration)
                + "</persistence-configurations>");
        write(dir.resolve("conf/database_params.conf"), startDBServer
                ? "url=jdbc:postgresql://localhost:" + port + "/backend\nusername=postgres\npassword=postgres\n"
                : "url=" + TestDatabases.POSTGRES_URL + "\nusername=postgres\npassword=postgres\n");
        Files.createDirectories(dir.resolve("pgsql"));
        Files.createSymbolicLink(dir.resolve("pgsql/bin"), Paths.get(PG_BIN));
        return dir;
    }

    /** Runs the work on the server folder's database, started for it and stopped after. */
    public static <T> T onDatabase(Path server, java.util.concurrent.Callable<T> work) throws Exception {
        System.setProperty("server.home", server.toString());
        System.setProperty("StartDBServer", "true");
        PersistenceInitializer.initialize(server.resolve("conf").toString());
        try {
            return work.call();
        } finally {
            PersistenceInitializer.stopDB();
        }
    }

    public static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
