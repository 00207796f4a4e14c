// Stand-in for the host platform's key generator: keys come from the store's sequence.
package kd.bos.id;

import kd.bos.stub.Store;

public class ID {

    public static long genLongId() {
        return Store.nextId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }
}
