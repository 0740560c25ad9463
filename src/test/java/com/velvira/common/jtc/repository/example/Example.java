/*
 * Creates the tables if needed, saves three books and fetches the fiction ones. It then links them
 * to a new author, writes the links, reads the author back and loads its books. The tables are not
 * cleared, so rows from earlier runs stay.
 */
package com.velvira.common.jtc.repository.example;

import java.util.List;

/**
 * Saves books and an author, links them, reads the author back and loads its books.
 */
public class Example {

    public static void main(String[] args) throws Exception {

        Database.createTables();

        BookRepository bookRepository = Database.builder(Book.class, BookRepository.class).build();
        AuthorRepository authorRepository = Database.builder(Author.class, AuthorRepository.class).build();

        List<Book> saved = bookRepository.saveAll(List.of(
                new Book("The Long Night", 412, Genre.FICTION),
                new Book("Stars and Atoms", 365, Genre.SCIENCE),
                new Book("Harbour Lights", 274, Genre.FICTION)));
        saved.forEach(book -> System.out.println("Saved " + book));

        Long firstId = saved.get(0).getId();
        // The id bound keeps out fiction rows left by earlier runs, since generated ids grow.
        List<Book> fiction = bookRepository.fetch("WHERE genre = ? AND id >= ?", Genre.FICTION, firstId);
        System.out.println("Fiction saved now: " + fiction);

        Author author = authorRepository.save(new Author("Mara Quill"));
        fiction.forEach(author::link);
        // The links are added after the save, so this update is what writes them to the row.
        authorRepository.update(author, "WHERE id = ?", author.getId());

        Author readBack = authorRepository.fetchOne("WHERE id = ?", author.getId());
        readBack.loadBooks(bookRepository);
        System.out.println("Author " + readBack.getName() + " (id " + readBack.getId() + ") has books " + readBack.getBooks());
    }
}
