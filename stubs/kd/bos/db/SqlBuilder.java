/* Stand-in for the platform's SQL builder: statement text with "?" placeholders and their values. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public void append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
    }

    public void appendIn(String column, Object[] values) {
        sql.append(column).append(" in (").append(String.join(",", Collections.nCopies(values.length, "?"))).append(')');
        params.addAll(Arrays.asList(values));
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParams() {
        return params;
    }
}
