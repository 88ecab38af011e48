/* Stand-in for the platform's data model of a form: the data object shown, and its values. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntries);

    void setValue(String key, Object value);
}
