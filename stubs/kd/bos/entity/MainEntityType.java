/* Stand-in for the platform's entity type: a data object type with its table alias and route. */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String alias;

    public MainEntityType(String name, String alias, Map<String, String> refs, Map<String, DynamicObjectType> entries) {
        super(name, refs, entries);
        this.alias = alias;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    /**
     * The entity's app, the part of its number before the first "_".
     */
    @Override
    public String getDBRouteKey() {
        int underscore = getName().indexOf('_');
        return underscore < 0 ? getName() : getName().substring(0, underscore);
    }
}
