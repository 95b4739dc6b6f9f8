/*
 * Stand-in for the platform: the code rule service. One number per row, from a sequence per
 * entity and prefix; the prefix is the row's assign number and a hyphen when the row has one,
 * e.g. "E001-0001", else the number is the sequence alone, e.g. "0001".
 */
package kd.bos.servicehelper.coderule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    public static synchronized List<String> getNumbers(String entityNumber, List<DynamicObject> dys) {
        List<String> numbers = new ArrayList<>(dys.size());
        for (DynamicObject dy : dys) {
            String prefix = "";
            if (dy.getDynamicObjectType().getProperty("assignno") != null && !dy.getString("assignno").isEmpty()) {
                prefix = dy.getString("assignno") + "-";
            }
            int next = SEQUENCES.merge(entityNumber + "/" + prefix, 1, Integer::sum);
            numbers.add(prefix + String.format("%04d", next));
        }
        return numbers;
    }
}
