package cn.alsanix.querydsl.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holds the statement a Dao method runs, JPQL unless nativeQuery marks it as SQL.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Query {

    String value();

    /**
     * When true, value is SQL run natively instead of JPQL.
     */
    boolean nativeQuery() default false;
}
