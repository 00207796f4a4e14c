// Stand-in for the host platform's transactions: one embedded database, statements commit one by one,
// so a transaction scope only records whether it was marked for rollback.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
