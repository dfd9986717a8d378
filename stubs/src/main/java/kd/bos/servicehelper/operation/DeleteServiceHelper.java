// Stand-in for the host platform's delete service: removes the records that match.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (Map<String, Object> row : Store.query(entity, "id", filters)) {
            Store.delete(entity, row.get("id"));
            count++;
        }
        return count;
    }
}
