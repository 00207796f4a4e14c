/*
 * Caches a run's results for the trial-run page as two maps: detail tables by key and eigenvalues
 * by component id, with lookups by key.
 */
package kd.mmc.phm.common.bizmodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 试运行页面缓存的运行结果：明细表格（明细 id 或 "drilling-明细 id" -> 表格）和特征值（组件 id -> 值）
 */
public class DataModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keys are detail ids, or "drilling-" plus a detail id for a drilled-down table.
     */
    private Map<String, DetailTable> details = new HashMap<>(16);
    private Map<String, Object> eigenvalues = new HashMap<>(16);

    public Map<String, DetailTable> getDetails() {
        return details;
    }

    public void setDetails(Map<String, DetailTable> details) {
        this.details = details;
    }

    public Map<String, Object> getEigenvalues() {
        return eigenvalues;
    }

    public void setEigenvalues(Map<String, Object> eigenvalues) {
        this.eigenvalues = eigenvalues;
    }

    /**
     * An unknown id returns null, as it does from getDetailTable.
     */
    public Object getEigenvalue(String id) {
        return eigenvalues.get(id);
    }

    public DetailTable getDetailTable(String id) {
        return details.get(id);
    }

    /**
     * Unlike getDetailTable, this tells a key mapped to null apart from a key that is absent.
     */
    public boolean existDetail(String id) {
        return details.containsKey(id);
    }
}
