/*
 * Sends a set of links through LinkTransformer's text form and back, and checks the empty cases.
 */
package com.velvira.common.jtc.repository.type;

import com.velvira.common.jtc.repository.entity.BaseEntity;
import com.velvira.common.jtc.repository.entity.Link;
import com.velvira.common.jtc.repository.example.Author;
import com.velvira.common.jtc.repository.example.Book;
import org.junit.Test;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class LinkTransformerTest {

    private final LinkTransformer transformer = new LinkTransformer();

    private static Link link(long id, Class<? extends BaseEntity> type) {
        Link link = new Link();
        link.setId(id);
        link.setType(type);
        return link;
    }

    @Test
    public void linksGoToTextAndBack() {
        // Id 3 appears under two types, so the text must keep each type with its id for the set to
        // come back equal.
        Set<Link> links = Set.of(link(3, Book.class), link(3, Author.class), link(12, Book.class));

        String stored = transformer.fromTargetToDb(links);
        assertEquals(links, transformer.fromDbToTarget(stored));
        // An empty set is stored as null, and null reads back as an empty set.
        assertNull(transformer.fromTargetToDb(Set.of()));
        assertEquals(Set.of(), transformer.fromDbToTarget(null));
    }
}
