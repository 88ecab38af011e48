/* Stand-in for the platform's entity type: a data object type with its table alias. */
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
}
