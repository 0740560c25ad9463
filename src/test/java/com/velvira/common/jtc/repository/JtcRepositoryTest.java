/*
 * Tests the repositories against a real database. Before each test, setUp gives every test empty
 * book and author tables and new repositories. Each test writes through a repository and reads
 * back through it. Conditions are SQL tails with ? placeholders, filled in order from the trailing
 * arguments. The tests cover save, fetch, update, delete, the Genre transformer, author-to-book
 * links and the column map. They also cover query printing and logging, and check that calls which
 * fail in the database leave the connection pool usable.
 */
package com.velvira.common.jtc.repository;

import com.velvira.common.jtc.repository.example.Author;
import com.velvira.common.jtc.repository.example.AuthorRepository;
import com.velvira.common.jtc.repository.example.Book;
import com.velvira.common.jtc.repository.example.BookRepository;
import com.velvira.common.jtc.repository.example.Database;
import com.velvira.common.jtc.repository.example.Genre;
import com.velvira.common.jtc.repository.exception.JtcRepositoryException;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs the repository jobs against the PostgreSQL that scripts/postgres.sh starts.
 */
public class JtcRepositoryTest {

    private BookRepository books;
    private AuthorRepository authors;

    @Before
    public void setUp() throws Exception {
        Database.createTables();
        // RESTART IDENTITY also resets the BIGSERIAL counters, so ids begin again in every test
        // and no rows carry over between tests.
        Database.execute("TRUNCATE book, author RESTART IDENTITY");
        // The variants with printing or a smaller pool are built inside their own tests.
        books = Database.builder(Book.class, BookRepository.class).build();
        authors = Database.builder(Author.class, AuthorRepository.class).build();
    }

    /**
     * Keeps list order, so tests can compare which rows came back and in what order.
     */
    private static List<Long> ids(List<Book> list) {
        return list.stream().map(Book::getId).collect(Collectors.toList());
    }

    @Test
    public void saveReturnsGeneratedIdAndStoredValues() {
        // The title holds both a quote and a question mark, to check that the quote does not break
        // the statement and that the value is not taken for a placeholder.
        Book saved = books.save(new Book("It's a ? mark", 12, Genre.SCIENCE));

        assertNotNull(saved.getId());
        assertEquals("It's a ? mark", saved.getTitle());
        assertEquals(Integer.valueOf(12), saved.getPages());
        // Reading the row again checks the stored text, not just the object that save returned.
        assertEquals("It's a ? mark", books.fetchOne("WHERE id = ?", saved.getId()).getTitle());
    }

    @Test
    public void saveAllReturnsOneEntityPerRow() {
        List<Book> saved = books.saveAll(List.of(new Book("A", 1, null), new Book("B", 2, null), new Book("C", 3, null)));

        assertEquals(List.of("A", "B", "C"), saved.stream().map(Book::getTitle).collect(Collectors.toList()));
        // Three distinct ids show that each row got its own generated key.
        assertEquals(3, Set.copyOf(ids(saved)).size());
        List<Book> empty = new ArrayList<>();
        // An empty input comes back as the very same list instance.
        assertSame(empty, books.saveAll(empty));
    }

    @Test
    public void fetchesByConditionWithArguments() {
        books.saveAll(List.of(new Book("A", 10, null), new Book("A", 50, null), new Book("B", 50, null)));

        // Title 'A' and pages above 20 leave only the 50-page A; the 10-page A and the B row are
        // excluded.
        List<Book> found = books.fetch("WHERE title = ? AND pages > ?", "A", 20);
        assertEquals(1, found.size());
        assertEquals(Integer.valueOf(50), found.get(0).getPages());
        assertEquals("B", books.fetchOne("WHERE pages = ? AND title <> ?", 50, "A").getTitle());
        // No matching row gives null rather than an exception.
        assertNull(books.fetchOne("WHERE title = ?", "Z"));
        assertEquals(3, books.fetchAll().size());
    }

    @Test
    public void updateReturnsRowCountAndStoresNewValues() {
        Book book = books.save(new Book("Old", 1, null));
        Book other = books.save(new Book("Other", 2, null));

        book.setTitle("New");
        // update returns the number of rows changed; the id condition limits it to one, and the
        // other row must keep its title.
        assertEquals(1, books.update(book, "WHERE id = ?", book.getId()));
        assertEquals("New", books.fetchOne("WHERE id = ?", book.getId()).getTitle());
        assertEquals("Other", books.fetchOne("WHERE id = ?", other.getId()).getTitle());
    }

    @Test
    public void deleteRemovesOnlyMatchingRows() {
        books.saveAll(List.of(new Book("A", 1, null), new Book("B", 2, null), new Book("C", 3, null)));

        // pages < 2 removes A and title = 'C' removes C, so only B is left.
        books.delete("WHERE pages < ? OR title = ?", 2, "C");
        assertEquals(List.of("B"), books.fetchAll().stream().map(Book::getTitle).collect(Collectors.toList()));
    }

