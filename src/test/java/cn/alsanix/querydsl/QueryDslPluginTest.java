/*
 * Starts ExampleApp once for all tests, seeds three books, and checks each way of reading and
 * writing. That covers both query factories, the registered SessionFactory, Dao selects and
 * updates, and how Transaction commits, rolls back and shares a session. All tests share one H2
 * database. Each test that writes uses its own ids, and the read checks use containsAll rather
 * than equality.
 */
package cn.alsanix.querydsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.alsanix.querydsl.example.Book;
import cn.alsanix.querydsl.example.BookDao;
import cn.alsanix.querydsl.example.BookService;
import cn.alsanix.querydsl.example.ExampleApp;
import cn.alsanix.querydsl.transaction.InjectDsl;
import cn.alsanix.querydsl.transaction.Transaction;

import com.querydsl.jpa.JPQLQueryFactory;

import jakarta.persistence.TransactionRequiredException;

import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.noear.solon.Solon;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;

/**
 * Starts the example app once, the plugin loaded from its registration file, and runs each job
 * and the error paths they rest on against H2 in memory.
 */
class QueryDslPluginTest {

    static BookService service;

    static BookDao bookDao;

    @BeforeAll
    static void start() {
        Solon.start(ExampleApp.class, new String[0]);
        service = Solon.context().getBean(BookService.class);
        bookDao = Solon.context().getBean(BookDao.class);
        // Seeds ids 1 to 3, which the read tests rely on; later writes use ids 10 and up.
        service.save(new Book(1L, "Dune", 412), new Book(2L, "Emma", 474), new Book(3L, "Ulysses", 730));
    }

    @AfterAll
    static void stop() {
        Solon.stopBlock(false, 0);
    }

    @Test
    void jpqlQueryFactoryReads() {
        assertTrue(service.titles().containsAll(List.of("Dune", "Emma", "Ulysses")));
    }

    @Test
    void jpqlQueryFactoryUpdateInTransactionIsCommitted() {
        service.save(new Book(10L, "Atlas", 100));
        // One row changes, and 100 plus 5 gives 105, which is read back after the Transaction has
        // committed.
        assertEquals(1L, service.addPages(10L, 5));
        assertEquals(105, bookDao.findById(10L).pageCount);
    }

    @Test
    void blazeSelectFrom() {
        assertTrue(service.blazeTitles().containsAll(List.of("Dune", "Emma", "Ulysses")));
    }

    @Test
    void sessionFactoryIsRegisteredWithSettingsInEffect() {
        // The @InjectDsl SessionFactory field stored the books; the context holds the same factory.
        SessionFactory sessionFactory = Solon.context().getBean("sessionFactory");
        // hbm2ddl.auto=create made the table, the naming strategy named the column page_count.
        Object pages = sessionFactory.openSession()
                .createNativeQuery("select page_count from book where id = 3", Integer.class).getSingleResult();
        // The native query asks for Integer, so the value compares equal to the int 730.
        assertEquals(730, pages);
    }

    @Test
    void daoSelects() {
        assertEquals("Dune", bookDao.findById(1L).title);
        Book nativeBook = bookDao.findNative(3L);
        assertEquals("Ulysses", nativeBook.title);
        assertEquals(730, nativeBook.pageCount);
        // H2 reports unquoted native column names in upper case, so the Map keys come back as
        // TITLE and PAGE_COUNT.
        assertEquals(Map.of("TITLE", "Ulysses", "PAGE_COUNT", 730), bookDao.findRow(3L));
        // count() is declared int while JPQL count yields a Long, the case OneResultTransformer
        // narrows with intValue.
        assertEquals(service.titles().size(), bookDao.count());
        // pageCount comes back as an Integer, which is not the boxed Long, so it is narrowed with
        // longValue to 412.
        assertEquals(412L, bookDao.pagesOf("Dune"));
    }

    @Test
    void daoUpdateInTransactionIsCommitted() {
        service.save(new Book(20L, "Draft", 10));
        assertEquals(1, service.rename(20L, "Final"));
        assertEquals("Final", bookDao.findById(20L).title);
    }

