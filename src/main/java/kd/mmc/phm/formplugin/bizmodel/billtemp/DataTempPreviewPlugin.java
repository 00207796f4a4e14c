/*
 * Supplies the preview page's template by deserializing a phm_billtemp object from the dataTemp
 * custom parameter. Real row and column counts are taken from the spreadsheet JSON when it has a
 * rowCount. Sizes, template type and cell config id are stored in the page cache, and regular bill
 * data initialization is left empty.
 */
package kd.mmc.phm.formplugin.bizmodel.billtemp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mmc.phm.common.spread.SpreadUtils;

/**
 * @Description 数据模板预览页面初始化定制
 */
public class DataTempPreviewPlugin extends WorkStationMultiBillPlugin {

    @Override
    protected DynamicObject getDataTemp() {
        String dataTempString = (String) this.getView().getFormShowParameter().getCustomParam("dataTemp");
        if (StringUtils.isEmpty(dataTempString)) {
            return null;
        }
        Object[] billTemps = DynamicObjectSerializeUtil.deserialize(dataTempString,
                EntityMetadataCache.getDataEntityType("phm_billtemp"));
        DynamicObject dataTemp = null;
        if (billTemps != null && billTemps.length > 0) {
            dataTemp = (DynamicObject) billTemps[0];
        }
        if (dataTemp == null) {
            return null;
        }
        String spreadJson = dataTemp.getString("spreadjson_tag");
        Map<String, Object> sheetData = SpreadUtils.getSheetData(spreadJson);
        Object rowCount = sheetData.get("rowCount");
        // When rowCount is missing, realrow and realcol keep their deserialized values.
        if (rowCount != null) {
            dataTemp.set("realrow", rowCount);
            dataTemp.set("realcol", sheetData.get("columnCount"));
        }
        this.getView().getPageCache().put("realcol", dataTemp.getString("realcol"));
        this.getView().getPageCache().put("realrow", dataTemp.getString("realrow"));
        // The rowCount key is given the same value as realrow.
        this.getView().getPageCache().put("rowCount", dataTemp.getString("realrow"));
        String templateType = dataTemp.getString("tempclassify");
        this.getView().getPageCache().put("templateType", templateType);
        this.getView().getPageCache().put("cellConfid", dataTemp.getString("cellconf_id"));
        return dataTemp;
    }

    @Override
    protected void initRegularBillDatas() {
        // do nothing
    }

}
