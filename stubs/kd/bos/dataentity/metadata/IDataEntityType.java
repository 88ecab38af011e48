/* Stand-in for the platform's entity type contract: what a data object knows of its entity. */
package kd.bos.dataentity.metadata;

import java.util.Map;

public interface IDataEntityType {

    String getName();

    String getAlias();

    String getDBRouteKey();

    /**
     * Property name to its kind: the entity a reference points to, the type of an entry's rows, or
     * null for a plain value.
     */
    Map<String, Object> getProperties();

    Object createInstance();
}
