/*
 * Maps the book table: a generated Long id, plus title and page count stored as they are. The
 * genre is written through GenreTransformer as its name. Getters read the fields; only the title
 * has a setter, which the update test relies on.
 */
package com.velvira.common.jtc.repository.example;

import com.velvira.common.jtc.repository.annotations.GenerationType;
import com.velvira.common.jtc.repository.annotations.Id;
import com.velvira.common.jtc.repository.annotations.Table;
import com.velvira.common.jtc.repository.annotations.TableField;
import com.velvira.common.jtc.repository.annotations.TransformType;
import com.velvira.common.jtc.repository.entity.BaseEntity;

@Table(name = "book")
public class Book extends BaseEntity {

    @Id(idGeneration = GenerationType.AUTO)
    @TableField(name = "id")
    private Long id;

    @TableField(name = "title")
    private String title;

    @TableField(name = "pages")
    private Integer pages;

    /**
     * The transformer turns the enum into text for the genre column, and back again when rows are
     * read.
     */
    @TableField(name = "genre")
    @TransformType(GenreTransformer.class)
    private Genre genre;

    public Book() {
    }

    public Book(String title, Integer pages, Genre genre) {
        this.title = title;
        this.pages = pages;
        this.genre = genre;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getPages() {
        return pages;
    }

    public Genre getGenre() {
        return genre;
    }

    @Override
    public String toString() {
        return "Book(id=" + id + ", title=" + title + ", pages=" + pages + ", genre=" + genre + ")";
    }
}
