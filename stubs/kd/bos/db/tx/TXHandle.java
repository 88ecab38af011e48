/*
 * Stand-in for the platform's transaction handle: takes a snapshot of the in-memory store when it
 * begins; closed after markRollback, it puts the store back to that snapshot.
 */
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Long, DynamicObject>> snapshot = ORM.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            ORM.restore(snapshot);
        }
    }
}
