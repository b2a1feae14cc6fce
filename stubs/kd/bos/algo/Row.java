/* Stand-in for the host platform's data set row (not the platform's code). */
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v != null ? v.toString() : null;
    }
}
