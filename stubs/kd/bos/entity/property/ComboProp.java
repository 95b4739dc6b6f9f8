/*
 * Stand-in for the platform: a combo property, whose values are item codes with labels.
 */
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    private final Map<String, String> items = new LinkedHashMap<>();

    /**
     * @param items code:label pairs joined by commas, e.g. "0:新增,1:删除"
     */
    public ComboProp(String name, String items, String displayName) {
        super(name, "combo", null, displayName);
        for (String item : items.split(",")) {
            String[] pair = item.split(":", 2);
            this.items.put(pair[0].trim(), pair[1].trim());
        }
    }

    public String getItemByName(String value) {
        return items.get(value);
    }
}
