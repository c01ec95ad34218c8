// Stand-in for Apple's Cocoa Java bridge (com.apple.cocoa.foundation.NSSelector): a method found on its
// target by name and argument count (a null entry stands for any one argument), invoked by reflection.
package com.apple.cocoa.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NSSelector {
    private final String name;
    private final Class[] params;

    public NSSelector(String name, Class[] params) {
        this.name = name;
        this.params = params;
    }

    public Object invoke(Object target, Object[] args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && fits(m.getParameterTypes())) {
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new IllegalArgumentException("No method " + name + " on " + target.getClass().getName());
    }

    private boolean fits(Class[] types) {
        if (types.length != params.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (params[i] != null && !types[i].isAssignableFrom(params[i])) return false;
        }
        return true;
    }
}
