/*
 * Checks that fillTemplate replaces each ? with the next argument in order. With true, text, chars
 * and enums are quoted with inner quotes doubled; numbers, booleans and null go in bare.
 */
package com.velvira.common.jtc.repository.service;

import org.junit.Test;

import java.time.DayOfWeek;

import static org.junit.Assert.assertEquals;

public class ReplacementServiceTest {

    private final ReplacementService service = new ReplacementService();

    @Test
    public void fillsPlaceholdersInOrderAndQuotesTextValues() {
        assertEquals("a='O''Hara' b='x' c='MONDAY' d=4 e=true f=null",
                service.fillTemplate("a=? b=? c=? d=? e=? f=?", true, "O'Hara", 'x', DayOfWeek.MONDAY, 4, true, null));
        assertEquals("(1,'a?')", service.fillTemplate("(?)", false, "1,'a?'"));
    }
}