    @Test
    public void transformedFieldIsWrittenAndReadBack() {
        books.saveAll(List.of(new Book("A", 1, Genre.FICTION), new Book("B", 2, Genre.SCIENCE)));

        // The enum is passed as the condition value and must match the text the transformer
        // stored.
        Book found = books.fetchOne("WHERE genre = ?", Genre.SCIENCE);
        assertEquals("B", found.getTitle());
        assertEquals(Genre.SCIENCE, found.getGenre());
    }

    @Test
    public void linksAreStoredAndInitialized() {
        Book first = books.save(new Book("First", 1, null));
        Book second = books.save(new Book("Second", 2, null));
        Author author = new Author("Ann");

        // Linking the same book twice and unlinking it once leaves no link at all, so the links
        // hold no duplicates.
        author.link(first);
        author.link(first);
        author.unlink(first);
        assertTrue(author.hasNoLinks());
        author.link(first);
        author.link(second);
        author.unlink(second);
        // Links are kept per entity type: the book link remains, while none point to Author.
        assertFalse(author.hasNoLinksTo(Book.class));
        assertTrue(author.hasNoLinksTo(Author.class));

        // Saving writes the links; after the read-back, loadBooks fetches the linked books through
        // the book repository, and only the first book remains.
        Author read = authors.fetchOne("WHERE id = ?", authors.save(author).getId());
        read.loadBooks(books);
        assertEquals(List.of(first.getId()), ids(read.getBooks()));

        Author withoutBooks = authors.fetchOne("WHERE id = ?", authors.save(new Author("Bo")).getId());
        withoutBooks.loadBooks(books);
        // An author saved without links gets an empty list, not null.
        assertEquals(List.of(), withoutBooks.getBooks());
    }

    @Test
    public void linksColumnIsMappedOnlyForEntityWithLinkedCollection() {
        // Neither map has the id column. The author's map has a links column for its linked
        // collection, even though no field has that name.
        assertEquals(Set.of("title", "pages", "genre"), books.typeFields.keySet());
        assertEquals(Set.of("name", "links"), authors.typeFields.keySet());
    }

    @Test
    public void printsAndLogsQueries() throws Exception {
        List<LoggingEvent> events = new ArrayList<>();
        AppenderSkeleton appender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                events.add(event);
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        // The appender catches events on the JtcCore logger while System.out goes to a buffer. The
        // finally block restores both even if the call throws.
        Logger logger = Logger.getLogger(JtcCore.class);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PrintStream standardOutput = System.out;
        logger.addAppender(appender);
        System.setOut(new PrintStream(output, true));
        try {
            Database.builder(Book.class, BookRepository.class).printQuery(true).logQuery(true).build().fetchAll();
        } finally {
            System.setOut(standardOutput);
            logger.removeAppender(appender);
        }

        assertTrue(output.toString().contains("FROM book;"));
        // A single query gives one DEBUG event, and its message must carry the same text that was
        // printed.
        assertEquals(1, events.size());
        assertEquals(Level.DEBUG, events.get(0).getLevel());
        assertEquals(output.toString().trim(), events.get(0).getRenderedMessage());
    }

    /**
     * The timeout turns a call that waits forever for a connection into a failure, instead of a
     * hung run.
     */
    @Test(timeout = 20000)
    public void failedCallsGiveTheirConnectionBack() {
        // With a pool of one, a failed call that kept its connection would block every later call.
        BookRepository single = Database.builder(Book.class, BookRepository.class).maxParallelConnections(1).build();

        // Pages of -1 break the table's CHECK (pages >= 0), and the next three calls name a column
        // that does not exist.
        assertThrows(JtcRepositoryException.class, () -> single.save(new Book("Bad", -1, null)));
        assertThrows(JtcRepositoryException.class, () -> single.update(new Book("Bad", 1, null), "WHERE nosuch = ?", 1));
        assertThrows(JtcRepositoryException.class, () -> single.fetch("WHERE nosuch = ?", 1));
        assertThrows(JtcRepositoryException.class, () -> single.delete("WHERE nosuch = ?", 1));
        // This fetch can succeed only if all four failures gave back the single connection.
        assertEquals(List.of(), single.fetchAll());

        // With isolation level 0 each fetch fails here; the second call checks that the first
        // failure did not keep the only connection.
        BookRepository refused = Database.builder(Book.class, BookRepository.class)
                .dbIsolationLevel(0).maxParallelConnections(1).build();
        assertThrows(JtcRepositoryException.class, refused::fetchAll);
        assertThrows(JtcRepositoryException.class, refused::fetchAll);
    }
}
