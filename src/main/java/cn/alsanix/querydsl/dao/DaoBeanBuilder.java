/*
 * Turns each Dao interface into a JDK proxy bean that is registered in the Solon context. Every
 * call reads the method's Query, picks a handler by the statement's first word and runs it. The
 * SessionFactory is asked of QueryFactoryInjector on each call, keyed by the context's DataSource
 * bean.
 */
package cn.alsanix.querydsl.dao;

import cn.alsanix.querydsl.dao.impl.ModifyingQueryHandler;
import cn.alsanix.querydsl.dao.impl.OneQueryHandler;
import cn.alsanix.querydsl.plugin.QueryFactoryInjector;
import cn.alsanix.querydsl.util.CheckUtils;

import java.lang.reflect.Proxy;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.noear.solon.core.BeanBuilder;
import org.noear.solon.core.BeanWrap;

/**
 * Turns a Dao interface into a proxy bean whose methods run their Query statements on the
 * SessionFactory that QueryFactoryInjector builds.
 */
public class DaoBeanBuilder implements BeanBuilder<Dao> {

    private final QueryFactoryInjector injector;

    public DaoBeanBuilder(QueryFactoryInjector injector) {
        this.injector = injector;
    }

    @Override
    public void doBuild(Class<?> clz, BeanWrap bw, Dao anno) throws Throwable {
        bw.rawSet(Proxy.newProxyInstance(clz.getClassLoader(), new Class[]{clz}, (proxy, method, args) -> {
            Query query = method.getAnnotation(Query.class);
            CheckUtils.checkNotNull(query, "Dao 方法未标注 @Query：" + method.getName());
            SessionFactory sessionFactory = injector.getSessionFactory(bw.context().getBean(DataSource.class));
            // Trimmed and lower-cased only to test the leading keyword, so "  UPDATE Book ..."
            // becomes "update book ..." and takes the modifying branch. The handlers still get the
            // Query as written.
            String statement = query.value().trim().toLowerCase();
            QueryHandler handler;
            if (statement.startsWith("update") || statement.startsWith("delete") || statement.startsWith("insert")) {
                handler = new ModifyingQueryHandler(sessionFactory, query, query.nativeQuery(), method.getReturnType());
            } else {
                handler = new OneQueryHandler(sessionFactory, method.getReturnType(), query, query.nativeQuery());
            }
            return handler.doQuery(method, args);
        }));
        // Registers the wrapped proxy with an empty name; the tests then find it with
        // getBean(BookDao.class).
        bw.context().beanRegister(bw, "", true);
    }
}
