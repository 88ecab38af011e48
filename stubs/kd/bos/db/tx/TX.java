/* Stand-in for the platform's transactions: a new transaction over the in-memory store. */
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
