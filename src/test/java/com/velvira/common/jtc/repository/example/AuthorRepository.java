/*
 * Repository for Author rows; all behaviour is inherited from JtcRepositoryImpl.
 */
package com.velvira.common.jtc.repository.example;

import com.velvira.common.jtc.repository.JtcRepositoryImpl;

public class AuthorRepository extends JtcRepositoryImpl<Author> {
}
