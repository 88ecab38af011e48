/*
 * Stand-in for the platform's bean lookup: a bean is a new instance of the named class. Platform
 * parameters (WTCParams) are read from the JVM's system properties, falling back to the default.
 */
package kd.wtc.wtbs.common.helper;

import kd.bos.exception.KDBizException;

public class WTCAppContextHelper {

    private static final WTCParams PARAMS = new WTCParams();

    private WTCAppContextHelper() {
    }

    public static <T> T getBean(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no bean of " + type.getName() + ": " + e);
        }
    }

    public static <T> T getBean(String className, Class<T> type) {
        try {
            return getBean(Class.forName(className).asSubclass(type));
        } catch (ClassNotFoundException e) {
            throw new KDBizException("no bean named " + className);
        }
    }

    public static WTCParams getWTCParams() {
        return PARAMS;
    }

    public static class WTCParams {

        public int getIntValue(String key, int defaultValue) {
            return Integer.getInteger(key, defaultValue);
        }
    }
}
