package com.velvira.common.jtc.repository;

import com.velvira.common.jtc.repository.entity.BaseEntity;
import com.velvira.common.jtc.repository.exception.JtcRepositoryException;

import java.util.List;

/**
 * General interface of repository<br><br>
 *
 * @param <T> entity type annotated with Table and having a field annotated with Id
 */
public interface JtcRepository<T extends BaseEntity> {
    /**
     * Delete queryData
     * @param queryData WHERE statement examples: <br>
     *                  "WHERE a=1 AND c=4" <br>
     * */
    void delete(String queryData, Object... args) ;

    /**
     * @param instance All fields except ID will be written to the related columns
     * @param queryData WHERE statement examples: <br>
     *                  "WHERE a=1 AND c=4" <br>
     * @return number of changed rows
     */
    int update(T instance, String queryData, Object... args);

    /**
     * Insert operations
     * @param instances Instances of object with values to save to DB, the ID is not inserted.
     * @return objects built from the generated keys, the input list if it is empty, or null if no keys were returned
     */
    List<T> saveAll(List<T> instances) throws JtcRepositoryException;

    /**
     * Insert operations
     * @param instance Instance of object with values to save to DB, the ID is not inserted.
     * @return object built from the generated keys (it can be different from input instance), or null if none
     */
    T save(T instance) throws JtcRepositoryException;

    /**
     * @param queryData
     * @param args
     * @return first object found by the conditions, or null if not found
     */
    T fetchOne(String queryData, Object... args) throws JtcRepositoryException;

    /**
     * @return All data from table that registered in Table annotation
     */
    List<T> fetchAll() throws JtcRepositoryException;
    /**
     * @param queryData WHERE statement examples: <br>
     *                  "WHERE a=1 AND c=4" <br>
     * @param args optional arguments
     * @return list with found values, may be empty
     */
    List<T> fetch(String queryData, Object... args) throws JtcRepositoryException;

    /**
     * Returns the entity class given to the builder. Every read creates its rows through this
     * class's public no-argument constructor, and only its TableField and Id fields are filled;
     * columns without a matching field are dropped.
     */
    Class<T> type();
}
