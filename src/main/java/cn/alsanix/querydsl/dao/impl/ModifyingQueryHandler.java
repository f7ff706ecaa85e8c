/*
 * Executes an update or delete statement, native SQL when isNative is set and HQL otherwise, on a
 * newly opened Hibernate session. Method arguments are bound as positional parameters, and the
 * affected row count is converted to the return type declared by the proxied method.
 */
package cn.alsanix.querydsl.dao.impl;

import cn.alsanix.querydsl.dao.Query;
import cn.alsanix.querydsl.dao.QueryHandler;

import jakarta.persistence.TransactionRequiredException;

import java.lang.reflect.Method;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.MutationQuery;

public class ModifyingQueryHandler implements QueryHandler {


    private final SessionFactory sessionFactory;

    private final Query query;

    private final boolean isNative;

    private final Class<?> returnType;

    public ModifyingQueryHandler(SessionFactory sessionFactory, Query query, boolean isNative, Class<?> returnType) {
        this.sessionFactory = sessionFactory;
        this.query = query;
        this.isNative = isNative;
        this.returnType = returnType;
    }

    @Override
    public Object doQuery(Method method, Object[] args) throws Throwable {
        int rowCount = 0;
        try {
            // executeUpdate needs an active transaction; a TransactionRequiredException is
            // rethrown with its original message prefixed, so the caller can tell it came from an
            // update or delete.
            rowCount = getQuery(query, args).executeUpdate();
        }catch (TransactionRequiredException tr){
            throw new TransactionRequiredException("update/delete 还未开启事务：" + tr.getMessage());
        }
        // A void method gets null and a long or Long method gets a boxed Long, so 3 rows becomes
        // 3L; every other return type receives the boxed Integer count.
        if (returnType == void.class) return null;
        if (returnType != long.class && returnType != Long.class) return rowCount;
        return (long) rowCount;
    }

    private MutationQuery getQuery(Query query, Object[] args){
        Session session = sessionFactory.openSession();
        MutationQuery exeQuery = null;
        if (isNative) {
            exeQuery = session.createNativeMutationQuery(query.value());
        }else {
            exeQuery = session.createMutationQuery(query.value());
        }
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                // Parameters are 1-based, so args[0] binds to ?1 and args[1] to ?2.
                exeQuery.setParameter(i + 1, args[i]);
            }
        }
        return exeQuery;
    }
}
