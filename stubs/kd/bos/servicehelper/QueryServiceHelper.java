/*
 * Stand-in for the host platform's ORM query (not the platform's code): the rows of an entity are
 * those of the data file's "entities" section; the ones that pass every filter are returned with
 * the selected fields. orderBy is not applied. An entity the file does not hold throws.
 */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.HostData;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields,
                                       QFilter[] filters, String orderBy) {
        JSONArray rows = HostData.section("entities").getJSONArray(entityName);
        if (rows == null) {
            throw new IllegalStateException("unknown entity: " + entityName);
        }
        List<Row> result = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            boolean passes = true;
            for (QFilter filter : filters) {
                passes &= filter.test(row);
            }
            if (passes) {
                Map<String, Object> selected = new HashMap<>();
                for (String field : selectFields.split(",")) {
                    selected.put(field.trim(), row.get(field.trim()));
                }
                result.add(new Row(selected));
            }
        }
        return new DataSet(result);
    }
}
