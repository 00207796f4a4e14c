/*
 * Runs a pick-list form that lists the tables of one data source and returns the chosen table to
 * the form that opened it. On new data it requires isc_ds_id and queries isc_metadata_schema for
 * TABLE records in that group. It caches the results as JSON in the page cache and fills the entry
 * grid. Search text filters the cached list by table name or full name. The OK button with exactly
 * one selected row, or a double-click, returns iscid, table and fullname plus the echoed $row and
 * $type, then closes the view.
 */
package kd.mmc.phm.formplugin.basemanager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class SrcTableF7FromPlugin extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener {

	private static final String KEY_ENTRY_ENTITY = "entryentity";
	private static final String KEY_BTN_OK = "btn_ok";
	private static final String ROW = "$row";
	private static final String TYPE = "$type";
	private static final String PROP_ISC_DATASRCID = "isc_ds_id";
	private static final String ENTITY_ISC_METADATA_SCHEMA = "isc_metadata_schema";
	private static final String PROP_TABLE = "table";
	private static final String PROP_FULLNAME = "fullname";
	private static final String PROP_ISCID = "iscid";
	/**
	 * Page-cache key for the JSON list of every table found at load; getTableInfo writes it and
	 * innerSearch filters it.
	 */
	private static final String CACHE_TABLE = "tableinfo";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> filters = formShowParameter.getCustomParams();
		// Only isc_ds_id is required; without it an error shows and nothing is loaded or cached.
		// It must be numeric text, or Long.parseLong throws.
		if (!filters.containsKey(PROP_ISC_DATASRCID)) {
			this.getView().showErrorNotification(ResManager.loadKDString("数据源ID未找到!", "SrcTableF7FromPlugin_0", "mmc-phm-formplugin"));
			return;
		}
		// $row and $type are optional strings kept in the page cache and handed back unchanged in
		// the returned map.
		Object obj = filters.get(ROW);
		if (obj != null)
			this.getPageCache().put(ROW, obj.toString());
		obj = filters.get(TYPE);
		if (obj != null)
			this.getPageCache().put(TYPE, obj.toString());
		initProperties(Long.parseLong(filters.get(PROP_ISC_DATASRCID).toString()));
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { KEY_BTN_OK });
		EntryGrid entry = this.getView().getControl(KEY_ENTRY_ENTITY);
		entry.addRowClickListener(this);
		Search search = (Search) this.getControl("searchap"); // value是base页面search的标识
		search.addEnterListener(this);// 添加监听
	}

	@Override
	public void search(SearchEnterEvent event) {
		String searchText = event.getText();
		innerSearch(searchText);
	}

	private void innerSearch(String searchText) {
		if (StringUtils.isEmpty(searchText))
			return;

		// Empty search text or an empty cache returns early, leaving the grid unchanged.
		String tableInfo = this.getPageCache().get(CACHE_TABLE);
		if (StringUtils.isEmpty(tableInfo))
			return;

		// 获取所有表信息
		JSONArray tables = JSON.parseArray(tableInfo);
		List<Map<String, String>> tableList = new ArrayList<Map<String, String>>();

		// 按表名以及表全名过滤
		for (int i = 0; i < tables.size(); i++) {
			JSONObject table = (JSONObject) tables.get(i);
			// Case-sensitive substring match on the table name or the full name.
			if (table.getString(PROP_TABLE).contains(searchText) || table.getString(PROP_FULLNAME).contains(searchText)) {
				Map<String, String> tbInfo = new HashMap<String, String>();
				tbInfo.put(PROP_ISCID, table.getString(PROP_ISCID));
				tbInfo.put(PROP_TABLE, table.getString(PROP_TABLE));
				tbInfo.put(PROP_FULLNAME, table.getString(PROP_FULLNAME));
				tableList.add(tbInfo);
			}
		}

		// showTable returns without touching the grid when the list is empty, so a search with no
		// match leaves the previous rows shown.
		showTable(tableList);
		this.getView().updateView(KEY_ENTRY_ENTITY);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (key.equals(KEY_BTN_OK)) {

			EntryGrid entry = (EntryGrid) this.getControl(KEY_ENTRY_ENTITY);
			int[] rows = entry.getSelectRows();
			// Exactly one selected row is needed; otherwise a tip shows and the form stays open.
			if (rows.length == 1) {
				this.getView().returnDataToParent(getSelectedRowData(rows[0]));
				this.getView().close();
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("未选择数据或选择超过1行!", "SrcTableF7FromPlugin_1", "mmc-phm-formplugin"));
			}
		}
	}

	/**
	 * Returns the row's values by index plus the cached $row and $type; iscid comes back as a
	 * string.
	 */
	private Map<String, Object> getSelectedRowData(int row) {
		DynamicObject rowEntity = this.getModel().getEntryRowEntity(KEY_ENTRY_ENTITY, row);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(PROP_ISCID, rowEntity.getString(PROP_ISCID));
		map.put(PROP_TABLE, rowEntity.getString(PROP_TABLE));
		map.put(PROP_FULLNAME, rowEntity.getString(PROP_FULLNAME));
		map.put(ROW, this.getPageCache().get(ROW));
		map.put(TYPE, this.getPageCache().get(TYPE));
		return map;
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		Map<String, Object> data = getSelectedRowData(evt.getRow());
		this.getView().returnDataToParent(data);
		this.getView().close();
	}

	private void initProperties(long dsId) {
		List<Map<String, String>> tableList = getTableInfo(dsId);

		showTable(tableList);
	}

	private void showTable(List<Map<String, String>> tableList) {
		// An empty list leaves the existing rows in place rather than clearing them.
		if (tableList.size() <= 0)
			return;
		DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);

		this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);

		for (Map<String, String> table : tableList) {
			DynamicObject row = entry.addNew();

			// Ids travel as strings in the maps and the JSON, so they are parsed back to long
			// here; a non-numeric id throws NumberFormatException.
			row.set(PROP_ISCID, Long.parseLong(table.get(PROP_ISCID)));
			row.set(PROP_TABLE, table.get(PROP_TABLE));
			row.set(PROP_FULLNAME, table.get(PROP_FULLNAME));
		}

		this.getView().updateView(KEY_ENTRY_ENTITY);
	}

	private List<Map<String, String>> getTableInfo(Long dsId) {
		List<Map<String, String>> tableList = new ArrayList<Map<String, String>>();

		ORM orm = ORM.create();

		// Both filters apply together, selecting only id, table_name and full_name: schema records
		// in the data source's group whose type is TABLE.
		QFilter filter = new QFilter("group", "=", dsId);
		QFilter filter2 = new QFilter("type", "=", "TABLE");
		DynamicObjectCollection tables = orm.query(ENTITY_ISC_METADATA_SCHEMA, "id,table_name,full_name", new QFilter[] { filter, filter2 });

		for (DynamicObject table : tables) {
			Map<String, String> tbInfo = new HashMap<String, String>();
			tbInfo.put(PROP_ISCID, table.getString("id"));
			tbInfo.put(PROP_TABLE, table.getString("table_name"));
			tbInfo.put(PROP_FULLNAME, table.getString("full_name"));
			tableList.add(tbInfo);
		}
		
		// The cache is written even when no tables are found, as an empty JSON list, so later
		// searches then match nothing.
		String tableInfo = SerializationUtils.toJsonString(tableList);
		// 把表字段串缓存下来，用于查询等其他操作，避免重复获取
		this.getPageCache().remove(CACHE_TABLE);
		this.getPageCache().put(CACHE_TABLE, tableInfo);

		return tableList;
	}
}
