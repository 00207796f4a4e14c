/*
 * Holds one process in process monitoring: its number, name, version, start time and status.
 */
package kd.mmc.phm.common.domian.process;

/**
 * 流程监控中流程的信息：流程编码、名称、版本、开始时间、状态
 */
public class ProcessHistoryInfo {

    private String number;
    private String name;
    private String version;
    /**
     * The start time is kept as text, so nothing here parses or checks its format.
     */
    private String startTime;
    private String status;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
