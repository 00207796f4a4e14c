/*
 * Checks FlowUtils on small diagram JSON strings built by hand, where x-rect cells are nodes, edge
 * cells link a source cell to a target cell, and milestone and lane cells are left out. The tests
 * pin the parent and child maps, the tree rooted above the nodes without parents, the depth-first
 * node order, how an edge back to an earlier node is cut, and that blank or null diagrams give
 * empty results.
 */
package kd.mmc.phm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FlowUtilsTest {

    /** a -> b, a -> c, b -> d, c -> d; e stands alone; a stage and a lane are no nodes. */
    private static final String FLOW = "{\"graphData\":{\"cells\":[{\"id\":\"s1\",\"shape\":\"milepost\"},{\"id\":\"l1\",\"shape\":\"x-lane\"},"
            + node("a") + "," + node("b") + "," + node("c") + "," + node("d") + "," + node("e") + ","
            + edge("a", "b") + "," + edge("a", "c") + "," + edge("b", "d") + "," + edge("c", "d") + "]}}";

    private static String node(String id) {
        return "{\"id\":\"" + id + "\",\"shape\":\"x-rect\"}";
    }

    /**
     * The edge id joins both ends, so a to b gives "ab"; only the source carries a port, the
     * target gives just the cell id.
     */
    private static String edge(String source, String target) {
        return "{\"id\":\"" + source + target + "\",\"shape\":\"edge\",\"source\":{\"cell\":\"" + source + "\",\"port\":\"p1\"},"
                + "\"target\":{\"cell\":\"" + target + "\"}}";
    }

    private static List<String> ids(List<FlowNode> nodes) {
        return nodes.stream().map(FlowNode::getId).collect(Collectors.toList());
    }

    @Test
    void edgesGiveParentsAndChildrenAndTheTreeStartsAtNodesWithoutParents() {
        Map<String, List<String>> parents = FlowUtils.getParentRelations(FLOW);
        Map<String, List<String>> children = FlowUtils.getChildRelations(FLOW);
        // The maps list only nodes that have a parent or a child, in edge order; d gathers both of
        // its parents, and the isolated e is in neither map.
        assertEquals("{b=[a], c=[a], d=[b, c]}", parents.toString());
        assertEquals("{a=[b, c], b=[d], c=[d]}", children.toString());
        FlowNode root = FlowUtils.resolveFlowTree(FLOW);
        // The returned root sits above the diagram's nodes; its children are the parentless a and
        // e.
        assertEquals(Arrays.asList("a", "e"), ids(root.getChildren()));
        List<FlowNode> ofC = new ArrayList<>();
        FlowUtils.getChildNode(root, "c", ofC);
        assertEquals(Collections.singletonList("d"), ids(ofC));
        List<String> all = new ArrayList<>();
        FlowUtils.getAllNode(root, all);
        // Depth-first with children in edge order: a, then b and its d, then c, whose d is not
        // listed a second time, then e.
        assertEquals(Arrays.asList("a", "b", "d", "c", "e"), all);
        // e counts as alone because it has neither parents nor children.
        assertEquals(Collections.singletonList("e"), FlowUtils.getAloneNodeIds(children, root, parents));
        // end picks nodes with parents but no children and begin the reverse, so the isolated e is
        // in neither list.
        assertEquals("[d]", FlowUtils.getLastOrBeginNodeIds(children, parents, "end").toString());
        assertEquals("[a]", FlowUtils.getLastOrBeginNodeIds(children, parents, "begin").toString());
    }

    @Test
    void reworkEdgeBackToAnEarlierNodeEndsTheBranch() {
        String flow = "{\"graphData\":{\"cells\":[" + node("a") + "," + node("b") + "," + node("c") + ","
                + edge("a", "b") + "," + edge("b", "c") + "," + edge("c", "b") + "]}}";
        List<String> all = new ArrayList<>();
        FlowUtils.getAllNode(FlowUtils.resolveFlowTree(flow), all);
        // The edge c -> b returns to a node already on the path, so the walk stops there and b is
        // not listed twice.
        assertEquals(Arrays.asList("a", "b", "c"), all);
    }

    @Test
    void blankDiagramHasNoNodes() {
        assertTrue(FlowUtils.getParentRelations("").isEmpty());
        // A null diagram still yields a root, only without children.
        assertTrue(FlowUtils.resolveFlowTree(null).getChildren().isEmpty());
    }
}
