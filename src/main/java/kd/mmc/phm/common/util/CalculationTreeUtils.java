/*
 * Converts between diagram xml and a tree of CalculationTreeNode and edits that tree. Parsing
 * collects every mxCell at any depth, turns vertices into nodes keyed by id, remembers edges and
 * their targets, picks the first vertex no edge targets as root and then hangs children below it
 * depth first along the edges. The other methods walk the tree from a given node: finding by id,
 * flattening into an id map or into node and relation lists, writing xml back, inserting under a
 * parent and deleting a subtree. Only vertices reachable from the chosen root along edges end up
 * in the tree.
 */
package kd.mmc.phm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 计算模型树：画板 xml 中 vertex="1" 的 mxCell 为节点（value 为名称，mxGeometry 的 x、y 为坐标），
 * edge="1" 的 mxCell 为连线，source 为父节点、target 为子节点；没有连线指向的第一个节点为根节点。
 */
public class CalculationTreeUtils {

    /**
     * Key of the node list in the map built by getCalculationTreeNodeIdMapAndRelation.
     */
    public static final String NODELIST = "nodelist";

    /**
     * Key of the parent-child relation list in that same map.
     */
    public static final String RELATIONS = "relations";

    private static final String MXCELL = "mxCell";

    private static final String MXGEOMETRY = "mxGeometry";

    private CalculationTreeUtils() {
    }

