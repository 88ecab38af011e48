/*
 * Hands out one HRBaseServiceHelper per entity name, made on first request and kept in a static
 * map for every later caller.
 */
package kd.wtc.wtpm.business.signcard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 补签数据服务工厂：每个实体一个数据服务
 */
public class SignCardHelperFactory {

    private static final Map<String, HRBaseServiceHelper> HELPERS = new ConcurrentHashMap<>(16);

    private SignCardHelperFactory() {
    }

    public static HRBaseServiceHelper getHelper(String entityName) {
        return HELPERS.computeIfAbsent(entityName, HRBaseServiceHelper::new);
    }
}
