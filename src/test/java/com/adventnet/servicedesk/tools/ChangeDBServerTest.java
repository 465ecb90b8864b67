/*
 * Drives the database-switching tool against a temporary server home whose conf directory is
 * recopied from the real conf before every test. It also uses a throwaway PostgreSQL database
 * named after the process id, holding only a GLOBALCONFIG table. The tests cover three areas:
 * refusal while a server answers on the configured web port, the build check and sdpadmin password
 * replacement in createDB, and the connection checks and URLs. They also cover how
 * updateDBConfigFile writes database_params.conf and swaps the _mssql variants, and master-key
 * storage. @AfterAll drops the database and the sdpadmin role and puts server.home and server.dir
 * back.
 */
package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChangeDBServerTest {
    @TempDir
    static Path home;
    private static Path conf;
    private static final String savedHome = System.getProperty("server.home");
    /**
     * The pid suffix keeps concurrent runs against the same local PostgreSQL from using the same
     * database name.
     */
    private static final String DB = "cdbserver_test_" + ProcessHandle.current().pid();
    private static String savedRoot;

    @BeforeAll
    static void useTempServerHome() throws Exception {
        conf = Files.createDirectories(home.resolve("conf"));
        // Captured before the properties change; restore sets server.dir to this path minus its
        // last character.
        savedRoot = SDDataManager.getInstance().getRootDir();
        System.setProperty("server.home", home.toString());
        System.setProperty("server.dir", home.toString());
        // Called once the properties point at the temp home, and again in restore after they are
        // put back, so SDDataManager runs against the directories that are current at that moment.
        SDDataManager.setStandAlone(true);
        sql("postgres", "CREATE DATABASE " + DB);
        // A minimal GLOBALCONFIG table is enough for createDB to read the build number of an
        // existing database.
        sql(DB, "CREATE TABLE GLOBALCONFIG (CATEGORY VARCHAR(250), PARAMETER VARCHAR(250), PARAMVALUE VARCHAR(250))");
    }

    @BeforeEach
    void freshConf() throws Exception {
        // Several tests rewrite database_params.conf, server.xml or customer-config.xml. Recopying
        // every file keeps those edits from reaching later tests. The try block closes the
        // directory stream.
        try (var files = Files.list(Path.of(savedHome, "conf"))) {
            for (Path file : files.toList()) {
                Files.copy(file, conf.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    @AfterAll
    static void restore() throws Exception {
        // WITH (FORCE) ends any sessions still open on the database so that the drop does not
        // fail. The sdpadmin role is created by the password test.
        sql("postgres", "DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
        sql("postgres", "DROP ROLE IF EXISTS sdpadmin");
        System.setProperty("server.home", savedHome);
        System.setProperty("server.dir", savedRoot.substring(0, savedRoot.length() - 1));
        SDDataManager.setStandAlone(true);
        System.clearProperty("server.dir");
    }

    /**
     * Connects to localhost:5432 as postgres with an empty password and runs the text as one
     * execute, so several statements separated by semicolons are allowed. It returns the first
     * column of the first row when the first result is a query, and null for updates or an empty
     * result.
     */
    static String sql(String database, String statements) throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + database, "postgres", "");
             Statement stmt = conn.createStatement()) {
            if (stmt.execute(statements)) {
                ResultSet rs = stmt.getResultSet();
                return rs.next() ? rs.getString(1) : null;
            }
            return null;
        }
    }

    /**
     * Reads a file from the temp conf directory as Properties.
     */
    private static Properties load(String name) throws Exception {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(conf.resolve(name))) {
            props.load(in);
        }
        return props;
    }

    @Test
    void mainRefusesWhileTheServerRuns() throws Exception {
        // Past the refusal the MSSQL setup would fail on the missing conf variant.
        Files.delete(conf.resolve("database_params.conf_mssql"));
        byte[] before = Files.readAllBytes(conf.resolve("database_params.conf"));
        // Port 0 gives a free port. server.xml is rewritten from 8080 to that port so that the
        // tool's running-server probe reaches this socket.
        try (ServerSocket web = new ServerSocket(0)) {
            Path serverXml = conf.resolve("server.xml");
            Files.writeString(serverXml, Files.readString(serverXml).replace("\"8080\"", "\"" + web.getLocalPort() + "\""));
            // Answers a single request with a body of exactly 24 bytes,
            // "ServiceDeskServerRunning", which matches the Content-Length header.
            new Thread(() -> {
                try (Socket s = web.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                    in.read(new byte[4096]);
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: 24\r\nConnection: close\r\n\r\nServiceDeskServerRunning").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            // The arguments are key=value pairs naming the target MSSQL server. The tool must stop
            // before it touches any conf file.
            ChangeDBServer.main(new String[] {"server=mssql", "host=sqlhost", "port=1433", "user=sa", "pwd=pw", "db=sdp", "--skipPgPwdMessage"});
        }
        // A byte-for-byte identical file shows that the tool refused.
        assertArrayEquals(before, Files.readAllBytes(conf.resolve("database_params.conf")));
    }

    @Test
    void createDBAcceptsAnExistingDatabaseOnlyOfTheInstalledBuild() throws Exception {
        // The stored NEW_BUILD_NO 15130 is accepted, and the reply is exactly "\nDatabase
        // created".
        sql(DB, "DELETE FROM GLOBALCONFIG; INSERT INTO GLOBALCONFIG VALUES ('BuildNumber', 'NEW_BUILD_NO', '15130')");
        assertEquals("\nDatabase created", ChangeDBServer.createDB("postgres", "localhost", "5432", "postgres", "", DB));
        // With 14000, the database is left unconfigured, and the message names that build.
        sql(DB, "UPDATE GLOBALCONFIG SET PARAMVALUE = '14000'");
        String message = ChangeDBServer.createDB("postgres", "localhost", "5432", "postgres", "", DB);
        assertTrue(message.contains("Database server not configured because the database server is compatible to build 14000"), message);
    }

    @Test
    void bundledPostgresDefaultPasswordIsReplaced() throws Exception {
        // Recreates sdpadmin with the default password and records its hash so that a later change
        // can be detected.
        sql("postgres", "DROP ROLE IF EXISTS sdpadmin; CREATE ROLE sdpadmin LOGIN PASSWORD 'sdp@123'");
        String query = "SELECT rolpassword FROM pg_authid WHERE rolname = 'sdpadmin'";
        String defaultHash = sql("postgres", query);
        new ChangeDBServer().updateDBConfigFile("postgres", "localhost", "5432", "sdpadmin", "sdp@123", DB, false);
        // With customer-config.xml as copied, its values are "false": no password is generated,
        // and the hash stays the same.
        assertFalse(ChangeDBServer.createDB("postgres", "localhost", "5432", "sdpadmin", "sdp@123", DB).contains("auto-generated"));
        assertEquals(defaultHash, sql("postgres", query));

        Path customerConfig = conf.resolve("customer-config.xml");
        // Turning every value="false" in customer-config.xml to "true" enables the replacement.
        // Then the role's hash changes, and the password stored in database_params.conf no longer
        // decrypts to the default.
        Files.writeString(customerConfig, Files.readString(customerConfig).replace("value=\"false\"", "value=\"true\""));
        String message = ChangeDBServer.createDB("postgres", "localhost", "5432", "sdpadmin", "sdp@123", DB);
        assertTrue(message.contains("The default password for sdpadmin is auto-generated"), message);
        assertNotEquals(defaultHash, sql("postgres", query));
        assertNotEquals("sdp@123", CryptoUtil.decrypt(load("database_params.conf").getProperty("password")));
    }

    @Test
    void isDBServerRunningSaysYesOrExplainsTheFailure() throws Exception {
        // Success is the literal "yes". A missing database yields a text that contains "does not
        // exist".
        assertEquals("yes", ChangeDBServer.isDBServerRunning("postgres", "localhost", "5432", DB, "postgres", "", false));
        assertTrue(ChangeDBServer.isDBServerRunning("postgres", "localhost", "5432", "no_such_db", "postgres", "", false).contains("does not exist"));
        int closedPort;
        // The socket is opened and closed at once to obtain a port on which nothing is expected to
        // listen.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        String pg = ChangeDBServer.isDBServerRunning("postgres", "localhost", "" + closedPort, DB, "postgres", "", false);
        assertTrue(pg.contains("Please check the PostgreSQL server is running"), pg);
        String mssql = ChangeDBServer.isDBServerRunning("mssql", "localhost", "" + closedPort, DB, "sa", "pw", false);
        // The MSSQL message starts with this prefix, two spaces included.
        assertTrue(mssql.startsWith("Connection refused  exception is thrown by SQL server"), mssql);
        // With the last argument true, the MSSQL URL ends in integratedSecurity=true. A PostgreSQL
        // URL with a null database ends at the slash.
        assertEquals("jdbc:sqlserver://sqlhost:1433;databaseName=sdp;Tds=8.0;PrepareSql=3;XaEmulation=false;integratedSecurity=true;",
                ChangeDBServer.getConnectionURL("mssql", "sqlhost", "1433", "sdp", true));
        assertEquals("jdbc:postgresql://pghost:5432/", ChangeDBServer.getConnectionURL("postgres", "pghost", "5432", null, false));
    }

    @Test
    void updateDBConfigFileWritesTheServerAndSwapsTheConfVariants() throws Exception {
        ChangeDBServer tool = new ChangeDBServer();
        // getDBDetails returns a raw Map keyed HOST, PORT, DATABASE, USER and PASSWORD, with the
        // password returned decrypted.
        tool.updateDBConfigFile("postgres", "pghost", "5433", "sdpuser", "secret", "newdb", false);
        Map pg = ChangeDBServer.getDBDetails("postgres", false);
        assertEquals(List.of("pghost", "5433", "newdb", "sdpuser", "secret"),
                List.of(pg.get("HOST"), pg.get("PORT"), pg.get("DATABASE"), pg.get("USER"), pg.get("PASSWORD")));

        // For the domain login "CORP\sa", the domain is moved into the URL as domain=CORP and the
        // username becomes "sa". The password is stored encrypted.
        tool.updateDBConfigFile("mssql", "sqlhost", "1434", "CORP\\sa", "pw", "sdp", false);
        assertEquals("mssql", ChangeDBServer.getActiveDBName());
        Properties mssql = load("database_params.conf");
        assertEquals("jdbc:sqlserver://sqlhost:1434;databaseName=sdp;Tds=8.0;PrepareSql=3;XaEmulation=false;domain=CORP", mssql.getProperty("url"));
        assertEquals("sa", mssql.getProperty("username"));
        assertEquals("pw", CryptoUtil.decrypt(mssql.getProperty("password")));
        // Switching to MSSQL puts a masterkey.password entry into customer-config.xml.
        assertTrue(Files.readString(conf.resolve("customer-config.xml")).contains("masterkey.password"));
        // Even with MSSQL active, passing true still yields the PostgreSQL host pghost.
        assertEquals("pghost", ChangeDBServer.getDBDetails("postgres", true).get("HOST"));

        tool.updateDBConfigFile("postgres", "pghost", "5433", "sdpuser", "secret", "newdb", false);
        assertEquals("postgres", ChangeDBServer.getActiveDBName());
        // Switching back to PostgreSQL keeps the MSSQL settings in database_params.conf_mssql with
        // the same URL.
        assertEquals(mssql.getProperty("url"), load("database_params.conf_mssql").getProperty("url"));
        // The current PostgreSQL conf gives type 1. A file holding only a url line gives type 2
        // and fails checkPgSQL.
        assertEquals(1, ChangeDBServer.getOldDBType(conf.resolve("database_params.conf").toFile()));
        Files.writeString(conf.resolve("nopassword.conf"), "url=jdbc:postgresql://pghost:5433/newdb\n");
        assertEquals(2, ChangeDBServer.getOldDBType(conf.resolve("nopassword.conf").toFile()));
        assertFalse(ChangeDBServer.checkPgSQL(conf.resolve("nopassword.conf").toFile()));
    }

    @Test
    void updateDBConfigFileReplacesOnlyTheDatabaseNameOfTheUrl() throws Exception {
        ChangeDBServer tool = new ChangeDBServer();
        // The first write stores the database "local", which also appears inside the host
        // "localhost". The second write must change only the path part, so the URL ends in
        // localhost:5432/sdp and not in sdphost.
        tool.updateDBConfigFile("postgres", "localhost", "5432", "sdpuser", "secret", "local", false);
        tool.updateDBConfigFile("postgres", "localhost", "5432", "sdpuser", "secret", "sdp", false);
        assertEquals("jdbc:postgresql://localhost:5432/sdp", load("database_params.conf").getProperty("url"));
    }

    @Test
    void masterKeyIsSavedEncryptedAndTheDefaultStaysInTheMssqlVariant() throws Exception {
        // Putting the MSSQL variant in place as customer-config.xml makes its master key the one
        // that getDBDetails reads.
        Files.copy(conf.resolve("customer-config.xml_mssql"), conf.resolve("customer-config.xml"), StandardCopyOption.REPLACE_EXISTING);
        String defaultKey = ChangeDBServer.loadDefaultMasterKeyfrom_mssql();
        assertEquals(defaultKey, ChangeDBServer.getDBDetails("mssql", false).get("masterKey"));
        // The saved value is passed in encrypted, and getDBDetails returns it decrypted as
        // "Key#2026". The default key in the _mssql variant is left as it was.
        new ChangeDBServer().saveMasterKeyPassword(CryptoUtil.encrypt("Key#2026"));
        assertEquals("Key#2026", ChangeDBServer.getDBDetails("mssql", false).get("masterKey"));
        assertEquals(defaultKey, ChangeDBServer.loadDefaultMasterKeyfrom_mssql());
        // Both error texts end with a space. Code 1004 maps to OPEN_MASTER_KEY_FAILED, and code 1
        // maps to the preparing error.
        assertEquals("OPEN_MASTER_KEY_FAILED ", ChangeDBServer.errorMessages(1004));
        assertEquals("Error while preparing Database ", ChangeDBServer.errorMessages(1));
        // Given a connection that is already closed, checkMssqlVersion returns 0.
        Connection closed = DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + DB, "postgres", "");
        closed.close();
        assertEquals(0, ChangeDBServer.checkMssqlVersion(closed));
    }
}
