package com.ixlanix.sign.utils;

import java.lang.reflect.Field;

/**
 * Reads and replaces one field of an object by name, private ones included; the field may be
 * declared on any superclass of the object's class.
 */
public class Smith<T> {

    private Object mObject;
    private Field mField;

    public Smith(Object object, String fieldName) throws NoSuchFieldException {
        mObject = object;
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                mField = c.getDeclaredField(fieldName);
                mField.setAccessible(true);
                return;
            } catch (NoSuchFieldException e) {
                // look on the superclass
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    @SuppressWarnings("unchecked")
    public T get() throws IllegalAccessException {
        return (T) mField.get(mObject);
    }

    public void set(T value) throws IllegalAccessException {
        mField.set(mObject, value);
    }
}
