package com.velvira.common.jtc.repository.example;

import com.velvira.common.jtc.repository.JtcRepository;
import com.velvira.common.jtc.repository.JtcRepositoryImpl;
import com.velvira.common.jtc.repository.entity.BaseEntity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Connection settings of the example and the tests: the PostgreSQL that scripts/postgres.sh starts,
 * or the one that the environment variables JTC_DB_URL, JTC_DB_USER, JTC_DB_PASSWORD and JTC_DB_NAME name.
 */
public final class Database {

    public static final String URL = setting("JTC_DB_URL", "jdbc:postgresql://localhost:5432/");
    public static final String USER = setting("JTC_DB_USER", "postgres");
    public static final String PASSWORD = setting("JTC_DB_PASSWORD", "");
    public static final String NAME = setting("JTC_DB_NAME", "jtc");

    private Database() {
    }

    /**
     * Only an unset variable gives the fallback. A variable that is set but empty is used as it
     * stands.
     */
    private static String setting(String name, String fallback) {
        String value = System.getenv(name);
        return value == null ? fallback : value;
    }

    /**
     * A builder with the connection settings filled in.
     */
    public static <T extends BaseEntity, R extends JtcRepository<T>> JtcRepositoryImpl.Builder<T, R> builder(
            Class<T> type, Class<R> repositoryType) {
        // Read committed and four connections are defaults. The tests set them again on the
        // returned builder.
        return JtcRepositoryImpl.builder(type, repositoryType)
                .baseUrl(URL)
                .dbUsername(USER)
                .dbPassword(PASSWORD)
                .dbName(NAME)
                .dbIsolationLevel(Connection.TRANSACTION_READ_COMMITTED)
                .maxParallelConnections(4);
    }

    /**
     * Runs plain SQL, such as the tables' definitions, outside the repositories.
     */
    public static void execute(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(URL + NAME, USER, PASSWORD);
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    public static void createTables() throws SQLException {
        // The CHECK on pages is what makes the failing-save test fail.
        execute("CREATE TABLE IF NOT EXISTS book (id BIGSERIAL PRIMARY KEY, title TEXT, pages INTEGER CHECK (pages >= 0), genre TEXT)");
        // links holds an author's links as text.
        execute("CREATE TABLE IF NOT EXISTS author (id BIGSERIAL PRIMARY KEY, name TEXT, links TEXT)");
    }
}
