/* Stand-in for the platform's HR data service of one entity: reads and writes the in-memory store. */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return ORM.load(entityName, filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(filter.toArray());
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        DynamicObject[] objects = loadDynamicObjectArray(filters);
        return objects.length == 0 ? null : objects[0];
    }

    public DynamicObject loadSingle(long pk) {
        return loadDynamicObject(new QFilter("id", "=", pk));
    }

    public DynamicObject queryOne(Object pk) {
        return loadDynamicObject(new QFilter("id", "=", pk));
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return ORM.query(entityName, fields, filters);
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return queryOne(fields, filter.toArray());
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        DynamicObject[] objects = query(fields, filters);
        return objects.length == 0 ? null : objects[0];
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return ORM.queryFlat(entityName, fields, filters, null, -1);
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        DynamicObject[] rows = ORM.queryFlat(entityName, fields, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public int count(String entityName, QFilter[] filters) {
        return ORM.count(entityName, filters);
    }

    public DynamicObject[] save(DynamicObject[] objects) {
        return ORM.save(entityName, objects);
    }

    public DynamicObject[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject object) {
        return save(new DynamicObject[]{object})[0];
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void updateDataOne(DynamicObject object) {
        save(new DynamicObject[]{object});
    }

    public void delete(Object[] pks) {
        ORM.delete(entityName, Arrays.stream(pks).map(DynamicObject::getPkOf).collect(Collectors.toList()));
    }

    public void deleteByFilter(QFilter[] filters) {
        ORM.delete(entityName, filters);
    }
}
