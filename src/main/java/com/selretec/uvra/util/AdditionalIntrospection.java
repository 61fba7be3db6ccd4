/*
 * Patches PropertyDescriptor arrays so that properties exposed only through a Boolean-returning
 * isX() getter get a read method, letting callers that walk the descriptors read them.
 */
package com.selretec.uvra.util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * Completes what java.beans.Introspector finds. It takes only primitive boolean "is" getters as
 * read methods, while generated contract classes read Boolean properties through "isX()" too.
 */
public class AdditionalIntrospection {

    /**
     * Holds static helpers only and cannot be instantiated.
     */
    private AdditionalIntrospection() {
    }

    /**
     * Gives each descriptor without a read method its Boolean "is" getter, if the class has one.
     * The descriptors are changed in place.
     */
    public static void findBooleanIsMethods(Class<?> type, PropertyDescriptor[] propertyDescriptors)
            throws IntrospectionException {
        for (PropertyDescriptor descriptor : propertyDescriptors) {
            if (descriptor.getReadMethod() != null) {
                continue;
            }
            String name = descriptor.getName();
            // The getter name is rebuilt from the property name: "enabled" gives "isEnabled".
            String getterName = "is" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            try {
                // getMethod finds only public methods, including inherited ones.
                Method getter = type.getMethod(getterName);
                // Only the wrapper Boolean is accepted; descriptors of any other type keep their
                // null read method.
                if (getter.getReturnType() == Boolean.class) {
                    descriptor.setReadMethod(getter);
                }
            } catch (NoSuchMethodException e) {
                // the property has no Boolean "is" getter
            }
        }
    }
}
