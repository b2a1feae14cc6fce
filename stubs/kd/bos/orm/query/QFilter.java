/*
 * Stand-in for the host platform's query filter (not the platform's code): every filter is read as
 * the "in" comparison that the project uses, matching values by their text.
 */
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Map;

public class QFilter {

    private final String property;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.value = value;
    }

    public boolean test(Map<String, Object> row) {
        Object actual = row.get(property);
        for (Object candidate : (Collection<?>) value) {
            if (actual != null && String.valueOf(candidate).equals(String.valueOf(actual))) {
                return true;
            }
        }
        return false;
    }
}
