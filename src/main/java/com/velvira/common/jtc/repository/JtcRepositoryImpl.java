/*
 * Runs each repository operation by building its SQL with the inherited query builders and
 * executing it inside an inherited wrapper, which takes a connection slot, hands over a fresh
 * statement, closes both afterwards and wraps any failure in JtcRepositoryException. All reads go
 * through fetch; fetchOne and fetchAll only narrow its result or drop the condition. The Builder
 * creates the repository reflectively: it instantiates the given repository class, writes the
 * configuration into private fields declared two superclass levels up, then calls makeReadyToUse,
 * which must come last because it sizes the connection semaphore and caches the field maps from
 * those values.
 */
package com.velvira.common.jtc.repository;

import com.velvira.common.jtc.repository.annotations.Table;
import com.velvira.common.jtc.repository.entity.BaseEntity;
import com.velvira.common.jtc.repository.exception.JtcRepositoryException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Fixing the second type parameter to Integer makes returnTypeActionWrapper hand back the row
 * count of executeUpdate.
 */
public class JtcRepositoryImpl <T extends BaseEntity> extends JtcCore<T, Integer> implements JtcRepository<T> {

    @Override
    public void delete(String queryData, Object... args) {

        // A null condition is rejected before any connection slot is taken.
        Objects.requireNonNull(queryData);

        voidActionWrapper((connection, statement) -> {
            // Built inside the lambda, so any failure while building the query is wrapped in
            // JtcRepositoryException and the slot is still released.
            String deleteQuery = createDeleteQuery(queryData, args);
            statement.execute(deleteQuery);
        });
    }

    @Override
    public int update(T instance, String queryData, Object... args) {

        Objects.requireNonNull(instance);

        // Built outside the wrapper, so a missing Table annotation throws NullPointerException
        // directly, before a connection is opened.
        String updateQuery = createUpdateQuery(instance, queryData, args);

        return returnTypeActionWrapper((connection, statement) ->
                statement.executeUpdate(updateQuery));
    }

    @Override
    public List<T> saveAll(List<T> instances) throws JtcRepositoryException {

        Objects.requireNonNull(instances);

        // The same empty list is returned without a database call, so an INSERT with no value rows
        // is never built.
        if(instances.isEmpty()) return instances;

        List<T> result = saveActionWrapper((connection, statement) -> {
            String insertQuery = createInsertQuery(instances);
            // RETURN_GENERATED_KEYS lets saveActionWrapper read getGeneratedKeys and build one
            // entity per key row; only columns whose labels match a mapped field are set.
            statement.execute(insertQuery, Statement.RETURN_GENERATED_KEYS);
        });
        // No generated key rows gives null here, not an empty list.
        return result.isEmpty() ? null : result;
    }

    @Override
    public T save(T instance) throws JtcRepositoryException {

        Objects.requireNonNull(instance);

        List<T> result = saveActionWrapper((connection, statement) -> {
            String insertQuery = createInsertQuery(List.of(instance));
            statement.execute(insertQuery, Statement.RETURN_GENERATED_KEYS);
        });
        // Only the first generated key row is used, so one inserted instance yields at most one
        // returned object.
        return result.isEmpty() ? null : result.get(0);
    }

    @Override
    public T fetchOne(String queryData, Object... args) throws JtcRepositoryException {
        List<T> list = fetch(queryData, args);
        // All matching rows are loaded and then all but the first are dropped, since the select
        // has no row limit.
        return list.stream().findFirst().orElse(null);
    }

    @Override
    public List<T> fetchAll() throws JtcRepositoryException {
        // A null condition makes createSelectQuery append no clause, so every row of the table is
        // read.
        return fetch(null);
    }

    @Override
    public List<T> fetch(String queryData, Object... args) throws JtcRepositoryException {

        return returnListActionWrapper(((connection, statement) -> {
            String selectQuery = createSelectQuery(queryData, args);
            ResultSet resultSet = statement.executeQuery(selectQuery);
            // The result set is parsed inside the lambda because the wrapper closes the statement
            // and connection in its finally block once the lambda returns.
            return parseResultSet(new LinkedList<>(), resultSet);
        }));
    }

    @Override
    public Class<T> type() {
        return type;
    }

    public static <T extends BaseEntity, R extends JtcRepository<T>> Builder<T, R> builder(Class<T> dtoType, Class<R> repositoryType) {
        return new Builder<>(dtoType, repositoryType);
    }

