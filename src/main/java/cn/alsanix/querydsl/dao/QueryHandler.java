package cn.alsanix.querydsl.dao;

import java.lang.reflect.Method;

/**
 * Runs the statement of one Dao method call.
 */
public interface QueryHandler {

    /**
     * Returns what the Dao method returns, or throws the statement's failure.
     */
    Object doQuery(Method method, Object[] args) throws Throwable;
}
