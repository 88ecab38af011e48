/*
 * Stand-in for the platform's cache of loaded data objects. The in-memory store keeps no cache:
 * every read sees the stored rows, so there is nothing to remove.
 */
package kd.bos.orm.datamanager;

import kd.bos.entity.MainEntityType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(MainEntityType type) {
    }

    public void removeByPrimaryKey(Object[] primaryKeys) {
    }
}
