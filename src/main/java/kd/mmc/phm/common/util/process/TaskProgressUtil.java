/*
 * Builds page ids for process pages from the main view's page id.
 */
package kd.mmc.phm.common.util.process;

import kd.bos.form.IFormView;

/**
 * 业务流程相关页面的页面标识
 */
public class TaskProgressUtil {

    private TaskProgressUtil() {
    }

    /**
     * 主页面的页面标识，后接 suffix（可为 null）
     */
    public static String getRootPageId(IFormView view, String suffix) {
        return view.getMainView().getPageId() + (suffix == null ? "" : suffix);
    }

    /**
     * 一个流程版本、节点中一个资源与角色的填报页面的页面标识：同一资源再次打开时定位到已打开的页面
     */
    public static String getUniqueKey(IFormView view, Long resourceId, Long roleId, Long processHistoryId, Long nodeEntryId) {
        // A main page id P with resource 1, role 2, history 3 and node 4 gives "P_1_2_3_4"; a null
        // id appears as "null".
        return getRootPageId(view, "_" + resourceId + "_" + roleId + "_" + processHistoryId + "_" + nodeEntryId);
    }
}
