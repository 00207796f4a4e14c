/*
 * Serializable holder for the settings of one workbench tree node: the main business object's
 * number, that object's model type and the number of its list template. Being Serializable lets
 * instances be stored or sent through Java serialization along with the tree node.
 */
package kd.mmc.phm.common.info;

import java.io.Serializable;

/**
 * 工作台树节点的配置：主业务对象的编码与模型类型、列表模板的编码
 */
public class WorkbenchProperty implements Serializable {

    /**
     * Fixed serialization version; changing the fields can break reading instances serialized
     * before the change.
     */
    private static final long serialVersionUID = 1L;

    private String mainObjectNumber;
    private String mainObjectType;
    private String templateObjectNumber;

    public String getMainObjectNumber() {
        return mainObjectNumber;
    }

    public void setMainObjectNumber(String mainObjectNumber) {
        this.mainObjectNumber = mainObjectNumber;
    }

    public String getMainObjectType() {
        return mainObjectType;
    }

    public void setMainObjectType(String mainObjectType) {
        this.mainObjectType = mainObjectType;
    }

    public String getTemplateObjectNumber() {
        return templateObjectNumber;
    }

    public void setTemplateObjectNumber(String templateObjectNumber) {
        this.templateObjectNumber = templateObjectNumber;
    }
}
