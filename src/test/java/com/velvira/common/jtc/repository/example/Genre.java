/*
 * Book genres, stored in a text column by name through GenreTransformer.
 */
package com.velvira.common.jtc.repository.example;

public enum Genre {

    FICTION, SCIENCE

}
