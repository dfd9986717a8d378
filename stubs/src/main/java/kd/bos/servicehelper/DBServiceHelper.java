// Stand-in for the host platform's id service.
package kd.bos.servicehelper;

import kd.bos.orm.Store;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return Store.genId();
    }
}
