/*
 * Runs a pick-list form that lists the columns of one table and hands the chosen column back to
 * the form that opened it. On new data it reads tabletype, table and id from the custom parameters
 * and loads the columns, either from a metadata record's field links or from a data-table record.
 * It caches those columns as JSON in the page cache and fills the entry grid. Search text filters
 * that cached JSON, so search works only after a load that found at least one column. Confirming
 * with the OK button or double-clicking a row returns that row's values plus the $row and $type
 * echoed from the opening parameters, then closes the view.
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.phm.common.basemanager.ColumnEntry;

public class MetaPropertiesF7FormPlugin extends AbstractFormPlugin implements SearchEnterListener, RowClickEventListener {
	
	private static final String KEY_ENTRY_ENTITY = "entryentity";
	private static final String KEY_BTN_OK = "btn_ok";
	private static final String PROP_NUMBER = "number";
	private static final String PROP_IS_PRIMARY_KEY = "is_primary_key";
	private static final String PROP_DATA_TYPE = "data_type";
	private static final String PROP_DATA_SCHEMA = "data_schema";
	private static final String PROP_NAME = "name";
	private static final String ROW = "$row";
	private static final String TYPE = "$type";
	private static final String ID = "id";
	private static final String TABLETYPE = "tabletype";
	private static final String TABLE = "table";
	/**
	 * Page-cache key for the JSON list of all loaded columns; initProperties writes it and
	 * innerSearch reads it, so a search filters the full list rather than the rows currently
	 * shown.
	 */
	private static final String CACHE_COL = "colinfo";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> filters = formShowParameter.getCustomParams();
		// All three parameters tabletype, table and id must be present; the first missing one
		// shows an error and stops, so nothing is cached and the grid stays empty.
		if(!filters.containsKey(TABLETYPE)) {
			this.getView().showErrorNotification(ResManager.loadKDString("未找到数据表类型!", "MetaPropertiesF7FormPlugin_0", "mmc-phm-formplugin"));
			return;
		}
		if(!filters.containsKey(TABLE)) {
			this.getView().showErrorNotification(ResManager.loadKDString("表名未找到!", "MetaPropertiesF7FormPlugin_1", "mmc-phm-formplugin"));
			return;
		}
		if(!filters.containsKey(ID)) {
			this.getView().showErrorNotification(ResManager.loadKDString("未找到元数据ID!", "MetaPropertiesF7FormPlugin_2", "mmc-phm-formplugin"));
			return;
		}
		// $row and $type are optional and are only stored as strings in the page cache, to be
		// echoed back unchanged in the returned map; when absent, the returned entries are null.
		Object obj = filters.get(ROW);
		if(obj!=null)
			this.getPageCache().put(ROW, obj.toString()); 
		obj=filters.get(TYPE);
		if(obj!=null)
			this.getPageCache().put(TYPE, obj.toString()); 
		// The id must be numeric text, otherwise Long.parseLong throws NumberFormatException.
		initProperties(Long.parseLong(filters.get(ID).toString()), filters.get(TABLETYPE).toString(), filters.get(TABLE).toString());
	}

	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] {KEY_BTN_OK});
		EntryGrid entry = this.getView().getControl(KEY_ENTRY_ENTITY);
		entry.addRowClickListener(this);
		Search search=(Search)this.getControl("searchap");    //value是base页面search的标识
		search.addEnterListener(this);//添加监听
	}
	
	@Override
	public void search(SearchEnterEvent event) {
	    String searchText = event.getText();
	    innerSearch(searchText);
	}
	
	private void innerSearch(String searchText) {
	    // Empty text returns early and leaves the grid as it is; it does not restore the full
	    // list.
	    if(StringUtils.isEmpty(searchText))
	    	return ;
	    
	    //取得原始字段串
	    String jsonColInfo = this.getPageCache().get(CACHE_COL);
	    // An empty cache means no load produced columns, so there is nothing to filter.
	    if(StringUtils.isEmpty(jsonColInfo))
	    	return ;
	    
	    // 获取所有列信息
	    JSONArray cols = JSON.parseArray(jsonColInfo);
	    List<ColumnEntry> colList = new ArrayList<ColumnEntry>();
	    
	    // 字段以及字段说明
	    for(int i = 0; i < cols.size(); i++) {
	    	JSONObject col = (JSONObject) cols.get(i);
	    	// Match is a case-sensitive substring test on either the column name or the
	    	// description; e.g. searching "fid" keeps "t_a-fid" but not "FID".
	    	if(col.getString("colName").contains(searchText) ||
				col.getString("colDescribe").contains(searchText)) {
	    		ColumnEntry newCol = new ColumnEntry();
	    		newCol.setColName(col.getString("colName"));
	    		newCol.setColDescribe(col.getString("colDescribe"));
	    		newCol.setColType(col.getString("colType"));
	    		newCol.setIsPK(col.getBoolean("isPK"));
	    		colList.add(newCol);
			}
	    }
	    
	    // Rebuilds the grid from the matches only, so a search with no match leaves the grid
	    // empty.
	    showColInfo(colList);
	}
	
	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (key.equals(KEY_BTN_OK)) {
			
			EntryGrid entry = (EntryGrid) this.getControl(KEY_ENTRY_ENTITY);
			int[] rows = entry.getSelectRows();
			// Exactly one selected row is required; zero or several rows only show a tip and keep
			// the form open.
			if (rows.length != 1) {
				this.getView().showTipNotification(ResManager.loadKDString("未选择数据或选择超过1行!", "MetaPropertiesF7FormPlugin_3", "mmc-phm-formplugin"));
			} else {
				this.getView().returnDataToParent(getSelectedRowData(rows[0]));
				this.getView().close();
			}
		}
	}
	
	/**
	 * Reads the row's fields from the model by index and adds the cached $row and $type strings,
	 * so the parent receives back what it passed in.
	 */
	private Map<String, Object> getSelectedRowData(int row) {
		DynamicObject rowEntity = this.getModel().getEntryRowEntity(KEY_ENTRY_ENTITY, row);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(PROP_IS_PRIMARY_KEY, rowEntity.getBoolean(PROP_IS_PRIMARY_KEY));
		map.put(PROP_NUMBER, rowEntity.getString(PROP_NUMBER));
		map.put(PROP_NAME, rowEntity.getString(PROP_NAME));
		map.put(PROP_DATA_TYPE, rowEntity.getString(PROP_DATA_TYPE));
		map.put(PROP_DATA_SCHEMA, rowEntity.getString(PROP_DATA_SCHEMA));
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
	
	private void initProperties(long metaId, String tableType, String table) {
		List<ColumnEntry> colList = new ArrayList<ColumnEntry>();
		
		// "1" reads the field links of the metadata record that match the table, "2" reads the
		// fields of the phm_datatable record whose number equals the table; any other value keeps
		// the empty list and returns below.
		if(tableType.equals("1")) {
			colList = getSrcTableInfo(metaId, table);
		}else if(tableType.equals("2")) {
			colList = getDestTableInfo(table);
		}
		
		// With no columns the cache is not written, so later searches also do nothing.
		if(colList.size() <= 0)
			return;
		
		String colInfos = SerializationUtils.toJsonString(colList);
		// 把字段串缓存下来，用于查询等其他操作，避免重复获取
		this.getPageCache().remove(CACHE_COL);
		this.getPageCache().put(CACHE_COL, colInfos);
		
		showColInfo(colList);
	}
	
	private void showColInfo(List<ColumnEntry> colList) {
		// Rows are added straight to the data entity's collection, and the view is refreshed once
		// at the end.
		DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
		    
		this.getModel().deleteEntryData(KEY_ENTRY_ENTITY);
		
		for(ColumnEntry col : colList) {
			DynamicObject row = entry.addNew();
			
			row.set(PROP_NUMBER, col.getColName());
	    	row.set(PROP_NAME, col.getColDescribe());
	    	row.set(PROP_DATA_TYPE, col.getColType());
	    	row.set(PROP_IS_PRIMARY_KEY, col.getIsPK());
		}
		
		this.getView().updateView(KEY_ENTRY_ENTITY);
	}
	
	private List<ColumnEntry> getDestTableInfo(String table) {
		List<ColumnEntry> colList = new ArrayList<ColumnEntry>();
		
		ORM orm = ORM.create();
		QFilter f1 = new QFilter("number", "=", table);
		// Looks up the single data-table record whose number equals the table name; its entry rows
		// hold the field definitions.
		DynamicObject tableInfo = orm.queryOne("phm_datatable", new QFilter[] {f1});
		DynamicObjectCollection properties = tableInfo.getDynamicObjectCollection(KEY_ENTRY_ENTITY);
		for(DynamicObject p : properties) {
			ColumnEntry col = new ColumnEntry();
			// The name is prefixed with the table, e.g. table t_a and field fid give "t_a-fid";
			// this is also the text that searches match and the number returned to the parent.
			col.setColName(table + "-" + p.getString("fieldname"));
	    	col.setColDescribe(p.getString("fielddescription"));
	    	col.setColType(p.getString("fieldtype"));
	    	col.setIsPK(p.getBoolean("primarykey"));
			colList.add(col);
		}
		return colList;
	}
	
	private List<ColumnEntry> getSrcTableInfo(Long metaId, String table) {
		List<ColumnEntry> colList = new ArrayList<ColumnEntry>();
		
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "phm_metadatamanager");
		DynamicObjectCollection properties = meta.getDynamicObjectCollection("fieldlink");
		for(DynamicObject p : properties) {
			// Only field links whose src_table equals the table name, ignoring case, are kept;
			// e.g. table T_A keeps links whose src_table is t_a.
			if(table.equalsIgnoreCase(p.getString("src_table"))) {
				ColumnEntry col = new ColumnEntry();
				col.setColName(p.getString("srcfield"));
		    	col.setColDescribe(p.getString("srcfieldname"));
		    	col.setColType(p.getString("srcfieldtype"));
		    	col.setIsPK(p.getBoolean("srcpkfield"));
				colList.add(col);
			}
		}
		return colList;
	}
	
	
}
