// Stand-in for the platform's transaction handle: commits on close unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;

public class TXHandle implements AutoCloseable {

    private final Connection owned;
    private boolean rollback;

    TXHandle(Connection owned) {
        this.owned = owned;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (owned != null) {
            TX.end(owned, rollback);
        }
    }
}
