/*
 * Maps each result row onto a Dao method's return type by trying four things in order. A return
 * type of Map gets the aliases as keys. A lone column is returned as it is if it already fits, or
 * narrowed to int, long or short if it is a number. Any other row becomes a bean built by the
 * no-argument constructor, with fields matched to aliases ignoring case. A failure to build or
 * fill the bean is rethrown as IllegalArgumentException.
 */
package cn.alsanix.querydsl.dao;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.query.TupleTransformer;

/**
 * Maps one result row onto a Dao method's return type: a Map of aliases, the single column
 * itself, a converted number, or a new instance whose fields are named like the aliases.
 */
public class OneResultTransformer implements TupleTransformer<Object> {

    private final Class<?> returnType;

    public OneResultTransformer(Class<?> returnType) {
        this.returnType = returnType;
    }

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        if (returnType == Map.class) {
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < tuple.length; i++) {
                map.put(aliases[i], tuple[i]);
            }
            return map;
        }
        // Boxes a primitive return type so isInstance can test it: int becomes Integer, and a
        // reference type stays as it is.
        Class<?> boxedType = MethodType.methodType(returnType).wrap().returnType();
        if (tuple.length == 1 && boxedType.isInstance(tuple[0])) return tuple[0];
        // Example: count() is declared int but count(b) yields a Long. A Long is not an Integer,
        // so the check above misses and this branch returns its intValue.
        if (tuple.length == 1 && tuple[0] instanceof Number number) {
            if (boxedType == Integer.class) return number.intValue();
            if (boxedType == Long.class) return number.longValue();
            if (boxedType == Short.class) return number.shortValue();
        }
        try {
            Object bean = returnType.getDeclaredConstructor().newInstance();
            for (Field field : returnType.getDeclaredFields()) {
                // Every alias is checked against every field, so of two aliases that differ only
                // in case the later one wins. A field with no matching alias keeps its default.
                for (int i = 0; i < aliases.length; i++) {
                    if (field.getName().equalsIgnoreCase(aliases[i])) {
                        field.setAccessible(true);
                        field.set(bean, tuple[i]);
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("查询结果无法转化为 " + returnType.getName(), e);
        }
    }
}
