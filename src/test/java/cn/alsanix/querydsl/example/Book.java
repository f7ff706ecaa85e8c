package cn.alsanix.querydsl.example;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * The example's one entity; pageCount lands in column page_count through the configured naming
 * strategy.
 */
@Entity
public class Book {

    /**
     * Has no generator, so callers assign ids, and each saved book needs an id of its own.
     */
    @Id
    public Long id;

    public String title;

    public int pageCount;

    public Book() {
    }

    public Book(Long id, String title, int pageCount) {
        this.id = id;
        this.title = title;
        this.pageCount = pageCount;
    }
}
