/*
 * Stand-in for the platform: calls to other HR micro-services. The admin-org services of "haos"
 * answer from an in-memory org structure that a caller fills with putOrg; structure project 0 is
 * the admin structure, and an unknown project fails as the remote service would. Calls to other
 * services are logged and answer null.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class HRMServiceHelper {

    private static final Map<Long, Map<Long, Long>> STRUCTURES = new HashMap<>();

    public static synchronized void putOrg(Long structProject, Long orgId, Long parentOrgId) {
        STRUCTURES.computeIfAbsent(structProject, key -> new HashMap<>()).put(orgId, parentOrgId);
    }

    @SuppressWarnings("unchecked")
    public static synchronized Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        if (!"haos".equals(appId)) {
            System.err.println("INFO HRMServiceHelper " + appId + "." + serviceName + "." + methodName + " " + Arrays.deepToString(params));
            return null;
        }
        Long project = "queryStructInfoByProId".equals(methodName) ? (Long) params[2] : Long.valueOf(0L);
        Map<Long, Long> structure = STRUCTURES.get(project);
        if (structure == null) {
            throw new KDBizException("no org structure " + project);
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Long orgId : (List<Long>) params[0]) {
            if (structure.containsKey(orgId)) {
                Map<String, Object> info = new HashMap<>();
                info.put("parentorg", structure.get(orgId));
                result.put(String.valueOf(orgId), info);
            }
        }
        return result;
    }
}