    @Test
    void thrownTransactionRollsBackNestedOnesUnlessCaught() {
        assertThrows(IllegalStateException.class, () -> service.saveThenFail(new Book(30L, "Lost", 1)));
        // saveThenFail calls save inside its own Transaction, so the throw also undoes that nested
        // save and id 30 is absent.
        assertNull(bookDao.findById(30L));

        // Outer is built through the context so that its Transaction and injection annotations
        // take effect.
        Outer outer = Solon.context().beanMake(Outer.class).get();
        assertThrows(IllegalStateException.class, () -> outer.saveThenFail(new Book(31L, "Inner", 1)));
        assertNull(bookDao.findById(31L));

        // An outer call that catches the nested failure carries on and commits.
        outer.saveCatchingNestedFailure(new Book(32L, "Kept", 1), new Book(33L, "Nested", 1));
        // Only the outer book is checked; the nested call still threw, and the outer method
        // swallowed it.
        assertEquals("Kept", bookDao.findById(32L).title);
    }

    @Test
    void oneTransactionSharesItsSession() {
        Outer outer = Solon.context().beanMake(Outer.class).get();
        // The save and the rename run under one outer Transaction, so the rename's update sees the
        // book just persisted and changes 1 row.
        assertEquals(1, outer.saveThenRename(new Book(40L, "Draft", 1), "Final"));
        assertEquals("Final", bookDao.findById(40L).title);
    }

    @Test
    void moreThanOneRowFailsForSingleValue() {
        // Every book has more than 0 pages, so a single-value method gets several rows.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> bookDao.titleLongerThan(0));
        assertTrue(e.getMessage().startsWith("查询结果有多条数据"), e.getMessage());
    }

    @Test
    void updatesOutsideTransactionFail() {
        TransactionRequiredException e = assertThrows(TransactionRequiredException.class, () -> bookDao.rename(1L, "Other"));
        assertTrue(e.getMessage().startsWith("update/delete 还未开启事务"), e.getMessage());
        // The failed update changed nothing, so the title is still Dune.
        assertEquals("Dune", bookDao.findById(1L).title);

        // The failed JPQLQueryFactory update leaves nothing behind for the thread's next transaction.
        Outer outer = Solon.context().beanMake(Outer.class).get();
        assertThrows(TransactionRequiredException.class, () -> outer.setPagesOutsideTransaction(2L, 1));
        // Book 2 is updated normally right after the failure, which shows the next transaction on
        // this thread starts without leftovers.
        assertEquals(1L, service.addPages(2L, 1));
    }

    @Test
    void injectDslRejectsOtherFieldTypes() {
        Throwable e = assertThrows(Throwable.class, () -> Solon.context().beanMake(WrongField.class));
        while (!(e instanceof IllegalArgumentException) && e.getCause() != null) e = e.getCause();
        assertTrue(e.getMessage().startsWith("@InjectDsl 只能作用在"), e.getMessage());
    }

    @Test
    void emptyResults() {
        // No row matches, so the long method gives 0 and findRow gives an empty Map.
        assertEquals(0L, bookDao.pagesOf("none"));
        assertEquals(Map.of(), bookDao.findRow(999L));
    }

    /**
     * Opens a transaction around BookService's own, or writes with none.
     */
    @Component
    public static class Outer {

        @Inject
        BookService service;

        @InjectDsl
        JPQLQueryFactory queryFactory;

        @Transaction
        public void saveThenFail(Book book) {
            service.save(book);
            throw new IllegalStateException("outer failed");
        }

        @Transaction
        public int saveThenRename(Book book, String title) {
            service.save(book);
            return service.rename(book.id, title);
        }

        @Transaction
        public void saveCatchingNestedFailure(Book kept, Book nested) {
            service.save(kept);
            try {
                service.saveThenFail(nested);
            } catch (IllegalStateException e) {
                // Carries on after the nested failure.
            }
        }

        /**
         * Carries no Transaction, so execute fails with the TransactionRequiredException the test
         * expects.
         */
        public long setPagesOutsideTransaction(long id, int pages) {
            return queryFactory.update(BookService.book)
                    .set(BookService.book.getNumber("pageCount", Integer.class), pages)
                    .where(BookService.book.get("id").eq(id)).execute();
        }
    }

    /**
     * Asks for an @InjectDsl field of a type the injector does not serve.
     */
    @Component
    public static class WrongField {

        /**
         * String is not a type InjectDsl serves, so building this bean fails.
         */
        @InjectDsl
        String name;
    }
}
