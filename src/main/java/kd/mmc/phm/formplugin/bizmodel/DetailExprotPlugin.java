/*
 * Turns detail data handed in by the opening form into an Excel download when the toolbar's export
 * item is clicked. The "detailData" custom parameter is parsed as JSON into a DetailTable.
 * ExcelAdaptor then builds a temporary file URL named with the localized title, and the view
 * downloads that URL.
 */
package kd.mmc.phm.formplugin.bizmodel;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.phm.common.adaptor.ExcelAdaptor;
import kd.mmc.phm.common.bizmodel.DetailTable;

/**
 * 导出excel plugin
 *
 */
public class DetailExprotPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener on "toolbarap", itemClick is never called for the export item.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String operationKey = evt.getOperationKey();
        switch (operationKey) {
            case "exportexcel":
                Object detailData = this.getView().getFormShowParameter().getCustomParam("detailData");
                // If the opening form passed no detail data, the click does nothing and no file is
                // produced.
                if (detailData == null) {
                    return;
                }
                DetailTable detailTable = JSONObject.parseObject(detailData.toString(), DetailTable.class);

                ExcelAdaptor excelAdaptor = new ExcelAdaptor(detailTable);
                String excelFileTempUrl = excelAdaptor.getExcelFileTempUrl(ResManager.loadKDString("明细", "DetailExprotPlugin_0", "mmc-phm-formplugin", new Object[0]));
                this.getView().download(excelFileTempUrl);
                break;
            default:
                break;
        }

    }
}
