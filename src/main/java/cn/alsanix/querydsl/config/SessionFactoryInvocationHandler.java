package cn.alsanix.querydsl.config;

import cn.alsanix.querydsl.transaction.HibernateTranInterceptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.SharedSessionContract;

/**
 * Inside a Transaction call, hands out one session per kind for the thread, its transaction
 * begun and kept in threadLocal for HibernateTranInterceptor; every other call goes to the real
 * factory.
 */
public class SessionFactoryInvocationHandler implements InvocationHandler {

    /**
     * The thread's transactional resources, empty until the first one is opened.
     */
    public static final ThreadLocal<List<Object>> threadLocal = ThreadLocal.withInitial(ArrayList::new);

    private final SessionFactory sessionFactory;

    public SessionFactoryInvocationHandler(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        // A set tranNumber marks a Transaction call. Only these three opening methods are shared;
        // every other call reaches the real factory.
        if (HibernateTranInterceptor.tranNumber.get() != null
                && (name.equals("openSession") || name.equals("createEntityManager") || name.equals("openStatelessSession"))) {
            // Reuses the first stored resource that fits the return type, so repeated openSession
            // calls in one transaction get the same session.
            for (Object o : threadLocal.get()) {
                if (method.getReturnType().isInstance(o)) return o;
            }
            SharedSessionContract session = (SharedSessionContract) invokeFactory(method, args);
            // Begun here so that HibernateTranInterceptor finds an open transaction on everything
            // threadLocal holds.
            session.beginTransaction();
            threadLocal.get().add(session);
            return session;
        }
        return invokeFactory(method, args);
    }

    private Object invokeFactory(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(sessionFactory, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so callers see Hibernate's own exception.
            throw e.getTargetException();
        }
    }
}
