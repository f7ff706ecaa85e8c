/*
 * Runs a query that should yield at most one row for a proxied method. A Tuple query, native or
 * HQL, is opened on a new session and the arguments are bound by position. OneResultTransformer
 * maps each tuple to returnType. The single row is returned as is, an empty result becomes a
 * type-appropriate empty value, and more than one row is rejected.
 */
package cn.alsanix.querydsl.dao.impl;

import cn.alsanix.querydsl.dao.OneResultTransformer;
import cn.alsanix.querydsl.dao.Query;
import cn.alsanix.querydsl.dao.QueryHandler;

import jakarta.persistence.Tuple;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class OneQueryHandler implements QueryHandler {

    private final SessionFactory sessionFactory;

    private final Class<?> returnType;

    private final Query query;

    private final boolean isNative;

    public OneQueryHandler(SessionFactory sessionFactory, Class<?> returnType, Query query, boolean isNative){
        this.sessionFactory = sessionFactory;
        this.returnType = returnType;
        this.query = query;
        this.isNative = isNative;
    }

    @Override
    public Object doQuery(Method method, Object[] args) throws Throwable {
        // getResultList loads every row so the size checks below can detect both an empty and a
        // multi-row result.
        List list = getQuery(query, args).setTupleTransformer(new OneResultTransformer(returnType)).getResultList();
        if (list.isEmpty())return returnEmpty();
        // Two or more rows raise IllegalArgumentException instead of silently taking the first
        // one.
        if (list.size() > 1) throw new IllegalArgumentException("查询结果有多条数据，接收类型错误：List 不能转化为 " + returnType.getName());
        return list.get(0);
    }

    /**
     * A Map return type gets a new empty HashMap, int, long and short types and their wrappers get
     * zero, and any other type gets null.
     */
    private Object returnEmpty(){
        if (returnType == Map.class) return new HashMap();
        // The zero is boxed as the declared type, so long and short methods get a Long and a Short.
        if ( returnType == int.class || returnType == Integer.class) return 0;
        if ( returnType == long.class || returnType == Long.class) return 0L;
        if ( returnType == short.class || returnType == Short.class) return (short) 0;
        return null;
    }

    private org.hibernate.query.Query getQuery(Query query, Object[] args){
        Session session = sessionFactory.openSession();
        org.hibernate.query.Query<?> exeQuery = null;
        if (isNative) {
            // Requesting Tuple rows lets the transformer read columns by position or alias before
            // converting them to returnType.
            exeQuery = session.createNativeQuery(query.value(), Tuple.class);
        }else {
            exeQuery = session.createQuery(query.value(), Tuple.class);
        }
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                // Binding is 1-based, so the first method argument fills ?1.
                exeQuery.setParameter(i + 1, args[i]);
            }
        }
        return exeQuery;
    }
}
