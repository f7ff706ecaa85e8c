package cn.alsanix.querydsl.config;

import jakarta.persistence.Entity;

import java.lang.reflect.Proxy;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.noear.solon.core.util.ResourceUtil;

/**
 * Hibernate Configuration that adds the Entity classes of whole packages and hands out its
 * SessionFactory behind a SessionFactoryInvocationHandler.
 */
public class HibernateConfiguration extends Configuration {

    /**
     * Adds every Entity class in each package and its sub-packages; null adds nothing.
     */
    public void addScanPackage(List<String> basePackage) {
        if (basePackage == null) return;
        for (String pkg : basePackage) {
            // The ".**.*" pattern reaches sub-packages as well. Classes without Entity are skipped
            // rather than rejected.
            for (Class<?> clz : ResourceUtil.scanClasses(pkg + ".**.*")) {
                if (clz.isAnnotationPresent(Entity.class)) addAnnotatedClass(clz);
            }
        }
    }

    @Override
    public SessionFactory buildSessionFactory() {
        SessionFactory sessionFactory = super.buildSessionFactory();
        // Callers only get the SessionFactory interface, so casting the result to a concrete
        // Hibernate factory class fails.
        return (SessionFactory) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SessionFactory.class},
                new SessionFactoryInvocationHandler(sessionFactory));
    }
}