    /**
     * 解析画板 xml，返回根节点；没有节点时返回 null
     */
    public static CalculationTreeNode getTreeNodeByXml(String xml) {
        Document document;
        try {
            // A parse failure becomes a business exception carrying the parser's message.
            document = DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("计算模型图形解析失败：%s", "CalculationTreeUtils_0",
                    "mmc-phm-common"), e.getMessage()));
        }
        // The linked map keeps vertices in document order, which decides which untargeted vertex
        // becomes root; a later vertex with the same id replaces the earlier node but keeps its
        // place.
        Map<String, CalculationTreeNode> nodes = new LinkedHashMap<>(16);
        List<Element> edges = new ArrayList<>(16);
        Set<String> targets = new HashSet<>(16);
        for (Element cell : getCells(document.getRootElement(), new ArrayList<>(16))) {
            // A cell marked both vertex and edge is taken as a vertex only, and cells marked
            // neither are skipped.
            if ("1".equals(cell.attributeValue("vertex"))) {
                CalculationTreeNode node = new CalculationTreeNode();
                node.setId(cell.attributeValue("id"));
                node.setName(cell.attributeValue("value"));
                Element geometry = cell.element(MXGEOMETRY);
                if (geometry != null) {
                    node.setX(geometry.attributeValue("x"));
                    node.setY(geometry.attributeValue("y"));
                }
                nodes.put(node.getId(), node);
            } else if ("1".equals(cell.attributeValue("edge"))) {
                edges.add(cell);
                // Only targets are recorded: a vertex stays a root candidate as long as no edge
                // points at it.
                targets.add(cell.attributeValue("target"));
            }
        }
        CalculationTreeNode root = null;
        // Example: vertices A, B, C with edges A→B and B→C leave only A untargeted, so A is root.
        // If every vertex is targeted, as in a cycle A→B→A, no root is found and null is returned.
        for (CalculationTreeNode node : nodes.values()) {
            if (!targets.contains(node.getId())) {
                root = node;
                break;
            }
        }
        if (root == null) {
            return null;
        }
        root.setRootNode(true);
        // One placed set, sized to the vertex count, is shared by the whole recursion, so each
        // vertex enters the tree at most once.
        addChilds(root, nodes, edges, new HashSet<>(nodes.size()));
        return root;
    }

    /**
     * 元素下所有层级的 mxCell，按文档顺序
     */
    private static List<Element> getCells(Element element, List<Element> cells) {
        // Recurses into every child, mxCell elements included, so cells nested inside other cells
        // are found as well, in document order.
        for (Element child : element.elements()) {
            if (MXCELL.equals(child.getName())) {
                cells.add(child);
            }
            getCells(child, cells);
        }
        return cells;
    }

    private static void addChilds(CalculationTreeNode parent, Map<String, CalculationTreeNode> nodes, List<Element> edges,
            Set<String> placed) {
        // The parent is marked before its edges are scanned, so an edge back to it or to any
        // ancestor is not followed.
        placed.add(parent.getId());
        for (Element edge : edges) {
            CalculationTreeNode child = nodes.get(edge.attributeValue("target"));
            // 一个节点只挂在第一条指向它的连线下，成环的连线不再展开
            if (parent.getId().equals(edge.attributeValue("source")) && child != null && !placed.contains(child.getId())) {
                // Example: with edges A→C, A→B, C→B in that order and root A, A's scan reaches C
                // first and C's scan places B, so B ends under C and A→B is skipped.
                parent.getChilds().add(child);
                addChilds(child, nodes, edges, placed);
            }
        }
    }

    /**
     * 在 node 及其下级中按 id 查找节点，找不到返回 null
     */
    public static CalculationTreeNode getTreeNodeById(CalculationTreeNode node, String id) {
        // A null node or null id ends the search with null instead of throwing.
        if (node == null || id == null) {
            return null;
        }
        if (id.equals(node.getId())) {
            return node;
        }
        // Depth first in child order, returning the first match, so with duplicate ids the
        // earliest node in that walk wins.
        for (CalculationTreeNode child : node.getChilds()) {
            CalculationTreeNode found = getTreeNodeById(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * node 及其所有下级节点：id 对应节点，放入 idMap（为 null 时新建）并返回
     */
    public static Map<String, CalculationTreeNode> getCalculationTreeNodeIdMap(Map<String, CalculationTreeNode> idMap,
            CalculationTreeNode node) {
        // Pre-order walk into one map; a caller's map is filled in place, and a repeated id
        // replaces the earlier entry.
        Map<String, CalculationTreeNode> map = idMap == null ? new LinkedHashMap<>(16) : idMap;
        if (node != null) {
            map.put(node.getId(), node);
            for (CalculationTreeNode child : node.getChilds()) {
                getCalculationTreeNodeIdMap(map, child);
            }
        }
        return map;
    }

    /**
     * node 及其所有下级节点，供画板导入："nodelist" 为各节点的 id、name、x、y，"relations" 为各连线的 source、target
     */
    public static Map<String, List<Map<String, String>>> getCalculationTreeNodeIdMapAndRelation(
            Map<String, List<Map<String, String>>> map, CalculationTreeNode node) {
        Map<String, List<Map<String, String>>> result = map == null ? new LinkedHashMap<>(4) : map;
        // Both lists are created on first use, before the null check, so even a null node yields a
        // map holding empty nodelist and relations.
        List<Map<String, String>> nodelist = result.computeIfAbsent(NODELIST, k -> new ArrayList<>(16));
        List<Map<String, String>> relations = result.computeIfAbsent(RELATIONS, k -> new ArrayList<>(16));
        if (node == null) {
            return result;
        }
        Map<String, String> nodeInfo = new LinkedHashMap<>(8);
        nodeInfo.put("id", node.getId());
        nodeInfo.put("name", node.getName());
        nodeInfo.put("x", node.getX());
        nodeInfo.put("y", node.getY());
        nodelist.add(nodeInfo);
        // Each link is added as a relation before the child's own entries, so both lists follow
        // pre-order. Example: root A with children B and C gives nodes A, B, C and relations A→B,
        // A→C.
        for (CalculationTreeNode child : node.getChilds()) {
            Map<String, String> relation = new LinkedHashMap<>(4);
            relation.put("source", node.getId());
            relation.put("target", child.getId());
            relations.add(relation);
            getCalculationTreeNodeIdMapAndRelation(result, child);
        }
        return result;
    }

    /**
     * 树转回画板 xml：节点与连线各为一个 mxCell
     */
    public static String treeNodeToXml(CalculationTreeNode root) {
        Document document = DocumentHelper.createDocument();
        // Every vertex and edge hangs directly under one root element, each with parent attribute
        // 1.
        Element rootElement = document.addElement("root");
        List<Element> edges = new ArrayList<>(16);
        for (CalculationTreeNode node : getCalculationTreeNodeIdMap(null, root).values()) {
            // A null name is written as an empty value; width 100 and height 40 are the same for
            // every vertex.
            Element vertex = rootElement.addElement(MXCELL).addAttribute("id", node.getId())
                    .addAttribute("value", node.getName() == null ? "" : node.getName())
                    .addAttribute("vertex", "1").addAttribute("parent", "1");
            vertex.addElement(MXGEOMETRY).addAttribute("x", node.getX()).addAttribute("y", node.getY())
                    .addAttribute("width", "100").addAttribute("height", "40").addAttribute("as", "geometry");
            for (CalculationTreeNode child : node.getChilds()) {
                // Edge ids are fresh random UUIDs, so writing the same tree twice gives different
                // edge ids.
                Element edge = DocumentHelper.createElement(MXCELL).addAttribute("id", UUID.randomUUID().toString())
                        .addAttribute("edge", "1").addAttribute("parent", "1")
                        .addAttribute("source", node.getId()).addAttribute("target", child.getId());
                edge.addElement(MXGEOMETRY).addAttribute("relative", "1").addAttribute("as", "geometry");
                edges.add(edge);
            }
        }
        // Edges are appended after all vertices, so every vertex comes before the edges that refer
        // to it.
        for (Element edge : edges) {
            rootElement.add(edge);
        }
        return document.asXML();
    }

    /**
     * 把 newNode 挂到 id 为 parentId 的节点下；找不到父节点时返回 false
     */
    public static boolean insertTreeNode(CalculationTreeNode root, CalculationTreeNode newNode, String parentId) {
        // Searches from root, so parentId must be root's own id or a descendant's; newNode goes
        // last among the parent's children and its id is not checked against existing ones.
        CalculationTreeNode parent = getTreeNodeById(root, parentId);
        if (parent == null) {
            return false;
        }
        parent.getChilds().add(newNode);
        return true;
    }

    /**
     * 删除 root 下 id 对应的节点及其下级；根节点本身不删，找不到时返回 false
     */
    public static boolean deleteTreeNodeById(CalculationTreeNode root, String id) {
        if (root == null) {
            return false;
        }
        // Only children are compared, so root's own id is found only if a descendant shares it.
        // Returning right after remove stops the loop from going on over the changed list, which
        // would otherwise throw a ConcurrentModificationException.
        for (CalculationTreeNode child : root.getChilds()) {
            if (child.getId().equals(id)) {
                root.getChilds().remove(child);
                return true;
            }
            // Only the first match in depth-first order is removed; the search stops there.
            if (deleteTreeNodeById(child, id)) {
                return true;
            }
        }
        return false;
    }
}
