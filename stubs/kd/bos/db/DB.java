/*
 * Stand-in for the platform's database access: the one id counter of the in-memory store (ids from
 * 100000000 up, so data files keep the ids below), and the one statement form the module gives,
 * "update <alias> set <column> = ? where <column> in (?, ...)", run against the store (column fx is
 * property x).
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;

public class DB {

    private static final AtomicLong NEXT_ID = new AtomicLong(100000000L);

    private static final Pattern UPDATE_IN = Pattern.compile(
            "\\s*update\\s+(\\w+)\\s+set\\s+f(\\w+)\\s*=\\s*\\?\\s+where\\s+f(\\w+)\\s+in\\s*\\(\\s*\\?(\\s*,\\s*\\?)*\\s*\\)\\s*",
            Pattern.CASE_INSENSITIVE);

    private DB() {
    }

    public static Long genGlobalLongId() {
        return NEXT_ID.getAndIncrement();
    }

    public static long[] genGlobalLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.getAndIncrement();
        }
        return ids;
    }

    public static int execute(DBRoute route, SqlBuilder sql) {
        Matcher matcher = UPDATE_IN.matcher(sql.getSql());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("statement not supported by the stand-in store: " + sql.getSql());
        }
        List<Object> params = sql.getParams();
        String entity = EntityMetadataCache.getEntityByAlias(matcher.group(1));
        return ORM.update(entity, matcher.group(2).toLowerCase(), params.get(0), matcher.group(3).toLowerCase(),
                new ArrayList<>(params.subList(1, params.size())));
    }
}
