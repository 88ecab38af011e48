/*
 * Stand-in for the platform's plug-in registry. The plug-ins of an extension point are the classes
 * listed for its name in wtc-ext-plugins.properties on the class path (name=class[,class...]); a
 * point not listed there, or no such file, has no plug-in.
 */
package kd.wtc.wtbs.business.extplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.wtc.wtbs.common.helper.WTCAppContextHelper;

public class WTCPluginProxyFactory {

    private static final String SETTINGS = "wtc-ext-plugins.properties";

    private WTCPluginProxyFactory() {
    }

    public static <T> WTCPluginProxy<T> create(Object context, Class<T> type, String extPoint, Object filter) {
        Properties settings = new Properties();
        try (InputStream in = WTCPluginProxyFactory.class.getClassLoader().getResourceAsStream(SETTINGS)) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<T> plugins = new ArrayList<>();
        for (String className : settings.getProperty(extPoint, "").split(",")) {
            if (!className.trim().isEmpty()) {
                plugins.add(WTCAppContextHelper.getBean(className.trim(), type));
            }
        }
        return new WTCPluginProxy<>(plugins);
    }
}
