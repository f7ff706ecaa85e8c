package cn.alsanix.querydsl.transaction;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that QueryFactoryInjector fills with a JPQLQueryFactory, BlazeJPAQueryFactory or
 * SessionFactory, chosen by the field's type.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InjectDsl {
}
