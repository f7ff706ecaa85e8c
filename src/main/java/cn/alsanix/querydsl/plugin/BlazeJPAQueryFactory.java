/*
 * Builds Blaze-Persistence Querydsl queries that select from an entity path, pairing a new
 * EntityManager with the shared CriteriaBuilderFactory.
 */
package cn.alsanix.querydsl.plugin;

import com.blazebit.persistence.CriteriaBuilderFactory;
import com.blazebit.persistence.querydsl.BlazeJPAQuery;
import com.querydsl.core.types.EntityPath;

import jakarta.persistence.EntityManagerFactory;

public class BlazeJPAQueryFactory {

    private final EntityManagerFactory emf;

    private final CriteriaBuilderFactory cbf;

    public <T> BlazeJPAQuery<T> selectFrom(EntityPath<T> from) {
        // Every call opens a separate entity manager from emf.
        BlazeJPAQuery<T> query = new BlazeJPAQuery<>(emf.createEntityManager(), cbf);
        return query.select(from).from(from);
    }

    public BlazeJPAQueryFactory(EntityManagerFactory emf, CriteriaBuilderFactory cbf) {
        this.emf = emf;
        this.cbf = cbf;
    }
}
