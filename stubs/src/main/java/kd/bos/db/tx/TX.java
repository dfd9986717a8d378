// Stand-in for the host platform's transactions: a snapshot of the Store, restored on rollback.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
