// Stand-in for the host platform's transactions: a transaction on the H2 store's connection.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    /** Starts a transaction; inside another one it joins that one. */
    public static TXHandle requiresNew() {
        // The host's requiresNew starts a separate transaction instead of joining.
        return new TXHandle();
    }
}
