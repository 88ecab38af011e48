/*
 * Stand-in for the platform's coding rules: the next number of an entity, its name in upper case, a
 * dash and a sequence one past the highest number of that form already stored in the entity's
 * "version" field (so numbers stay unique across runs of one store).
 */
package kd.bos.servicehelper.coderule;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static synchronized String getNumber(String entity, DynamicObject dataObject, String orgId) {
        String prefix = entity.toUpperCase() + "-";
        long last = Arrays.stream(ORM.queryFlat(entity, "version", new QFilter[]{new QFilter("version", "like", prefix + "%")}, null, -1))
                .map(row -> row.getString("version").substring(prefix.length()))
                .filter(sequence -> sequence.matches("\\d+")).mapToLong(Long::parseLong).max().orElse(0L);
        return prefix + String.format("%06d", last + 1);
    }
}
