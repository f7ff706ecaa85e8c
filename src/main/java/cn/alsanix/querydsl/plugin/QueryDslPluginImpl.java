/*
 * Registers the module with the Solon context at startup. Dao types are built by DaoBeanBuilder,
 * InjectDsl fields are filled by QueryFactoryInjector, and Transaction methods are wrapped by
 * HibernateTranInterceptor.
 */
package cn.alsanix.querydsl.plugin;

import cn.alsanix.querydsl.dao.Dao;
import cn.alsanix.querydsl.dao.DaoBeanBuilder;
import cn.alsanix.querydsl.transaction.HibernateTranInterceptor;
import cn.alsanix.querydsl.transaction.InjectDsl;
import cn.alsanix.querydsl.transaction.Transaction;

import org.noear.solon.core.AppContext;
import org.noear.solon.core.Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryDslPluginImpl implements Plugin {

    private static final Logger log = LoggerFactory.getLogger(QueryDslPluginImpl.class);

    @Override
    public void start(AppContext context) {

        // One injector serves both the Dao builder and field injection, so both share its lazily
        // built SessionFactory and query factories.
        QueryFactoryInjector injector = new QueryFactoryInjector();

        context.beanBuilderAdd(Dao.class, new DaoBeanBuilder(injector));

        context.beanInjectorAdd(InjectDsl.class, injector);

        // The interceptor is registered with order index 1.
        context.beanInterceptorAdd(Transaction.class,new HibernateTranInterceptor(), 1);
    }
}
