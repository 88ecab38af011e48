/* Stand-in for the platform's bean utilities: hands on to commons-beanutils (destination first). */
package kd.wtc.wtbs.common.util.third.util;

import java.lang.reflect.InvocationTargetException;

public class BeanUtils {

    private BeanUtils() {
    }

    public static void copyProperties(Object dest, Object orig) throws IllegalAccessException, InvocationTargetException {
        org.apache.commons.beanutils.BeanUtils.copyProperties(dest, orig);
    }
}
