/*
 * A flow-tree node that holds a node id, which is null for the root, and a mutable child list that
 * builders fill through getChildren.
 */
package kd.mmc.phm.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程树的节点：流程图中的一个节点及其后续节点；树根没有 id，其子节点是没有前置节点的节点
 */
public class FlowNode {

    private final String id;
    private final List<FlowNode> children = new ArrayList<>(8);

    public FlowNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<FlowNode> getChildren() {
        return children;
    }
}
