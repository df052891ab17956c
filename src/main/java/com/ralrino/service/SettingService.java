/*
 * A name-to-value store kept in one SQL table and reached through a single JDBC connection. The
 * connection is opened from the db.url property when the bean is built, and the table is created
 * if it does not exist. Reads and upserts log SQL errors and carry on, while delete passes them to
 * the caller. MERGE ... KEY is H2 syntax, which matches the jdbc:h2 URLs the tests use.
 */
package com.ralrino.service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SettingService {

    private static final Logger LOGGER = Logger.getLogger(SettingService.class);

    /**
     * This one connection is shared by every call for the whole life of the bean.
     */
    private final Connection connection;

    public SettingService(@Value("${db.url}") String dbUrl) throws SQLException {
        connection = DriverManager.getConnection(dbUrl);
        // IF NOT EXISTS lets start-up run again against a database that already has the table.
        connection.createStatement().execute("CREATE TABLE IF NOT EXISTS setting (name VARCHAR PRIMARY KEY, setting_value VARCHAR)");
    }

    public String getSettingValue(String name) {
        try (PreparedStatement statement = connection.prepareStatement("SELECT setting_value FROM setting WHERE name = ?")) {
            statement.setString(1, name);
            ResultSet result = statement.executeQuery();
            // The name is the primary key, so there is at most one row. A missing name and a
            // stored null both come back as null.
            return result.next() ? result.getString(1) : null;
        } catch (SQLException e) {
            // A failed query looks the same to the caller as a missing setting.
            LOGGER.error(e);
            return null;
        }
    }

    public void setSetting(String name, String value) {
        // Inserts a row, or replaces the value of the row with the same name. The two parameters
        // follow the table's column order: name, then setting_value.
        try (PreparedStatement statement = connection.prepareStatement("MERGE INTO setting KEY (name) VALUES (?, ?)")) {
            statement.setString(1, name);
            statement.setString(2, value);
            statement.executeUpdate();
        } catch (SQLException e) {
            // Failures are only logged, so the caller cannot tell that the value was not saved.
            LOGGER.error(e);
        }
    }

    /**
     * Reuses one prepared statement for every name. Names that do not exist are ignored and no
     * arguments means nothing runs. Under JDBC's default auto-commit, names deleted before a
     * failure stay deleted.
     */
    public void delete(String... names) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM setting WHERE name = ?")) {
            for (String name : names) {
                statement.setString(1, name);
                statement.executeUpdate();
            }
        }
    }
}
