/*
 * Fills InjectDsl fields with a JPQLQueryFactory, BlazeJPAQueryFactory or SessionFactory once the
 * context supplies a DataSource. All three come from one Hibernate SessionFactory built from the
 * jpa.* configuration and are cached in this injector. Building the SessionFactory also registers
 * it as a context bean and creates the CriteriaBuilderFactory that the Blaze factory needs, so it
 * always runs first. The JPQL factory is a dynamic proxy that sends insert, update and delete
 * calls to a JPAQueryFactory bound to the current thread, so writes can join a running
 * transaction.
 */
package cn.alsanix.querydsl.plugin;

import cn.alsanix.querydsl.config.HibernateConfiguration;
import cn.alsanix.querydsl.config.SessionFactoryInvocationHandler;
import cn.alsanix.querydsl.transaction.HibernateTranInterceptor;
import cn.alsanix.querydsl.transaction.InjectDsl;

import com.blazebit.persistence.Criteria;
import com.blazebit.persistence.CriteriaBuilderFactory;
import com.blazebit.persistence.spi.CriteriaBuilderConfiguration;
import com.querydsl.core.util.StringUtils;
import com.querydsl.jpa.JPQLQueryFactory;
import com.querydsl.jpa.impl.JPAQueryFactory;

import jakarta.persistence.EntityManager;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.hibernate.boot.model.naming.PhysicalNamingStrategy;
import org.noear.solon.Solon;
import org.noear.solon.core.BeanInjector;
import org.noear.solon.core.Props;
import org.noear.solon.core.VarHolder;
import org.noear.solon.core.util.ClassUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryFactoryInjector implements BeanInjector<InjectDsl> {

    private static final Logger log = LoggerFactory.getLogger(QueryFactoryInjector.class);

    /**
     * The cached factories stay null until first requested and are then reused by later
     * injections.
     */
    private JPQLQueryFactory jpqlQueryFactory;

    private BlazeJPAQueryFactory blazeJPAQueryFactory;

    private SessionFactory sessionFactory;

    /**
     * Set only as a side effect of getSessionFactory, which getBlazeJPAQueryFactory calls before
     * reading it.
     */
    private CriteriaBuilderFactory criteriaBuilderFactory;

    @Override
    public void doInject(VarHolder varH, InjectDsl anno) {
        Class<?> clz = varH.getType();
        // The field type must be one of the three types or a supertype of one; a field typed
        // Object passes and falls into the JPQL branch below.
        if (!clz.isAssignableFrom(JPQLQueryFactory.class) && !clz.isAssignableFrom(BlazeJPAQueryFactory.class) && !clz.isAssignableFrom(SessionFactory.class))
            throw new IllegalArgumentException("@InjectDsl 只能作用在JPQLQueryFactory或者BlazeJPAQueryFactory,SessionFactory对象上，当前：" + clz.getTypeName());

        // The callback runs once a DataSource bean is available, so the field may be set after
        // doInject has returned.
        varH.context().getWrapAsync(DataSource.class, dataSource -> {
            if (dataSource == null)throw new IllegalArgumentException("当前 Context 环境中未获取到 DataSource 数据源配置，请检查...");
            // Branch order matters for supertypes: JPQL is checked first, then SessionFactory, and
            // BlazeJPAQueryFactory is the remaining case.
            if (clz.isAssignableFrom(JPQLQueryFactory.class)){
                varH.setValue(getJpqlQueryFactory(dataSource.get()));
            }else if (clz.isAssignableFrom(SessionFactory.class)){
                varH.setValue(getSessionFactory(dataSource.get()));
            }else {
                varH.setValue(getBlazeJPAQueryFactory(dataSource.get()));
            }
        });
    }


    public JPQLQueryFactory getJpqlQueryFactory(DataSource dataSource){
        if (jpqlQueryFactory == null){
            synchronized (this){
                SessionFactory managerFactory = getSessionFactory(dataSource);
                // Write operations reuse the thread's transactional query factory; reads get a fresh entity manager
                jpqlQueryFactory = (JPQLQueryFactory) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{JPQLQueryFactory.class}, (proxy, method, args) -> {
                    // Only calls named delete, update or insert go through the thread-bound path;
                    // every other method, such as selectFrom, gets a new JPAQueryFactory and
                    // entity manager per call.
                    if (method.getName().equals("delete") || method.getName().equals("update") || method.getName().equals("insert")){
                        // Reuses a JPAQueryFactory already bound to this thread, so several writes
                        // share one entity manager.
                        JPAQueryFactory jpaQueryFactory = get(JPAQueryFactory.class);
                        if (jpaQueryFactory == null) {
                            EntityManager entityManager = get(EntityManager.class);
                            // With no entity manager bound, one is created; inside a Transaction the
                            // new factory is added to the thread list so later writes in the same
                            // transaction reuse it, and the interceptor clears it at the end.
                            if (entityManager == null)entityManager = managerFactory.createEntityManager();
                            jpaQueryFactory = new JPAQueryFactory(entityManager);
                            // Each thread starts with an empty threadLocal list, so get() never
                            // returns null.
                            if (HibernateTranInterceptor.tranNumber.get() != null)SessionFactoryInvocationHandler.threadLocal.get().add(jpaQueryFactory);
                        }
                        // Invokes the interface method with the original arguments on the chosen
                        // factory and returns its result.
                        return method.invoke(jpaQueryFactory, args);
                    }
                    return method.invoke(new JPAQueryFactory(managerFactory.createEntityManager()), args);
                });
            }
        }
        return jpqlQueryFactory;
    }

    public synchronized BlazeJPAQueryFactory getBlazeJPAQueryFactory(DataSource dataSource){
        if (blazeJPAQueryFactory == null){
            synchronized (this){
                SessionFactory factory = getSessionFactory(dataSource);
                // criteriaBuilderFactory has been assigned by the getSessionFactory call on the
                // previous line, at the latest.
                blazeJPAQueryFactory = new BlazeJPAQueryFactory(factory, criteriaBuilderFactory);
            }
        }
        return blazeJPAQueryFactory;
    }

    public SessionFactory getSessionFactory(DataSource dataSource) {
        if (sessionFactory == null) {
            synchronized (this) {
                // Settings from jpa.properties are copied first; the jtaDataSource key is then set
                // to the injected DataSource, replacing any configured value.
                Properties properties = new Properties();
                Props prop = Solon.cfg().getProp("jpa.properties");
                if (prop != null)properties.putAll(prop);
                properties.put("jakarta.persistence.jtaDataSource", dataSource);

                HibernateConfiguration configuration = new HibernateConfiguration();
                List<String> basePackage = Solon.cfg().getList("jpa.basePackage");
                // A missing base package only logs a warning; the null or empty list is still
                // passed to the configuration.
                if (basePackage == null || basePackage.isEmpty()){
                    log.warn("jpa.basePackage未设置，Entity可能读取不到，请检查~");
                }
                configuration.addScanPackage(basePackage);
                configuration.setProperties(properties);

                String physicalNamingStrategy = Solon.cfg().get("jpa.physicalNamingStrategy");
                if (!StringUtils.isNullOrEmpty(physicalNamingStrategy)){
                    // The configured class name is instantiated through ClassUtil.tryInstance.
                    PhysicalNamingStrategy namingStrategy = ClassUtil.tryInstance(physicalNamingStrategy);
                    configuration.setPhysicalNamingStrategy(namingStrategy);
                }
                sessionFactory = configuration.buildSessionFactory();

                // Registers the built factory as the bean named sessionFactory so other components
                // can inject it.
                Solon.context().beanRegister(Solon.context().wrap(SessionFactory.class, sessionFactory), "sessionFactory", true);

                CriteriaBuilderConfiguration config = Criteria.getDefault();
                // Blaze-Persistence is set to skip inlined count queries and implicit GROUP BY
                // derived from select, having and order by clauses.
                config.setProperty("com.blazebit.persistence.inline_count_query", "false");
                config.setProperty("com.blazebit.persistence.implicit_group_by_from_select", "false");
                config.setProperty("com.blazebit.persistence.implicit_group_by_from_having", "false");
                config.setProperty("com.blazebit.persistence.implicit_group_by_from_order_by", "false");
                // Built on the same SessionFactory, so Blaze queries share its entity model.
                criteriaBuilderFactory = config.createCriteriaBuilderFactory(sessionFactory);
            }
        }
        return sessionFactory;
    }

    // Finds the first object of the given type bound to the current thread
    private <T>T get(Class<T> clazz){
        // Matching uses isAssignableFrom, so a subclass instance satisfies a request for its
        // parent type; null is returned when nothing on the thread matches.
        for (Object o : SessionFactoryInvocationHandler.threadLocal.get()) {
            if (clazz.isAssignableFrom(o.getClass()))return (T) o;
        }
        return null;
    }
}
