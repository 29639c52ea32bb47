/*
 * Runs an OLAP select on the given connection and returns one map per result row, keyed by measure
 * and dimension names.
 */
package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;

public class OlapQueryHelper {

    public static List<Map<String, Object>> queryData(SelectCommandInfo queryInfo, OlapConnection conn) {
        List<Map<String, Object>> list = new ArrayList<>(10);

        OlapCommand cmd = new OlapCommand(conn, queryInfo);
        OlapDataReader olapDataReader = cmd.ExecuteReader();


        int fieldCount = olapDataReader.getFieldCount();
        // One buffer is refilled for each row; its values are copied into a fresh map, so the
        // reuse does not leak between rows.
        Object[] values = new Object[fieldCount];
        while (olapDataReader.next()) {
            olapDataReader.getValues(values);
            int i = 0;
            // Columns are matched to names by position, measures first; a name that appears in
            // both lists keeps the dimension's value.
            Map<String, Object> map = new HashMap<>(fieldCount);
            // 取值顺序为先度量后维度
            for (String measure : queryInfo.getMeasures()) {
                map.put(measure, values[i++]);
            }
            for (String dimension : queryInfo.getDimensions()) {
                map.put(dimension, values[i++]);
            }
            list.add(map);
        }

        return list;
    }
}
