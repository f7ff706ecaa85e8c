/*
 * Declares the example's Dao statements, one Query each. They cover a whole entity, native rows
 * mapped to a bean or a Map, single values that need narrowing, and an update.
 */
package cn.alsanix.querydsl.example;

import cn.alsanix.querydsl.dao.Dao;
import cn.alsanix.querydsl.dao.Query;

import java.util.Map;

/**
 * The example's Dao: each method runs its Query through the plugin's proxy bean.
 */
@Dao
public interface BookDao {

    @Query("select b from Book b where b.id = ?1")
    Book findById(long id);

    /**
     * The alias pageCount lets the result match the field pageCount ignoring case, since the
     * column itself is page_count.
     */
    @Query(value = "select id, title, page_count as pageCount from book where id = ?1", nativeQuery = true)
    Book findNative(long id);

    /**
     * With no aliases, the Map keys are the column names as H2 reports them.
     */
    @Query(value = "select title, page_count from book where id = ?1", nativeQuery = true)
    Map<String, Object> findRow(long id);

    @Query("select count(b) from Book b")
    int count();

    @Query("select b.pageCount from Book b where b.title = ?1")
    long pagesOf(String title);

    @Query("select b.title from Book b where b.pageCount > ?1")
    String titleLongerThan(int pages);

    /**
     * The leading spaces and the upper-case UPDATE still reach the modifying handler, because
     * DaoBeanBuilder trims and lower-cases before testing.
     */
    @Query("  UPDATE Book b set b.title = ?2 where b.id = ?1")
    int rename(long id, String title);
}
