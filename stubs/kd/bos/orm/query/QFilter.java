/*
 * Stand-in for the platform's query filter: a condition on a property path, and-ed with others,
 * evaluated by the in-memory store on its rows. Operators: =, !=, <>, <, <=, >, >=, in, not in,
 * is null, is not null, like.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Every property path this filter reads.
     */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        ands.forEach(filter -> properties.addAll(filter.getProperties()));
        return properties;
    }

    /**
     * Whether a row passes, its values read through the given path lookup.
     */
    public boolean test(Function<String, Object> row) {
        return matches(row.apply(property)) && ands.stream().allMatch(filter -> filter.test(row));
    }

    private boolean matches(Object stored) {
        switch (cp) {
            case "=":
                return equal(stored, value);
            case "!=":
            case "<>":
                // Unlike SQL, where NULL <> x matches no row, an unset stored value passes != and
                // <> here against a string or date, and counts as false or 0 against a boolean or
                // number.
                return !equal(stored, value);
            case "in":
                return values().stream().anyMatch(item -> equal(stored, item));
            case "not in":
                // Likewise, an unset stored value passes not in here unless a listed boolean or
                // number equals its default, whereas SQL's NOT IN leaves a NULL row out.
                return values().stream().noneMatch(item -> equal(stored, item));
            case "is null":
                return stored == null;
            case "is not null":
                return stored != null;
            case "like":
                StringBuilder regex = new StringBuilder();
                for (char c : value.toString().toCharArray()) {
                    regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                }
                return stored != null && Pattern.matches(regex.toString(), stored.toString());
            default:
                Integer order = compare(stored, value);
                return order != null && (cp.equals("<") && order < 0 || cp.equals("<=") && order <= 0
                        || cp.equals(">") && order > 0 || cp.equals(">=") && order >= 0);
        }
    }

    private List<Object> values() {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        return values;
    }

    /**
     * SQL-like equality over the values a row may hold: an unset value counts as the column's
     * default (false, 0) against a boolean or a number; a boolean column may hold "1"/"0".
     */
    public static boolean equal(Object stored, Object value) {
        Object left = normalize(stored);
        Object right = normalize(value);
        if (left == null && right instanceof Boolean) {
            left = Boolean.FALSE;
        } else if (left == null && right instanceof BigDecimal) {
            left = BigDecimal.ZERO;
        }
        if (left == null || right == null) {
            return false;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return DynamicObject.toBoolean(left) == DynamicObject.toBoolean(right);
        }
        Integer order = compare(left, right);
        return order != null ? order == 0 : left.equals(right);
    }

    /**
     * Numbers, dates and strings in their order; null when the two cannot be compared.
     */
    public static Integer compare(Object stored, Object value) {
        Object left = normalize(stored);
        Object right = normalize(value);
        if (left instanceof BigDecimal && right instanceof String) {
            right = number((String) right);
        } else if (left instanceof String && right instanceof BigDecimal) {
            left = number((String) left);
        }
        if (left instanceof BigDecimal && right instanceof BigDecimal) {
            return ((BigDecimal) left).compareTo((BigDecimal) right);
        }
        if (left instanceof Date && right instanceof Date) {
            return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
        }
        if (left instanceof String && right instanceof String) {
            return ((String) left).compareTo((String) right);
        }
        return null;
    }

    private static BigDecimal number(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return new BigDecimal(DynamicObject.getPkOf(value));
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }
}
