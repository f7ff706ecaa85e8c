/*
 * Example component that writes books through an opened Session or an update, always inside
 * Transaction. It reads titles through JPQLQueryFactory and BlazeJPAQueryFactory, all injected by
 * InjectDsl. The write methods open no transaction themselves: while a Transaction is active, the
 * SessionFactory proxy hands them the thread's session with its transaction already begun.
 */
package cn.alsanix.querydsl.example;

import cn.alsanix.querydsl.plugin.BlazeJPAQueryFactory;
import cn.alsanix.querydsl.transaction.InjectDsl;
import cn.alsanix.querydsl.transaction.Transaction;

import com.querydsl.core.types.dsl.PathBuilder;
import com.querydsl.jpa.JPQLQueryFactory;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;

/**
 * The example's component: reads and writes books through the three @InjectDsl fields and the
 * Dao, writes inside @Transaction.
 */
@Component
public class BookService {

    /**
     * An untyped path whose properties are named by strings, shared with the tests.
     */
    public static final PathBuilder<Book> book = new PathBuilder<>(Book.class, "book");

    @InjectDsl
    private JPQLQueryFactory queryFactory;

    @InjectDsl
    private BlazeJPAQueryFactory blazeQueryFactory;

    @InjectDsl
    private SessionFactory sessionFactory;

    @Inject
    private BookDao bookDao;

    @Transaction
    public void save(Book... books) {
        // Inside Transaction this returns the thread's session with its transaction begun, so
        // persist needs no commit here.
        Session session = sessionFactory.openSession();
        for (Book b : books) {
            session.persist(b);
        }
    }

    @Transaction
    public void saveThenFail(Book... books) {
        // A nested Transaction call: the books join this thread's session, so the throw below
        // undoes them too.
        save(books);
        throw new IllegalStateException("save failed on purpose");
    }

    @Transaction
    public long addPages(long id, int pages) {
        // Adds to the current value in one update statement and returns the number of rows
        // changed.
        return queryFactory.update(book)
                .set(book.getNumber("pageCount", Integer.class), book.getNumber("pageCount", Integer.class).add(pages))
                .where(book.get("id").eq(id)).execute();
    }

    @Transaction
    public int rename(long id, String title) {
        return bookDao.rename(id, title);
    }

    public List<String> titles() {
        return queryFactory.select(book.getString("title")).from(book).orderBy(book.getString("title").asc()).fetch();
    }

    public List<String> blazeTitles() {
        // selectFrom fetches whole Book entities, which are then reduced to their titles.
        return blazeQueryFactory.selectFrom(book).orderBy(book.getString("title").asc()).fetch()
                .stream().map(b -> b.title).toList();
    }
}
