// Stand-in for the workflow engine's API: a task, with the form the user processes it on.
package kd.bos.workflow.engine.task;

public class TaskInfo {

    private final Long id;
    private final String businessKey;
    private final String processingPage;

    public TaskInfo(Long id, String businessKey, String processingPage) {
        this.id = id;
        this.businessKey = businessKey;
        this.processingPage = processingPage;
    }

    public Long getId() {
        return id;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public String getProcessingPage() {
        return processingPage;
    }
}
