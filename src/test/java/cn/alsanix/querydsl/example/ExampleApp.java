/*
 * Starts the example app on an in-memory H2 database and seeds three books. It then prints what
 * each way of reading and writing returns, and stops the app.
 */
package cn.alsanix.querydsl.example;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.noear.solon.Solon;
import org.noear.solon.annotation.Bean;
import org.noear.solon.annotation.Configuration;

/**
 * A Solon app that loads the plugin from its registration file, stores a few books and prints
 * what each job returns.
 */
@Configuration
public class ExampleApp {

    public static void main(String[] args) {
        Solon.start(ExampleApp.class, args);
        BookService service = Solon.context().getBean(BookService.class);
        BookDao bookDao = Solon.context().getBean(BookDao.class);

        service.save(new Book(1L, "Dune", 412), new Book(2L, "Emma", 474), new Book(3L, "Ulysses", 730));
        System.out.println("JPQLQueryFactory read: " + service.titles());
        System.out.println("BlazeJPAQueryFactory.selectFrom read: " + service.blazeTitles());
        System.out.println("@Dao select: " + bookDao.findById(3L).title + ", " + bookDao.findRow(3L));
        // The rename runs inside Transaction and commits, so the titles printed after it show
        // Persuasion instead of Emma.
        System.out.println("@Dao update inside @Transaction: " + service.rename(2L, "Persuasion") + " row, now " + service.titles());
        try {
            // The throw rolls back the save, so the count printed stays at the three seeded books.
            service.saveThenFail(new Book(4L, "Lost", 1));
        } catch (IllegalStateException e) {
            System.out.println("@Transaction method threw: " + e.getMessage() + "; books now: " + bookDao.count());
        }
        Solon.stopBlock(false, 0);
    }

    @Bean
    public DataSource dataSource() {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
        // every session sees the same tables and rows.
        dataSource.setURL("jdbc:h2:mem:example;DB_CLOSE_DELAY=-1");
        return dataSource;
    }
}
