/*
 * Shows a detail component as a grid whose columns come from a field-set configuration and whose
 * rows come from JSON carried in the "info" show parameter. getEntityType registers a text
 * property per configured field, loadCustomControlMetas sends matching columns, and createNewData
 * fills one row per data row. Clicking a hyperlinked cell asks the calc runtime service for a
 * filtered snapshot, keeps the current data as detail data and reopens the form; the return label
 * restores it. The cancel control hides the component or, once confirmed, deletes it from the
 * parent.
 */
package kd.mmc.phm.formplugin.bizmodel;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.phm.common.info.DetailGridInfo;
import kd.mmc.phm.common.info.DetailParamInfo;
import kd.mmc.phm.common.util.ComponentUtil;
import kd.mmc.phm.common.util.ShowFormUtils;

/**
 * 八爪鱼数据模型--展示--明细组件 根据前端传递的 Map 数据进行动态列
 */
public class DetailEntryGridPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

	private static final String ENTITY = "phm_detail_entrygrid";
	private static final String ENTRYENTITY = "entryentity";
	
	private static final String RETURN = "return";
	private static final String CANCEL = "cancel";
	private static final String INFO = "info";
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own formatter for TIMESTAMP
	 * cells.
	 */
	private static final ThreadLocal<SimpleDateFormat> THREAD_LOCAL = ThreadLocal.withInitial(() -> {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    });
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 返回明细
		Label label = this.getControl(RETURN);
		label.addClickListener(this);
		// 删除明细组件
		Vector  vector = this.getControl(CANCEL);
		vector.addClickListener(this);
		
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		entryGrid.addHyperClickListener(this);
		
	}
	
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
		FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
		DetailParamInfo detailParamInfo = this.getDetailParamInfo(formShowParameter);
		EntryAp entryAp = this.createDynamicEntryAp(detailParamInfo);
		Map<String, Object> entryMap = new HashMap<>(4);
		entryMap.put("id", ENTRYENTITY);
		// Only the columns are sent; they must match the properties registered in getEntityType,
		// since both take their keys from getNameFromDetailSet.
		entryMap.put("columns", entryAp.createControl().get("columns"));
		e.getItems().add(entryMap);
	}
	
	
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType oldMainType = e.getOriginalEntityType();
		MainEntityType newMainType;
		try {
			// Properties are registered on a clone, so the original entity type from the event is
			// not altered; a failed clone is rethrown as a platform exception.
			newMainType = (MainEntityType) oldMainType.clone();
		} catch (CloneNotSupportedException exp) {
			throw new KDException(exp, new ErrorCode("DetailEntryGridPlugin", exp.getMessage()));
		}
		EntryType entryType = (EntryType) newMainType.getAllEntities().get(ENTRYENTITY);
		// 明细数据
		DetailParamInfo detailParamInfo = this.getDetailParamInfo(this.getView().getFormShowParameter());
		JSONObject data = (JSONObject) detailParamInfo.getData();
		if (Objects.nonNull(data)) {
			// 字段配置实体
			DynamicObject detailFieldSet = ComponentUtil.getDetailFieldSet(detailParamInfo.getBizModelId(), detailParamInfo.getComponentId());
			// 注册动态字段
			Map<String, String> fieldNames = this.getNameFromDetailSet(detailFieldSet, detailParamInfo.isDrilling());
			for (Map.Entry<String, String> entry: fieldNames.entrySet()) {
				// 实体字段
				TextProp textProp = new TextProp();
				textProp.setName(entry.getKey());
				textProp.setDisplayName(new LocaleString(entry.getValue()));
				// These values live only in the form's data, so the property is left out of
				// database access.
				textProp.setDbIgnore(true);
				entryType.registerSimpleProperty(textProp);
			}
		}
		e.setNewEntityType(newMainType);
		// The runtime controls built from the same entry control are given this view and attached
		// to the grid alongside the registered properties.
		EntryAp entryAp = this.createDynamicEntryAp(detailParamInfo);
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		List<Control> items = ((Container)entryAp.buildRuntimeControl()).getItems();
		for (Control item : items) {
			item.setView(this.getView());
			entryGrid.getItems().add(item);
		}
	}
	
	@Override
	public void createNewData(BizDataEventArgs e) {
		DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
		DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection(ENTRYENTITY);
		
		// info
		DetailParamInfo detailParamInfo = this.getDetailParamInfo(this.getView().getFormShowParameter());
		// data
		JSONObject data = (JSONObject) detailParamInfo.getData();
		if (Objects.nonNull(data)) {
			JSONObject datas = data.getJSONObject("datas");
			JSONArray colNames = data.getJSONArray("sortedColLabels");
			// Maps each column label to its position in a row array; labels [a, b, c] give b→1, so
			// field b reads element 1 of every row.
			Map<String, Integer> seqMap = new HashMap<>(16);
			for (int i = 0; i < colNames.size(); i++) {
				seqMap.put(colNames.getString(i), i);
			}
			JSONObject colTypes = data.getJSONObject("colTypes");
			JSONArray rows = datas.getJSONArray("rows");
			// 字段配置实体
			DynamicObject detailFieldSet = ComponentUtil.getDetailFieldSet(detailParamInfo.getBizModelId(), detailParamInfo.getComponentId());
			Map<String, String> fieldNames = this.getNameFromDetailSet(detailFieldSet, detailParamInfo.isDrilling());
			// Adds one entry row per element of datas.rows; columns present in the data but not in
			// the configuration are ignored.
			for (int i = 0; i < rows.size(); i++) {
				DynamicObject entryRow = entryRows.addNew();
				for (Map.Entry<String, String> entry: fieldNames.entrySet()) {
					String name = entry.getKey();
					// date
					String vTypeName = colTypes.getString(name);
					Object  value = rows.getJSONArray(i).get(seqMap.get(name));
					// TIMESTAMP cells hold epoch milliseconds as numbers and are turned into a
					// Date before formatting.
					if (StringUtils.equals("TIMESTAMP", vTypeName)) {
						if (value instanceof Number) {
	                        value = new Date(((Number)value).longValue());
	                    } else {
	                        if (value == null) {
	                            // A null timestamp shows the current time; any other non-numeric
	                            // class stops loading with an error naming that class.
	                            value = new Date();
	                        } else {
	                            throw new KDBizException(new ErrorCode("UNKNOWN_DATE_CLASS", value.getClass().getName()), new Object[0]);
	                        }
	                    }
						value = THREAD_LOCAL.get().format(value);
                    } else if (value instanceof BigDecimal) {
                    	// 12.500 becomes "12.5", and 100.00, which stripTrailingZeros turns into
                    	// 1E+2, becomes "100".
                    	value = ((BigDecimal)value).stripTrailingZeros().toPlainString();
                    }
					entryRow.set(name, value);
				}
			}
		}
		e.setDataEntity(dataEntity);
	}
	
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 返回
		DetailParamInfo detailParamInfo = this.getDetailParamInfo(this.getView().getFormShowParameter());
		if (!detailParamInfo.isDrilling()) {
			this.getView().setVisible(Boolean.FALSE, RETURN);
		}
		// Cancel stays visible when not running, or when running with the hide flag, where it
		// hides rather than deletes.
		if (detailParamInfo.isRun() && !detailParamInfo.isHide()) {
			this.getView().setVisible(Boolean.FALSE, CANCEL);
		}
		DetailGridInfo detailGridInfo = detailParamInfo.getDetailGridInfo();
		if (Objects.nonNull(detailGridInfo)) {
			EntryGrid entryGrid = this.getControl(ENTRYENTITY);
			int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
			// Colours every row index from 0 to count-1; three rows give [0, 1, 2].
			entryGrid.setRowBackcolor(detailGridInfo.getBackColor(), IntStream.range(0, entryRowCount).toArray());
			entryGrid.setPageRows(detailGridInfo.getPageRow());
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String controlKey = control.getKey();
		IFormView view = this.getView();
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// 明细参数
		DetailParamInfo detailParamInfo = getDetailParamInfo(parameter);
		if (StringUtils.equals(CANCEL, controlKey)) {
			//隐藏隐藏之后不能删除了
			if(detailParamInfo.isHide()) {
				this.getView().getParentView().setVisible(Boolean.FALSE, detailParamInfo.getComponentId());
				this.getView().sendFormAction(this.getView().getParentView());
			}else {
				view.showConfirm(ResManager.loadKDString("删除选中的记录后将无法恢复\r\n确定要删除该记录吗？", "DetailEntryGridPlugin_0", "mmc-phm-formplugin", new Object[0]), 
						MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(CANCEL, this));
			}
		} else if (StringUtils.equals(RETURN, controlKey)) {
			// The detail data saved by hyperLinkClick becomes the current data again and drilling
			// is cleared, so reload rebuilds the normal columns and rows.
			detailParamInfo.setDrilling(Boolean.FALSE);
			detailParamInfo.setData(detailParamInfo.getDetailData());
			this.reload(detailParamInfo);
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent args) {
		super.confirmCallBack(args);
		if (StringUtils.equals(CANCEL, args.getCallBackId())
				&& StringUtils.equals("Yes", args.getResultValue())) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			DetailParamInfo detailParamInfo = this.getDetailParamInfo(formShowParameter);
			Container showPanel = this.getView().getParentView().getControl("show_panel");
			// Removes the component from the parent's show panel, hides the property panel, and
			// drops its cached info under the parent page id.
			showPanel.deleteControls(detailParamInfo.getComponentId());
			this.getView().getParentView().setVisible(Boolean.FALSE, "property_panel");
			this.getView().sendFormAction(this.getView().getParentView());
			ComponentUtil.removeComponentInfo(formShowParameter.getParentPageId(), new String[]{detailParamInfo.getComponentId()});
		}
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String fieldName = hyperLinkClickEvent.getFieldName();
		int rowIndex = hyperLinkClickEvent.getRowIndex();
		try {
			// 明细参数
			DetailParamInfo detailParamInfo = this.getDetailParamInfo(this.getView().getFormShowParameter());
			String bizModelId = detailParamInfo.getBizModelId().toString();
			this.getView().showLoading(new LocaleString(ResManager.loadKDString("钻取中...", "DetailEntryGridPlugin_1", "mmc-phm-formplugin", new Object[0])));
			Serializable value = null;
			Map<String, Serializable> filterParams = new HashMap<>(2);
			// 字段值
			String filterValue = this.getModel().getValue(fieldName, rowIndex).toString();
			// 钻取的引用
			String resultId = "drilling-" + detailParamInfo.getComponentId();
			// 钻取的 id + 字段名
			String drillingIdFilterId = "drilling-" + detailParamInfo.getComponentId() + "\0" + fieldName;
			filterParams.put(drillingIdFilterId, filterValue);
			// 返回快照
			String keyTmp = (String) DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "start2CreateSnapshot", new Object[]{bizModelId, filterParams});
			HashMap<String, Serializable> status = (HashMap<String, Serializable>) DispatchServiceHelper.invokeBizService("mmc", "phm",
					"ICalcRuntimeService", "querySnapshotStatus", new Object[]{bizModelId, keyTmp});
			// The status is polled once a second for as long as sscp is "B", at most a minute, so
			// the request thread is not held by a snapshot that stays in that state.
			int maxLoop = 60;
			while ("B".equals(status.get("sscp"))) {
				// With maxLoop at 60, the loop sleeps up to 60 times; one more pass still in B
				// throws, and the catch below turns that into a business error.
				if (maxLoop-- == 0) {
					throw new KDBizException(ResManager.loadKDString("等待快照创建超时", "DetailEntryGridPlugin_2", "mmc-phm-formplugin"));
				}
				Thread.sleep(1000L);
				// 仍然执行中,则查询
				status = (HashMap<String, Serializable>) DispatchServiceHelper.invokeBizService("mmc", "phm",
						"ICalcRuntimeService", "querySnapshotStatus", new Object[]{bizModelId, keyTmp});
			}
			Object resData = DispatchServiceHelper.invokeBizService("mmc", "phm", "ICalcRuntimeService", "queryResRuntimeDatas", new Object[]{bizModelId, keyTmp});
			// If the results are not a map or lack this key, the drill-down opens with null data
			// and therefore with no dynamic columns or rows.
			if (resData instanceof Map) {
				Map<String, Serializable> datas = (Map<String, Serializable>) resData;
				// value
				value = datas.get(resultId);
			}
			// 重新加载
			// 钻取
			detailParamInfo.setDrilling(Boolean.TRUE);
			// 明细
			detailParamInfo.setDetailData(detailParamInfo.getData());
			// 钻取
			detailParamInfo.setData(value);
			this.reload(detailParamInfo);
		} catch (Exception ex) {
			this.getView().hideLoading();
			throw new KDBizException(ex.getMessage());
       }
	}
	
	/**
	 *  创建动态实体使用
	 */
	@SuppressWarnings("unchecked")
	private EntryAp createDynamicEntryAp(DetailParamInfo detailParamInfo) {
		EntryAp entryAp = new EntryAp();
		entryAp.setKey(ENTRYENTITY);
		// The runtime form and entity metadata are bound so the existing entry control is the
		// base; if none has this key, a bare EntryAp with that key is used.
		String entityId = MetadataDao.getIdByNumber(ENTITY, MetaCategory.Entity);
		FormMetadata formmeta = (FormMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Form);
		EntityMetadata entitymeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
		formmeta.bindEntityMetadata(entitymeta);
		for (ControlAp<?> ap : formmeta.getItems()) {
			if (StringUtils.equals(ENTRYENTITY, ap.getKey())) {
				entryAp = (EntryAp) ap;
				break;
			}
		}
		JSONObject data = (JSONObject) detailParamInfo.getData();
		DetailGridInfo detailGridInfo = detailParamInfo.getDetailGridInfo();
		// Columns are added only when both data and grid styling exist, whereas getEntityType
		// registers properties whenever data exists.
		if (Objects.nonNull(data) && Objects.nonNull(detailGridInfo)) {
			// 字段配置实体
			DynamicObject detailFieldSet = ComponentUtil.getDetailFieldSet(detailParamInfo.getBizModelId(), detailParamInfo.getComponentId());
		    Set<String> relationField = this.getRelationFields(detailFieldSet);
			// 注册动态字段
			Map<String, String> fieldNames = this.getNameFromDetailSet(detailFieldSet, detailParamInfo.isDrilling());
			for (Map.Entry<String, String> entry: fieldNames.entrySet()) {
				String key = entry.getKey();
				EntryFieldAp entryFieldAp = new EntryFieldAp();
				entryFieldAp.setId(key);
				entryFieldAp.setKey(key);
				entryFieldAp.setName(new LocaleString(entry.getValue()));
				entryFieldAp.setForeColor(detailGridInfo.getFontColor());
				entryFieldAp.setFontSize(detailGridInfo.getFontSize());
				// Cells are hyperlinks only in the normal view and only for fields named as a
				// drilling relation, so a drill-down offers no further links.
				if (!detailParamInfo.isDrilling() && relationField.contains(key)) {
					// 钻取
					entryFieldAp.setHyperlink(true);
				}
				TextField textField = new TextField();
				textField.setId(key);
				textField.setKey(key);
				entryFieldAp.setField(textField);
				entryAp.getItems().add(entryFieldAp);
			}
		}
		return entryAp;
	}
	
	
	/**
	 *  明细参数
	 */
	private DetailParamInfo getDetailParamInfo(FormShowParameter formShowParameter) {
		Object paramInfo = formShowParameter.getCustomParam(INFO);
		DetailParamInfo detailParamInfo;
		// 转换
		if (paramInfo instanceof  JSONObject) {
			// The info parameter is accepted either as a JSON object or as a DetailParamInfo
			// instance.
			detailParamInfo = JSONObject.toJavaObject((JSONObject) paramInfo, DetailParamInfo.class);
		} else {
			detailParamInfo = (DetailParamInfo) paramInfo;
		}
		return detailParamInfo;
	}
	
	/**
	 *  重新加载
	 */
	private void reload(DetailParamInfo detailParamInfo) {
		Map<String, Object> customParmas = new HashMap<>(2);
		customParmas.put(INFO, detailParamInfo);
		// 容器展示
		FormShowParameter formShowParameter = ShowFormUtils.assembleShowFormParam(ENTITY, customParmas, null, ShowType.InContainer);
		// Shown inside the parent's container keyed by the component id, with the updated info as
		// its only custom parameter.
		formShowParameter.getOpenStyle().setTargetKey(detailParamInfo.getComponentId());
		// 展示
	    this.getView().getParentView().showForm(formShowParameter);
	    this.getView().sendFormAction(this.getView().getParentView());
	}
	
	/**
	 * 从 字段配置中获取数据
	 */
	private Map<String, String> getNameFromDetailSet(DynamicObject detailFieldSet, boolean isDrilling) {
		// 用于保存字段及其名称的map
		Map<String, String> fieldNameMap = new LinkedHashMap<>(16);
		if (Objects.nonNull(detailFieldSet)) {
			// 列名
			String entryentity = "field_entryentity";
			String nameField = "field_name";
			String aliasField = "field_alias";
			if (isDrilling) {
				entryentity = "drilling_entryentity";
				nameField = "drilling_name";
				aliasField = "drilling_alias";
			}
			DynamicObjectCollection entryColls = detailFieldSet.getDynamicObjectCollection(entryentity);
			for (DynamicObject entryData : entryColls) {
				fieldNameMap.put(entryData.getString(nameField), entryData.getString(aliasField));
			}
		}
		return fieldNameMap;
	}
	
	/**
	 * 获取钻取字段 【使能的】
	 */
	private Set<String> getRelationFields(DynamicObject detailFieldSet) {
		// 用于保存使用的此列
		Set<String> relationFields = new HashSet<>();
		if (Objects.nonNull(detailFieldSet)) {
			// Relation names come from the drilling entry but mark columns of the normal view;
			// blank entries are skipped.
			DynamicObjectCollection entryentity = detailFieldSet.getDynamicObjectCollection("drilling_entryentity");
			for (DynamicObject entry: entryentity) {
				String relationField = entry.getString("drilling_relation");
				if (StringUtils.isNotBlank(relationField)) {
					relationFields.add(relationField);
				}
			}
		}
		return relationFields;
	}
}
