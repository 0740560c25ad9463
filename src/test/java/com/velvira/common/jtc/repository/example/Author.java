/*
 * Maps the author table with a generated id and a name. Its books are not a column of their own
 * but links kept by BaseEntity, which the repository stores in a links column. The public methods
 * pass straight through to BaseEntity's link operations, so callers can add and remove links and
 * later fill books from a BookRepository.
 */
package com.velvira.common.jtc.repository.example;

import com.velvira.common.jtc.repository.annotations.GenerationType;
import com.velvira.common.jtc.repository.annotations.Id;
import com.velvira.common.jtc.repository.annotations.LinkedCollection;
import com.velvira.common.jtc.repository.annotations.Table;
import com.velvira.common.jtc.repository.annotations.TableField;
import com.velvira.common.jtc.repository.entity.BaseEntity;

import java.util.List;

/**
 * Keeps its books as links in the "links" column; {@link #loadBooks} fetches them into {@link #books}.
 */
@Table(name = "author")
public class Author extends BaseEntity {

    @Id(idGeneration = GenerationType.AUTO)
    @TableField(name = "id")
    private Long id;

    @TableField(name = "name")
    private String name;

    /**
     * Without a TableField, this list gets no column of its own.
     */
    @LinkedCollection(entityType = Book.class)
    private List<Book> books;

    public Author() {
    }

    public Author(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Book> getBooks() {
        return books;
    }

    public void link(BaseEntity entity) {
        addLink(entity);
    }

    public void unlink(BaseEntity entity) {
        removeLink(entity);
    }

    public boolean hasNoLinks() {
        return isLinksEmpty();
    }

    public boolean hasNoLinksTo(Class<?> type) {
        return isLinksEmptyByType(type);
    }

    public void loadBooks(BookRepository bookRepository) {
        initializeLinks(bookRepository);
    }
}