    public static class Builder<T extends BaseEntity, R extends JtcRepository<T>> {

        private String url;

        private String username;

        private String password;

        private String dbName;

        private int isolationLevel;

        private int maxParallelConnections;

        private final Class<T> type;

        private final Class<R> repositoryType;

        /**
         * If need to log all SQL queries at debug level
         */
        private boolean logQuery;

        /**
         * If need to print to console all SQL queries
         */
        private boolean printQuery;

        public Builder(Class<T> type, Class<R> repositoryType) {

            // Checking Table here makes an unmapped entity type fail at builder creation rather
            // than at build or first query.
            Table tableParams = type.getAnnotation(Table.class);
            Objects.requireNonNull(tableParams, Table.class.getName() + " required");

            this.type = type;
            this.repositoryType = repositoryType;
        }

        public Builder<T, R> baseUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder<T, R> dbUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder<T, R> dbPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder<T, R> dbName(String dbName) {
            this.dbName = dbName;
            return this;
        }

        /**
         * The Integer is unboxed, so passing null throws NullPointerException.
         */
        public Builder<T, R> dbIsolationLevel(Integer isolationLevel) {
            this.isolationLevel = isolationLevel;
            return this;
        }

        public Builder<T, R> maxParallelConnections(Integer maxParallelConnections) {
            // This must be positive: it becomes the permit count of the semaphore, and with the
            // default 0 createConnection waits for a permit forever.
            this.maxParallelConnections = maxParallelConnections;
            return this;
        }

        public Builder<T, R> logQuery(boolean logQuery) {
            this.logQuery = logQuery;
            return this;
        }

        public Builder<T, R> printQuery(boolean printQuery) {
            this.printQuery = printQuery;
            return this;
        }

        public R build() throws JtcRepositoryException {

            try {
                // getDeclaredConstructor without setAccessible needs a no-argument constructor
                // accessible from this package.
                @SuppressWarnings("unchecked")
                R instance = (R) repositoryType.getDeclaredConstructor().newInstance();
                // The repository type is expected to extend JtcRepositoryImpl directly,
                // so two levels up is JtcCore, which declares the fields set below.
                Class<? super R> coreType = repositoryType.getSuperclass().getSuperclass();

                Field typeField = coreType.getDeclaredField("type");
                Field urlField = coreType.getDeclaredField("url");
                Field usernameField = coreType.getDeclaredField("username");
                Field passwordField = coreType.getDeclaredField("password");
                Field dbNameField = coreType.getDeclaredField("dbName");
                Field isolationLevelField = coreType.getDeclaredField("isolationLevel");
                Field maxParallelConnectionsField = coreType.getDeclaredField("maxParallelConnections");
                Field replacementServiceField = coreType.getDeclaredField("replacementService");
                Field logQueryField = coreType.getDeclaredField("logQuery");
                Field printQueryField = coreType.getDeclaredField("printQuery");
                Method makeReadyToUse = coreType.getDeclaredMethod("makeReadyToUse");

                typeField.setAccessible(true);
                urlField.setAccessible(true);
                usernameField.setAccessible(true);
                passwordField.setAccessible(true);
                dbNameField.setAccessible(true);
                isolationLevelField.setAccessible(true);
                maxParallelConnectionsField.setAccessible(true);
                replacementServiceField.setAccessible(true);
                logQueryField.setAccessible(true);
                printQueryField.setAccessible(true);

                typeField.set(instance, type);
                urlField.set(instance, url);
                usernameField.set(instance, username);
                passwordField.set(instance, password);
                dbNameField.set(instance, dbName);
                isolationLevelField.set(instance, isolationLevel);
                maxParallelConnectionsField.set(instance, maxParallelConnections);
                // A new replacement service is created from the field's declared type through its
                // public no-argument constructor, so each built repository gets its own.
                replacementServiceField.set(instance, replacementServiceField.getType().getConstructor().newInstance());
                logQueryField.set(instance, logQuery);
                printQueryField.set(instance, printQuery);

                makeReadyToUse.setAccessible(true);
                // Exceptions thrown inside makeReadyToUse, such as the one from findIdField when
                // the type has no Id field, arrive wrapped in InvocationTargetException.
                makeReadyToUse.invoke(instance);

                return instance;
            } catch (InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchFieldException | NoSuchMethodException e) {
                // Every reflective failure, including a repository type whose grandparent does not
                // declare these fields, surfaces as JtcRepositoryException.
                throw new JtcRepositoryException(e);
            }
        }


    }
}
