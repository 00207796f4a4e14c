/*
 * Builds and carries the parameters of the detail grid form. createDetailParam fills the model id,
 * component id, data and grid style, and createRunDetailParam does the same and then turns on run
 * mode. The remaining fields start as null or false and are set by the caller afterwards.
 */
package kd.mmc.phm.common.info;

import java.io.Serializable;

/**
 * 明细表格表单（phm_detail_entrygrid）的参数：所属模型和组件，明细数据（钻取时为钻取数据，钻取前的明细数据另存），
 * 是否钻取、运行态、运行时隐藏，和表格样式
 */
public class DetailParamInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Typed as Object, so an id of any form can be passed; it is stored as given.
     */
    private Object bizModelId;
    private String bizModelPageId;
    private String componentId;
    /**
     * Declared as Object, but both factories accept only Serializable data, which keeps the bean
     * serializable when built through them; setData accepts any object.
     */
    private Object data;
    /**
     * Holds the pre-drill detail data while data holds the drilled data; it stays null until set.
     */
    private Object detailData;
    private boolean drilling;
    private boolean run;
    private boolean hide;
    private DetailGridInfo detailGridInfo;

    /**
     * Leaves drilling, run and hide false, and bizModelPageId and detailData null.
     */
    public static DetailParamInfo createDetailParam(Object bizModelId, String componentId, Serializable data, DetailGridInfo detailGridInfo) {
        DetailParamInfo info = new DetailParamInfo();
        info.setBizModelId(bizModelId);
        info.setComponentId(componentId);
        info.setData(data);
        info.setDetailGridInfo(detailGridInfo);
        return info;
    }

    public static DetailParamInfo createRunDetailParam(Object bizModelId, String componentId, Serializable data, DetailGridInfo detailGridInfo) {
        // Reuses createDetailParam so both factories fill the same fields; the only difference is
        // that run is set to true.
        DetailParamInfo info = createDetailParam(bizModelId, componentId, data, detailGridInfo);
        info.setRun(true);
        return info;
    }

    public Object getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Object bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getBizModelPageId() {
        return bizModelPageId;
    }

    public void setBizModelPageId(String bizModelPageId) {
        this.bizModelPageId = bizModelPageId;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Object getDetailData() {
        return detailData;
    }

    public void setDetailData(Object detailData) {
        this.detailData = detailData;
    }

    public boolean isDrilling() {
        return drilling;
    }

    public void setDrilling(boolean drilling) {
        this.drilling = drilling;
    }

    public boolean isRun() {
        return run;
    }

    public void setRun(boolean run) {
        this.run = run;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public DetailGridInfo getDetailGridInfo() {
        return detailGridInfo;
    }

    public void setDetailGridInfo(DetailGridInfo detailGridInfo) {
        this.detailGridInfo = detailGridInfo;
    }
}
