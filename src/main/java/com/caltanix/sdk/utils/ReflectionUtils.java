package com.caltanix.sdk.utils;

import java.lang.reflect.Method;

/**
 * Calls the methods of optional modules by class name, so a module that is not packaged is only
 * skipped.
 */
public class ReflectionUtils {

    private ReflectionUtils() {

    }

    /**
     * Returns the static method's result, or null when the class or method can't be had or the
     * call throws.
     */
    public static Object invokeStaticMethod(String className, String methodName, Object[] args) {
        try {
            Object[] params = args == null ? new Object[0] : args;
            Class<?>[] types = new Class<?>[params.length];
            for (int i = 0; i < params.length; i++) {
                types[i] = params[i].getClass();
            }
            Method method = Class.forName(className).getMethod(methodName, types);
            return method.invoke(null, params);
        } catch (Exception e) {
            LogUtil.terminal(LogUtil.LogType.d, null, "ReflectionUtils", "invokeStaticMethod " + className + "." + methodName + ":" + e);
            return null;
        }
    }

    /**
     * Calls the method on the class's getInstance(); throws when the class or method is missing.
     */
    public static Object invokeInstanceMethod(String className, String methodName, Class<?>[] types, Object[] args) throws Exception {
        Class<?> clazz = Class.forName(className);
        Object instance = clazz.getMethod("getInstance").invoke(null);
        return clazz.getMethod(methodName, types).invoke(instance, args);
    }
}
