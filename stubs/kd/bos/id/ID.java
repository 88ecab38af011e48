/* Stand-in for the platform's id service: ids from the store's one counter. */
package kd.bos.id;

import kd.bos.db.DB;

public class ID {

    private ID() {
    }

    public static long genLongId() {
        return DB.genGlobalLongId();
    }

    public static long[] genLongIds(int count) {
        return DB.genGlobalLongIds(count);
    }
}
