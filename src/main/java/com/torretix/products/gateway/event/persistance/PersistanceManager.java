/*
 * Looks up the gateway data source, prepares its schema at start, and then hands out connections
 * from it. initialize() must run before getConnection(), which otherwise fails on a null data
 * source. initialize() looks the source up under java:comp/env, reads schema.sql from the class
 * path and runs its statements one at a time.
 */
package com.torretix.products.gateway.event.persistance;

import com.torretix.products.gateway.util.GatewayException;
import com.torretix.products.gateway.util.LoggerUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * The gateway's database: the JNDI data source named DS_NAME (under java:comp/env), whose
 * schema (schema.sql) is applied at start.
 */
public class PersistanceManager {
    private static Logger debugLogger = LoggerUtil.getDebugLogger(PersistanceManager.class);

    /** JNDI name of the data source; set from the web.xml context parameter DS_NAME at start. */
    public static String DS_NAME = "jdbc/gatewayDS";

    private static PersistanceManager instance = null;
    private DataSource dataSource;

    private PersistanceManager() {
    }

    public static synchronized PersistanceManager getInstance() {
        if (instance == null) {
            instance = new PersistanceManager();
        }
        return instance;
    }

    public void initialize() throws GatewayException {
        try {
            dataSource = (DataSource)new InitialContext().lookup("java:comp/env/" + DS_NAME);
            StringBuffer schema = new StringBuffer();
            // getResourceAsStream returns null when schema.sql is not on the class path. The
            // reader then throws, and the catch below turns that into a GatewayException.
            InputStream in = PersistanceManager.class.getResourceAsStream("/schema.sql");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line = reader.readLine();
            while (line != null) {
                schema.append(line).append("\n");
                line = reader.readLine();
            }
            reader.close();
            Connection connection = getConnection();
            try {
                Statement statement = connection.createStatement();
                // Statements are split on every ;, so schema.sql must not hold a ; anywhere but
                // between statements. Blank pieces, such as the text after the last ;, are
                // skipped.
                StringTokenizer statements = new StringTokenizer(schema.toString(), ";");
                while (statements.hasMoreTokens()) {
                    String sql = statements.nextToken().trim();
                    if (sql.length() > 0) {
                        statement.execute(sql);
                    }
                }
                statement.close();
            }
            finally {
                connection.close();
            }
            debugLogger.info("Data source " + DS_NAME + " ready.");
        }
        catch (Exception e) {
            // Any failure, from the JNDI lookup to a schema statement, becomes a GatewayException.
            // That exception stops GatewayApplication.initialize() before the event manager
            // starts.
            throw new GatewayException(e);
        }
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }
}
