/*
 * Holds one seat on the seat panel: the seat configuration id, a title, message lines and
 * operation text.
 */
package kd.mmc.phm.common.command;

import java.io.Serializable;
import java.util.List;

/**
 * 席位面板上的一个席位：席位配置 id、标题（席位名称）、消息、操作文本
 */
public class SeatConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String title;
    /**
     * Null until setMsg is called.
     */
    private List<String> msg;
    private String operation;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getMsg() {
        return msg;
    }

    public void setMsg(List<String> msg) {
        this.msg = msg;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }
}
