/*
 * Records and reads the per-row results of an init import.
 */
package kd.hrmp.hrpi.common.util;

import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.init.InitOutMessage;
import kd.hr.hbp.common.init.InitOutParam;

/**
 * Stores and reads per-row init results keyed by middle id; a row's result is found by mapping its
 * id to the first id in its mapping set.
 */
public class InitValidateUtil {

    /**
     * 记录行校验结果：无错误信息为成功
     */
    public static void addMsg(InitOutParam initOutParam, Long midId, String id, String msg) {
        // A null or empty message means success, and any text marks the row as failed.
        initOutParam.getData().put(midId, new InitOutMessage(id, msg == null || msg.isEmpty(), msg));
    }

    /**
     * 行校验是否通过
     */
    public static boolean checkDateStatus(Map<Long, InitOutMessage> outMessageMap, Map<Long, HashSet<Long>> idMapping, DynamicObject dy) {
        InitOutMessage message = outMessageMap.get(idMapping.get(dy.getLong("id")).iterator().next());
        return message != null && message.isSuccess();
    }
}
