/*
 * Mutable node of a tree built from diagram xml, holding the id, name and coordinates as the xml's
 * attribute strings, a root flag and a list of child nodes.
 */
package kd.mmc.phm.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 计算模型画板（mxGraph）中的一个节点：节点 id、名称、坐标，以及连线指向的子节点
 */
public class CalculationTreeNode {

    private String id;

    private String name;

    private String x;

    private String y;

    private boolean rootNode;

    /**
     * Final and created together with the node; getChilds hands out this live list, so callers add
     * and remove children through it directly.
     */
    private final List<CalculationTreeNode> childs = new ArrayList<>(4);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getX() {
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }

    public String getY() {
        return y;
    }

    public void setY(String y) {
        this.y = y;
    }

    public boolean isRootNode() {
        return rootNode;
    }

    public void setRootNode(boolean rootNode) {
        this.rootNode = rootNode;
    }

    /**
     * 子节点，按画板中连线的先后顺序
     */
    public List<CalculationTreeNode> getChilds() {
        return childs;
    }
}
