/*
 * Parses a flow chart JSON into dependency maps and a tree. getRelations turns every edge cell
 * into a map from one end to the other, in either direction. resolveFlowTree starts a FlowNode
 * from each shape node with no incoming edge and expands it through the child map. The remaining
 * public methods query these structures: a node's children, all ids in pre-order, and alone, start
 * or end nodes. Each parse call reads the JSON again.
 */
package kd.mmc.phm.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流程图解析：流程图 JSON 为 {"graphData":{"cells":[...]}}，节点单元的 shape 为 x-rect、x-circle 或 x-diamond，
 * 连线单元的 shape 为 edge，其 source、target 的 cell 为前后节点的 id；里程碑阶段、泳道等其他单元不参与解析。
 */
public class FlowUtils {

    private FlowUtils() {
    }

    /**
     * 子节点--父节点依赖：节点 id 对应其前置节点 id 列表，没有前置节点的节点不在其中
     */
    public static Map<String, List<String>> getParentRelations(String json) {
        return getRelations(getCells(json), "target", "source");
    }

    /**
     * 父节点--子节点依赖：节点 id 对应其后续节点 id 列表，没有后续节点的节点不在其中
     */
    public static Map<String, List<String>> getChildRelations(String json) {
        return getRelations(getCells(json), "source", "target");
    }

    /**
     * 连线的一端（from）的节点 id 对应另一端（to）的节点 id 列表
     */
    private static Map<String, List<String>> getRelations(List<Map<String, Object>> cells, String from, String to) {
        Map<String, List<String>> relations = new LinkedHashMap<>(8);
        for (Map<String, Object> cell : cells) {
            // Only edge cells count. For edges A to B and A to C, reading from "source" gives
            // {A:[B,C]} and from "target" gives {B:[A], C:[A]}; a repeated edge adds its target
            // twice.
            if ("edge".equals(cell.get("shape"))) {
                relations.computeIfAbsent(getCellId(cell.get(from)), k -> new ArrayList<>(4)).add(getCellId(cell.get(to)));
            }
        }
        return relations;
    }

    /**
     * 解析为流程树：树根的子节点为没有前置节点的节点（按流程图中的顺序），每个节点的子节点为其后续节点；
     * 有多个前置节点的节点在每个前置节点下各出现一次
     */
    public static FlowNode resolveFlowTree(String json) {
        List<Map<String, Object>> cells = getCells(json);
        Map<String, List<String>> parentRelations = getRelations(cells, "target", "source");
        Map<String, List<String>> childRelations = getRelations(cells, "source", "target");
        FlowNode root = new FlowNode(null);
        for (Map<String, Object> cell : cells) {
            String id = (String) cell.get("id");
            // Only shape nodes without an incoming edge start a branch. Nodes on a loop with no
            // entry point all have incoming edges, so they never appear in the tree.
            if (isNode(cell) && !parentRelations.containsKey(id)) {
                root.getChildren().add(buildNode(id, childRelations));
            }
        }
        return root;
    }

    private static FlowNode buildNode(String id, Map<String, List<String>> childRelations) {
        // Each top-level build gets its own path set, so a node reached from two roots is expanded
        // under both.
        return buildNode(id, childRelations, new HashSet<>());
    }

    private static FlowNode buildNode(String id, Map<String, List<String>> childRelations, Set<String> path) {
        FlowNode node = new FlowNode(id);
        // The path set holds only the ids on the current branch. A node met again on that branch,
        // as in A to B to A, is added as a leaf, so a loop ends instead of recursing forever.
        if (path.add(id)) {
            for (String childId : childRelations.getOrDefault(id, Collections.emptyList())) {
                node.getChildren().add(buildNode(childId, childRelations, path));
            }
            // Removing the id on the way back lets sibling branches expand the same node again.
            path.remove(id);
        }
        return node;
    }

    /**
     * 取树中第一个 id 为 nodeId 的节点的子节点，放入 childNodes
     */
    public static void getChildNode(FlowNode root, String nodeId, List<FlowNode> childNodes) {
        FlowNode node = findNode(root, nodeId);
        if (node != null) {
            childNodes.addAll(node.getChildren());
        }
    }

    private static FlowNode findNode(FlowNode parent, String nodeId) {
        for (FlowNode child : parent.getChildren()) {
            // Searches depth-first in pre-order and returns the first match; nodeId must not be
            // null because equals is called on it.
            FlowNode node = nodeId.equals(child.getId()) ? child : findNode(child, nodeId);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * 按树的先序把所有节点 id 放入 nodeIds，每个 id 只放一次
     */
    public static void getAllNode(FlowNode parent, List<String> nodeIds) {
        for (FlowNode child : parent.getChildren()) {
            // Ids already in nodeIds, including ones the caller put there, are not added again;
            // the root's own id is never added.
            if (!nodeIds.contains(child.getId())) {
                nodeIds.add(child.getId());
            }
            getAllNode(child, nodeIds);
        }
    }

    /**
     * 孤立节点：既没有前置节点也没有后续节点的节点
     */
    public static List<String> getAloneNodeIds(Map<String, List<String>> childRelations, FlowNode root,
                                               Map<String, List<String>> parentRelations) {
        List<String> aloneNodeIds = new ArrayList<>(8);
        for (FlowNode node : root.getChildren()) {
            // Only top-level nodes are checked, since a node with an incoming edge cannot be
            // alone.
            if (!childRelations.containsKey(node.getId()) && !parentRelations.containsKey(node.getId())) {
                aloneNodeIds.add(node.getId());
            }
        }
        return aloneNodeIds;
    }

    /**
     * sign 为 "end" 时取末端节点（有前置节点、没有后续节点），否则取起始节点（有后续节点、没有前置节点）；
     * 孤立节点两者都不是
     */
    public static Set<String> getLastOrBeginNodeIds(Map<String, List<String>> childRelations,
                                                    Map<String, List<String>> parentRelations, String sign) {
        boolean end = "end".equals(sign);
        // Start and end sets are differences of the two key sets. For A to B to C, end gives {B,C}
        // minus {A,B} = {C}, and start gives {A,B} minus {B,C} = {A}.
        Set<String> nodeIds = new LinkedHashSet<>(end ? parentRelations.keySet() : childRelations.keySet());
        nodeIds.removeAll(end ? childRelations.keySet() : parentRelations.keySet());
        return nodeIds;
    }

    private static boolean isNode(Map<String, Object> cell) {
        Object shape = cell.get("shape");
        return "x-rect".equals(shape) || "x-circle".equals(shape) || "x-diamond".equals(shape);
    }

    /**
     * 连线端点：{"cell":"节点id","port":...}，也可直接是节点 id
     */
    private static String getCellId(Object end) {
        // An endpoint given as a map reads its "cell" entry; anything else is used as the id
        // itself.
        Object id = end instanceof Map ? ((Map<?, ?>) end).get("cell") : end;
        return id == null ? null : id.toString();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getCells(String json) {
        // Null or blank JSON gives null from fromJsonString, and a missing graphData or cells
        // gives an empty list, so callers see an empty chart rather than an error.
        Map<String, Object> flow = JsonUtil.fromJsonString(json, Map.class);
        Map<String, Object> graphData = flow == null ? null : (Map<String, Object>) flow.get("graphData");
        Object cells = graphData == null ? null : graphData.get("cells");
        return cells == null ? Collections.emptyList() : (List<Map<String, Object>>) cells;
    }
}
