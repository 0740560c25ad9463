/*
 * Repository for Book rows; all behaviour is inherited from JtcRepositoryImpl.
 */
package com.velvira.common.jtc.repository.example;

import com.velvira.common.jtc.repository.JtcRepositoryImpl;

public class BookRepository extends JtcRepositoryImpl<Book> {
}
