package com.velvira.common.jtc.repository;

import com.velvira.common.jtc.repository.annotations.Id;
import com.velvira.common.jtc.repository.annotations.LinkedCollection;
import com.velvira.common.jtc.repository.annotations.Table;
import com.velvira.common.jtc.repository.annotations.TableField;
import com.velvira.common.jtc.repository.annotations.TransformType;
import com.velvira.common.jtc.repository.entity.BaseEntity;
import com.velvira.common.jtc.repository.exception.JtcRepositoryException;
import com.velvira.common.jtc.repository.function.CheckedBiConsumer;
import com.velvira.common.jtc.repository.function.CheckedBiFunction;
import com.velvira.common.jtc.repository.service.ReplacementService;
import com.velvira.common.jtc.repository.type.Transformer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Core of the repository: builds SQL queries for the entity type and runs them
 * on a new connection per action.
 * @param <T> entity type
 * @param <S> type of the single value returned by {@link #returnTypeActionWrapper}
 */
@SuppressWarnings("unused")
class JtcCore<T extends BaseEntity, S>  {

    /**
     * Passed to Connection.setTransactionIsolation on every new connection; expects one of the
     * Connection.TRANSACTION_* constants.
     */
    private static final Logger log = Logger.getLogger(JtcCore.class);
    /**
     * Used for creating instances from ResultSet data
     */
    protected Class<T> type;

    /**
     * Cached fields and their db names
     */
    protected Map<String, Field> typeFields;

    /**
     * Cached field with {@link Id} annotation, may be only one
     */
    private Field idField;

    private String url;

    private String username;

    private String password;

    private String dbName;

    private int isolationLevel;

    /**
     * Permit count of the semaphore, so it caps how many connections this repository holds at
     * once. Left at 0, every action waits on acquire until interrupted.
     */
    private int maxParallelConnections;

    private boolean logQuery;

    private boolean printQuery;

    private Semaphore semaphore;

    protected ReplacementService replacementService;

    /**
     * Use {@link JtcRepositoryImpl.Builder} for creating {@link JtcCore} instance.
     */
    protected JtcCore() {
    }

    /**
     * Called by the builder after all fields are set; caches important data, for example {@link JtcCore#idField}
     */
    private void makeReadyToUse() {
        // Runs only after the builder has set type and maxParallelConnections by reflection.
        // findIdField throws NoSuchElementException when the type declares no Id field, so no
        // repository is built for such a type.
        semaphore = new Semaphore(maxParallelConnections);
        this.typeFields = createFieldMap(type);
        this.idField = findIdField(type);
    }

    /**
     * @param connection connection instance
     * @return new statement
     * @throws SQLException something went wrong
     */
    private Statement createStatement(Connection connection) throws SQLException {
        return connection.createStatement();
    }

    /**
     * Waits for a free connection slot and opens a new connection.
     * @return new connection instance
     * @throws SQLException something went wrong
     * @throws InterruptedException interrupted while waiting for a free slot
     */
    private Connection createConnection() throws SQLException, InterruptedException {

        // One permit per open connection. Every path past this line releases it exactly once: on a
        // failed open through closeConnection below, otherwise in the wrapper's finally. That
        // finally skips the release when its connection variable was never assigned.
        semaphore.acquire();

        Connection connection = null;
        try {
            connection = DriverManager.getConnection(getDbUrl(), username, password);

            connection.setTransactionIsolation(isolationLevel);
            // With autocommit every executed statement commits on its own; a multi-row insert is
            // still a single statement.
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            closeConnection(connection, null);
            throw e;
        }

        return connection;
    }

    /**
     * Closes what is open and gives the connection slot back, also when closing fails.
     */
    private void closeConnection(Connection connection, Statement statement) {

        try {
            if(statement != null && !statement.isClosed()) statement.close();
            if(connection != null && !connection.isClosed()) connection.close();
        } catch (SQLException e) {
            throw new JtcRepositoryException(e);
        } finally {
            // Released in finally so a failing close cannot keep a permit and shrink the number of
            // usable connections.
            semaphore.release();
        }
    }

    /**
     * @return base url joined with db name, example: jdbc:driver://localhost:5432/dbName
     */
    private String getDbUrl() {
        return url+ (url.endsWith("/") ? "" : "/") + dbName;
    }

    /**
     * Method converting db values to DTO fields data; a column that maps to no field is skipped
     * @param value data from db
     * @param key column label
     * @param instance instance of entity object
     */
    private void setValueFromDbToDtoInstance(Object value, String key, T instance) throws IllegalAccessException {

        // Lookup is by exact column label, so labels must match TableField names character for
        // character.
        Field field = typeFields.get(key);
        if(field == null) {
            // The id column is kept out of typeFields, so it is matched here by its own TableField
            // name; the Id field must therefore carry TableField as well.
            String idFieldName = idField.getAnnotation(TableField.class).name();
            field = key.equals(idFieldName) ? idField : null;
        }

        if(field == null) return;

        field.setAccessible(true);

        if(field.isAnnotationPresent(TransformType.class)) {
            // A new transformer is created for each value read.
            Transformer<Object, Object> transformer = createTransformerInstance(field);
            value = transformer.fromDbToTarget(value);
        }

        field.set(instance, value);
    }

    /**
     * Maps db names to fields of the type, without the ID field.
     * If any declared field has {@link LinkedCollection}, the fields of the direct superclass
     * are included as well.
     */
    private Map<String, Field> createFieldMap(Class<T> type) {

        Map<String, Field> typeFields = new HashMap<>();
        // The id field is removed before the map is built, so inserts and updates never write the
        // id column.
        Field[] declaredFields = removeIdField(type.getDeclaredFields());

        long linkedCollectionFieldCount = Arrays.stream(declaredFields)
                .filter(f-> f.isAnnotationPresent(LinkedCollection.class))
                .count();

        if(linkedCollectionFieldCount > 0) {
            // Only the direct superclass is read, and its fields do not go through removeIdField.
            Field[] superclassDeclaredFields = type.getSuperclass().getDeclaredFields();
            // Superclass fields go in first so a declared field with the same db name replaces
            // them.
            putResolvedFieldsToMap(typeFields, superclassDeclaredFields);
        }

        putResolvedFieldsToMap(typeFields, declaredFields);

        return typeFields;
    }

    /**
     * Example: <br>
     * <strong>INSERT INTO tbl_header(a, b, c) VALUES</strong>
     */
    private StringBuilder createInsertSqlKeys(String[] keys, Table insertTo) {

        StringBuilder sqlTemplate = new StringBuilder("INSERT INTO ");
        sqlTemplate.append(insertTo.name());

        // INSERT INTO tbl_header(a, b, c) VALUES
        for (int i = 0; i < keys.length; i++) {
            // Keys [a, b] give "INSERT INTO t(a, b) VALUES \n"; with no keys no parentheses are
            // written.
            if (i == 0) sqlTemplate.append("(");
            sqlTemplate.append(keys[i]);
            if (i < keys.length - 1) sqlTemplate.append(", ");
            else sqlTemplate.append(") ");
        }
        sqlTemplate.append("VALUES \n");
        return sqlTemplate;
    }

    /**
     * Example: <br>
     * <strong>(12, 34, 4, 6, 'Soo'...)</strong>
     */
    private String createInsertSqlRow(T dtoInstance, Field[] fields) {

        // Each row is one parenthesised group, with values joined in the order of the fields
        // array. That order must match the column order from createInsertSqlKeys.
        String pattern = "(?)";

        String formattedValues = Arrays.stream(fields)
                .map(field -> {
                    Object value = getValue(dtoInstance, field);

                    if(field.isAnnotationPresent(TransformType.class)) {
                        Transformer<Object, Object> transformer = createTransformerInstance(field);
                        value = transformer.fromTargetToDb(value);
                    }

                    return value;

                })
                .map(value-> replacementService.reformatValue(value))
                .map(String::valueOf)
                .collect(Collectors.joining(","));

        return replacementService.fillTemplate(pattern, false, formattedValues);
    }

    /**
     * Builds an insert of the given objects into the table of the type.
     *
     * @param instances For insert value
     * @return Ready to execute query
     */
    protected String createInsertQuery(List<T> instances) {

        // keySet and values of the same unchanged map iterate in the same order, so dbNames[i] is
        // the column for fields[i]. Changing typeFields between these two lines would break that
        // pairing.
        String[] dbNames = typeFields.keySet().toArray(new String[0]);
        Field[] fields = typeFields.values().toArray(new Field[0]);

        Table insertTo = type.getAnnotation(Table.class);

        // All rows share one column list taken from the type, so every instance contributes a
        // value for every mapped field, null included.
        Objects.requireNonNull(insertTo, Table.class.getName() + " required");

        StringBuilder sqlTemplate = createInsertSqlKeys(dbNames, insertTo);

        // Two instances give "INSERT INTO t(a, b) VALUES \n(...),\n(...);", one statement for the
        // whole list.
        String valueList = instances.stream()
                .map(instance -> createInsertSqlRow(instance, fields))
                .collect(Collectors.joining(",\n"));

        // INSERT INTO tbl_header(a, b, c) VALUES (12, 43, true), (34, 43, true)...
        sqlTemplate.append(valueList);

        sqlTemplate.append(";");

        String query = sqlTemplate.toString();

        if(this.logQuery) log.debug(query);
        if(this.printQuery) System.out.println(query);

        return query;
    }

    /**
     * Builds a query like: <br>
     * UPDATE table SET column1=value1,column2=value2,... WHERE some_column=some_value;
     * @param instance For insert value
     * @param queryData example: WHERE a=7, null or blank to update all rows
     * @return Ready to execute query
     */
    protected String createUpdateQuery(T instance, String queryData, Object... args) {

        StringBuilder query = new StringBuilder("UPDATE ");

        Table table = type.getAnnotation(Table.class);

        Objects.requireNonNull(table, Table.class.getName() + " required");

        query.append(table.name());
        query.append(" SET ");

        Set<Map.Entry<String, Field>> entries = typeFields.entrySet();

        String set = entries.stream()
                .filter(entry-> !entry.getValue().isAnnotationPresent(Id.class))
                .map(entry-> {
                    String name = entry.getKey();
                    Field field = entry.getValue();

                    Object value = getValue(instance, field);
                    if(field.isAnnotationPresent(TransformType.class)) {
                        Transformer<Object, Object> transformer = createTransformerInstance(field);
                        value = transformer.fromTargetToDb(value);
                    }
                    value = replacementService.reformatValue(value);
                    return name + "=" + value;
                })
                .collect(Collectors.joining(","));

        query.append(set);

        // Null or blank queryData adds no condition, and the update then applies to every row of
        // the table.
        if (Objects.nonNull(queryData) && !queryData.trim().isBlank()) {
            queryData = replacementService.fillTemplate(queryData, true, args);
            query.append(" ").append(queryData);
        }

        query.append(";");
        String finalQuery = query.toString();

        if(this.logQuery) log.debug(finalQuery);
        if(this.printQuery) System.out.println(finalQuery);

        return finalQuery;
    }

    /**
     * Builds a query like: <br>
     * SELECT id, c1, c2, c3 ... FROM table WHERE a=1;
     * @param queryData example: WHERE a=7
     * @return Ready to execute query
     */
    protected String createSelectQuery(String queryData, Object... args) {

        StringBuilder query = new StringBuilder("SELECT ");

        // Column order is id first, then typeFields keys in map iteration order. parseResultSet
        // matches by label, so this order does not affect reading.
        String selectFieldsStr = String.join(",", typeFields.keySet().toArray(new String[0]));

        // The id column is excluded from typeFields, so it is added separately
        String idFieldName = idField.getAnnotation(TableField.class).name();
        query.append(idFieldName);
        query.append(",");
        query.append(selectFieldsStr);
        query.append(" FROM ");

        Table table = type.getAnnotation(Table.class);

        Objects.requireNonNull(table, Table.class.getName() + " required");

        query.append(table.name());

        // Only null or the empty string skips the condition, and fetchAll relies on null. Other
        // strings, blank ones included, go through fillTemplate and are appended.
        if(queryData!= null && !queryData.equals("")) {
            queryData = replacementService.fillTemplate(queryData, true, args);
            query.append(" ").append(queryData);
        }

        query.append(";");

        String finalQuery = query.toString();

        if(this.logQuery) log.debug(finalQuery);
        if(this.printQuery) System.out.println(finalQuery);


        return finalQuery;
    }

    /**
     * @param queryData example: WHERE a=7 AND b IN (31,64,75)
     * @return Ready to execute query
     */
    protected String createDeleteQuery(String queryData, Object[] args) {
        StringBuilder query = new StringBuilder("DELETE FROM ");

        // queryData is always passed to fillTemplate and appended; delete rejects null before
        // calling this.
        query.append(type.getAnnotation(Table.class).name());
        query.append(" ");
        query.append(replacementService.fillTemplate(queryData, true, args));

        String finalQuery = query.toString();

        if(this.logQuery) log.debug(finalQuery);
        if(this.printQuery) System.out.println(finalQuery);

        return finalQuery;
    }

    /**
     * Wrapper for save actions from {@link JtcRepository} <br><br>
     * Runs the action and builds entity instances from the generated keys of the statement
     * @param statementProcessor examples
     *          save() -> (connection, statement) -> statement.execute("INSERT INTO ...")
     */
    protected List<T> saveActionWrapper(CheckedBiConsumer<Connection, Statement> statementProcessor) {

        Connection connection = null;
        Statement statement = null;

        try {
            connection = createConnection();
            statement = createStatement(connection);

            statementProcessor.accept(connection, statement);

            // Generated keys are read before the finally block closes the statement, because
            // closing a statement also closes its result sets. Only returned columns that match a
            // field are set on the new instances.
            ResultSet generatedKeys = statement.getGeneratedKeys();
            return parseResultSet(new LinkedList<>(), generatedKeys);
        } catch (Exception e) {
            throw new JtcRepositoryException(e);
        } finally {
            // A null connection means createConnection either failed and already gave the permit
            // back, or never took one.
            if(connection != null) closeConnection(connection, statement);
        }

    }

    /**
     * Wrapper for all the actions that we can get from {@link JtcRepository} and who don't return anything
     * @param statementProcessor lambda will be takes {@link CheckedBiFunction} {@link Connection} {@link Statement}
     *                           and returns nothing examples:
     *                           delete() -> statement.execute(...)
     */
    protected void voidActionWrapper(CheckedBiConsumer<Connection, Statement> statementProcessor) {
        Connection connection = null;
        Statement statement = null;

        try {
            connection = createConnection();
            statement = createStatement(connection);

            statementProcessor.accept(connection, statement);

        } catch (Exception e) {
            throw new JtcRepositoryException(e);
        } finally {
            if(connection != null) closeConnection(connection, statement);
        }

    }

    /**
     * Returns some single value that returned by statement
     * @param statementProcessor lambda will be takes {@link CheckedBiFunction} {@link Connection} {@link Statement} examples:
     *                           update() -> statement.executeUpdate(); -> returns {@link Integer} number changed rows
     * @return returns data form statement.
     */
    protected S returnTypeActionWrapper(CheckedBiFunction<Connection, Statement, S> statementProcessor) {

        Connection connection = null;
        Statement statement = null;

        try {
            connection = createConnection();
            statement = createStatement(connection);

            // The processor must finish with anything tied to the statement before returning; the
            // statement and connection are closed right after.
            return statementProcessor.apply(connection, statement);
        } catch (Exception e) {
            throw new JtcRepositoryException(e);
        } finally {
            if(connection != null) closeConnection(connection, statement);
        }
    }

    /**
     * Wrapper for all the methods that return from statement a List of objects
     * @param statementProcessor lambda will be takes {@link CheckedBiFunction} {@link Connection} {@link Statement} examples: <br>
     *                           fetch() -> ResultSet rs = statement.executeQuery(select).<br>
     *                                      :: parseResultSet(rs).
     * @return return data form statement.
     */
    protected List<T> returnListActionWrapper(CheckedBiFunction<Connection, Statement, List<T>> statementProcessor) {

        Connection connection = null;
        Statement statement = null;

        try {
            connection = createConnection();
            statement = createStatement(connection);
            // Result sets must be parsed inside the processor, since the statement is closed when
            // this method returns.
            return statementProcessor.apply(connection, statement);
        } catch (Exception e) {
            throw new JtcRepositoryException(e);
        } finally {
            if(connection != null) closeConnection(connection, statement);
        }
    }

    /**
     * Creates an entity instance for each row of the result set
     * @param resultSet result set data
     * @param dtoList List where will be stored dtoEntity instance
     */
    protected List<T> parseResultSet(List<T> dtoList, ResultSet resultSet) throws SQLException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {

        ResultSetMetaData metaData = resultSet.getMetaData();
        int columnCount = metaData.getColumnCount();

        while (resultSet.next()) {
            // Needs a public no-argument constructor on the entity type; one new instance per row.
            T dtoInstance = type.getConstructor().newInstance();

            // JDBC columns are 1-based. getColumnLabel returns an AS alias when one is given, so
            // an alias can map a column to a field.
            for (int i = 1; i <= columnCount; i++) {
                Object value = resultSet.getObject(i);
                String key = metaData.getColumnLabel(i);
                setValueFromDbToDtoInstance(value, key, dtoInstance);
            }
            dtoList.add(dtoInstance);
        }

        return dtoList;
    }

    /**
     * Puts fields annotated with {@link TableField} into the map under their db names
     * @param typeFields storing labels of declaredFields
     * @param declaredFields from superclass or from current class
     */
    private void putResolvedFieldsToMap(Map<String, Field> typeFields, Field[] declaredFields) {

        for (Field field : declaredFields) {
            if(field.isAnnotationPresent(TableField.class)) {

                TableField tableField = field.getAnnotation(TableField.class);
                String tableFieldName = tableField.name();

                // A later field with the same db name overwrites the earlier one.
                typeFields.put(tableFieldName, field);
            }
        }
    }

    /**
     * Now it looks like on first declared field which contains {@link Id} annotation
     * @param type T which we use in this class.
     * @return findFirst because logically can be only one field with this code
     */
    private Field findIdField(Class<T> type) {

        // Only the type's own declared fields are searched, not the superclass. With several Id
        // fields the first in getDeclaredFields order wins, and that order is not guaranteed to be
        // source order.
        return Arrays.stream(type.getDeclaredFields())
                .filter(df -> df.isAnnotationPresent(Id.class))
                .findFirst()
                .orElseThrow();
    }

    /**
     *
     * @param fields fields of the type
     * @return fields without id field
     */
    private Field[] removeIdField(Field[] fields) {
        return Arrays.stream(fields)
                .filter(field -> !field.isAnnotationPresent(Id.class))
                .toArray(Field[]::new);
    }

    private Object getValue(T dto, Field field) {

        try {
            // Needed to read private entity fields.
            field.setAccessible(true);
            return field.get(dto);
        } catch (IllegalAccessException e) {
            throw new JtcRepositoryException(e);
        }

    }

    /**
     * Created instance of Transformer.class using info from annotations as {@link Transformer} instance.
     */
    private Transformer<Object, Object> createTransformerInstance(Field field) {

        try {
            // The transformer class needs a public no-argument constructor; a new instance is made
            // on every call.
            return (Transformer<Object, Object>) field.getAnnotation(TransformType.class).value().getConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new JtcRepositoryException(e);
        }
    }
}
