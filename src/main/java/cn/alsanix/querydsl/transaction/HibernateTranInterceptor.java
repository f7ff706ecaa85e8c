/*
 * Wraps an intercepted call in a per-thread transaction scope, using a depth counter to track
 * nested intercepted calls so that only the outermost call finishes the resources held in the
 * per-thread list of SessionFactoryInvocationHandler. On a normal return the outermost call
 * commits each active transaction, and on a thrown error it rolls them back. Both paths close
 * every resource of a known type and clear that list, so all work in one scope commits or rolls
 * back together.
 */
package cn.alsanix.querydsl.transaction;

import cn.alsanix.querydsl.config.SessionFactoryInvocationHandler;

import jakarta.persistence.EntityManager;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.noear.solon.core.aspect.Interceptor;
import org.noear.solon.core.aspect.Invocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernateTranInterceptor implements Interceptor {
    private static final Logger log = LoggerFactory.getLogger(HibernateTranInterceptor.class);
    /**
     * Nesting depth of intercepted calls on this thread: absent outside any scope, 0 in the
     * outermost call, and one higher for each nested call.
     */
    public static final ThreadLocal<Integer> tranNumber = new ThreadLocal<>();

    @Override
    public Object doIntercept(Invocation inv) throws Throwable {
        log.debug("开始事务....");
        // Example: an outer call finds null and sets 0; a call inside it sets 1, returns and steps
        // back to 0; the outer call then sees 0 and commits.
        if (tranNumber.get() == null) {
            tranNumber.set(0);
        } else {
            tranNumber.set(tranNumber.get() + 1);
        }
        try {
            Object result = inv.invoke();
            // Only depth 0 is the outermost call, and inner calls leave the commit to it.
            if (tranNumber.get() == 0) {
                // Clearing the counter first means the next intercepted call on this thread starts
                // again as an outermost call.
                tranNumber.remove();
                commit();
            } else {
                tranNumber.set(tranNumber.get() - 1);
            }
            return result;
        } catch (Throwable e) {
            // A nested call only steps the depth back down and rethrows, so an outer call that
            // catches it still commits; the outermost call, or a commit that failed after clearing
            // the depth, rolls back all resources at once.
            if (tranNumber.get() == null || tranNumber.get() == 0) {
                tranNumber.remove();
                rollback();
            } else {
                tranNumber.set(tranNumber.get() - 1);
            }
            throw e;
        }
    }

    /**
     * Commits each active transaction in the thread's resource list and closes every resource,
     * whether or not its transaction was active, then drops the list.
     */
    private void commit() {
        // Each thread starts with an empty list, so a scope that opened nothing commits nothing.
        List<Object> list = SessionFactoryInvocationHandler.threadLocal.get();
        for (Object o : list) {
            // Hibernate's Session is also a JPA EntityManager, so it is tested first; objects of
            // any other type are skipped.
            if (Session.class.isAssignableFrom(o.getClass())) {
                Session session = (Session) o;
                // Only active transactions are committed, because JPA rejects a commit on a
                // transaction that is not active.
                if (session.getTransaction().isActive()) {
                    session.getTransaction().commit();
                }
                session.close();
            } else if (EntityManager.class.isAssignableFrom(o.getClass())){
                EntityManager entityManager = (EntityManager) o;
                if (entityManager.getTransaction().isActive()) {
                    entityManager.getTransaction().commit();
                }
                entityManager.close();
            } else if (StatelessSession.class.isAssignableFrom(o.getClass())) {
                StatelessSession statelessSession = (StatelessSession) o;
                if (statelessSession.getTransaction().isActive()) {
                    statelessSession.getTransaction().commit();
                }
                statelessSession.close();
            }
        }
        // Removing the list discards the closed resources so the thread's next scope collects new
        // ones.
        SessionFactoryInvocationHandler.threadLocal.remove();
    }

    /**
     * Mirrors commit but rolls back; each rollback failure is logged and swallowed so the
     * remaining resources are still handled and the caller's original error is what propagates.
     */
    private void rollback() {
        List<Object> list = SessionFactoryInvocationHandler.threadLocal.get();
        for (Object o : list) {
            if (Session.class.isAssignableFrom(o.getClass())) {
                Session session = (Session) o;
                if (session.getTransaction().isActive()) {
                    try {
                        session.getTransaction().rollback();
                    } catch (Exception e) {
                        log.warn("回滚事务异常：", e);
                    }
                }
                session.close();
            } else if (EntityManager.class.isAssignableFrom(o.getClass())) {
                EntityManager entityManager = (EntityManager) o;
                if (entityManager.getTransaction().isActive()) {
                    try {
                        entityManager.getTransaction().rollback();
                    } catch (Exception e) {
                        log.warn("回滚事务异常：", e);
                    }
                }
                entityManager.close();
            } else if (StatelessSession.class.isAssignableFrom(o.getClass())) {
                StatelessSession statelessSession = (StatelessSession) o;
                if (statelessSession.getTransaction().isActive()) {
                    try {
                        statelessSession.getTransaction().rollback();
                    } catch (Exception e) {
                        log.warn("回滚事务异常：", e);
                    }
                }
                statelessSession.close();
            }
        }
        SessionFactoryInvocationHandler.threadLocal.remove();
    }
}
