/*
 * Stand-in for the platform: the results of an initialization run, per row key.
 */
package kd.hr.hbp.common.init;

import java.util.LinkedHashMap;
import java.util.Map;

public class InitOutParam {

    private final Map<Long, InitOutMessage> data = new LinkedHashMap<>();

    public Map<Long, InitOutMessage> getData() {
        return data;
    }
}
