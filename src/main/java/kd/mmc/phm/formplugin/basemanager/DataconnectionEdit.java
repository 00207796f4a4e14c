/*
 * Form plugin for a data connection record that adapts the form to the selected link type and
 * keeps a matching isc_database_link record in step. The link type is read on bind and on each
 * change. isWebApi then picks showWebApi or showOther to hide and show fields and panels. It also
 * sets whether the entry rows and the ip and host fields must be filled. A change of type also
 * loads per-type defaults through setDefaultValue. After a successful save the connection fields
 * are copied to the linked record, whose id is kept in "linkid". The "test" operation needs that
 * id and calls the integration service's testConnection. Clicking an entry row composes a full URL
 * from the protocol, ip, host and the row's path.
 */
package kd.mmc.phm.formplugin.basemanager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.basemanager.LinkTypeEnum;

/**
 * 
 *  数据连接表单插件
 *
 */
public class DataconnectionEdit extends AbstractFormPlugin implements RowClickEventListener  {
	
	/**
	 * Applies the same visibility and mandatory rules as propertyChanged, so a loaded record shows
	 * the layout of its stored type; defaults are not reapplied here, so stored values survive.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String linktype = (String)this.getModel().getValue("linktype");
	    //设置必录
	    if(isWebApi(linktype)) {
	    	showWebApi(linktype);
	    	setEntryMustInput(true);
	    }else {
	    	showOther(linktype);
	    	setEntryMustInput(false);
	    }
	    // Only the "self" type leaves ip and host optional; every other value, including null,
	    // makes them mandatory.
	    boolean  isMustInput = StringUtils.equals("self",linktype)?false:true;
		setMustInput(isMustInput);
	}
	
	  //测试连接
	  @Override
	  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
		// Handles two operation keys: "save" syncs the linked record and "test" checks the
		// connection; other keys do nothing here.
		String operateKey = afterDoOperationEventArgs.getOperateKey();
	    //保存后按连接设置新增或更新集成平台的数据库连接，并记下其id
	    if (StringUtils.equals("save", operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
	    	DynamicObject data = getModel().getDataEntity();
	    	// The stored linkid is looked up; when it is empty or the record no longer loads, a
	    	// new isc_database_link object is created instead.
	    	DynamicObject link = BusinessDataServiceHelper.loadSingle(data.get("linkid"), "isc_database_link");
	    	link = link == null ? BusinessDataServiceHelper.newDynamicObject("isc_database_link") : link;
	    	// These ten fields share keys between the form record and the link record and are
	    	// copied one to one, so renaming one on either side breaks the copy.
	    	for (String key : new String[] {"number", "name", "linktype", "ip", "host", "dbname", "loginuser", "loginpassword", "unicode", "oracleservice"}) {
	    		link.set(key, data.get(key));
	    	}
	    	// The first element of the save result is written to linkid, and the form record is
	    	// saved again so that reference is stored as well.
	    	data.set("linkid", SaveServiceHelper.save(new DynamicObject[] { link })[0]);
	    	SaveServiceHelper.save(new DynamicObject[] { data });
	    }
	    if (StringUtils.equals("test", operateKey)) {
	    		 // A linkid of 0 means no link record has been created yet, so the test is refused
	    		 // until a save has run.
	    		 long linkid = (Long) getModel().getValue("linkid");
	    		 if(linkid==0L) {
	    			 throw new KDBizException(ResManager.loadKDString("请先保存后再进行测试", "DataconnectionEdit_0", "mmc-phm-formplugin", new Object[0]));
	    		 }
	    		 //根据id获取数据连接
	    		 DynamicObject linkObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(linkid), "isc_database_link");
	    		 // A linkid that no longer loads is treated the same way as an unsaved record.
	    		 if(linkObj == null) {
	    			 throw new KDBizException(ResManager.loadKDString("请先保存后再进行测试", "DataconnectionEdit_0", "mmc-phm-formplugin", new Object[0]));
	    		 }
	    		  // The link's number, not its id, is passed to testConnection; the returned map
	    		  // is read for "success" and, on failure, "message".
	    		  Map<String, Object> result = (Map<String, Object>)DispatchServiceHelper.invokeBizService("isc", "iscb","ISCDataCopyService", "testConnection", 
					new Object[] { linkObj.get("number") });
	    		  boolean isSuccess  = (Boolean)result.get("success");
	    		  if(!isSuccess) {
	    			 // The service message is appended to the failure text and the method returns
	    			 // before the success notice.
	    			 getView().showMessage(ResManager.loadKDString("测试失败", "DataconnectionEdit_2", "mmc-phm-formplugin", new Object[0])+result.get("message"));
	    			 return;
	    		  }
	    		 getView().showSuccessNotification(ResManager.loadKDString("测试成功！", "DataconnectionEdit_1", "mmc-phm-formplugin", new Object[0]));
	     }
	  }
	
	 @Override
	 public void propertyChanged(PropertyChangedArgs e)  {
		    String propertyName = e.getProperty().getName();
		    // Only the first entry of the change set is read.
		    ChangeData cd = e.getChangeSet()[0];
		    Object newValue = cd.getNewValue();
		    // Only a non-null change of "linktype" is handled; clearing the type leaves the layout
		    // and defaults as they were.
		    if ((newValue != null) && ("linktype".equals(propertyName)))
		    {
		      String newValueStr = newValue.toString();
		      if(isWebApi(newValueStr)) {
		    	  showWebApi(newValueStr);
		    	  setEntryMustInput(true);
		      }else {
		    	  showOther(newValueStr);
		    	  setEntryMustInput(false);
		      }
		      
		      
		      //设置默认值
		      setDefaultValue(newValueStr);
		      
		      //设置必录
		      boolean  isMustInput = StringUtils.equals("self",newValueStr)?false:true;
		      // Defaults are set before the mandatory flags, and the flag rule matches
		      // afterBindData: "self" alone frees ip and host.
		      setMustInput(isMustInput);
		    }
	 }
	 
	 
	  
	  /**
	   * Sets the same mandatory flag on both the ip and host fields.
	   */
	  private void setMustInput(boolean isMustInput) {
		  FieldEdit ip = (FieldEdit) getControl("ip");
		  ip.setMustInput(isMustInput);
		  FieldEdit host = (FieldEdit) getControl("host");
		  host.setMustInput(isMustInput);  
	  }
	  
	  /**
	   * The flag is set both on the grid columns "intmark" and "url" and on the model's entry
	   * property, so the display and the entry's own mandatory state agree.
	   */
	  private void setEntryMustInput(boolean isMustInput) {
		  EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
		  entryGrid.setMustInput("intmark", isMustInput);
		  entryGrid.setMustInput("url", isMustInput);
		  EntryProp entryProp = (EntryProp) this.getModel().getProperty("entryentity");
		  entryProp.setEntryMustInput(isMustInput);
	  }
	  
	  @Override
	  public void registerListener(EventObject e) {
	    super.registerListener(e);
	    // The row click listener is added here so entryRowClick receives clicks on "entryentity".
	    EntryGrid entryGrid = (EntryGrid)getControl("entryentity");
	    entryGrid.addRowClickListener(this);
	  }
	  
	  

	
	 
	public void entryRowClick(RowClickEvent evt)
	  {
	    String url = (String)this.getModel().getValue("url", evt.getRow());
	    StringBuilder fullUrl = new StringBuilder();
	    if (StringUtils.isNotBlank(url)) {
	      fullUrl.append(this.getModel().getValue("http")).append("://").append(this.getModel().getValue("ip")).append(':').append(this.getModel().getValue("host"));
	      if (StringUtils.endsWith(url, "/")) {
	        // Only one trailing "/" is dropped from the path before it is appended.
	        fullUrl.append(url, 0, url.length() - 1);
	      } else
	        fullUrl.append(url);
	    }
	   // A blank path leaves the builder empty, so both allurl and allurl_tag are cleared.
	   this.getModel().setValue("allurl", fullUrl.toString());
	   this.getModel().setValue("allurl_tag", fullUrl.toString());
	  }
	
	private boolean isWebApi(String value) {
		// WEBAPI and CLOUDHUB share the web layout; every other value, null included, goes to
		// showOther.
		if(LinkTypeEnum.WEBAPI.getValue().equals(value) || LinkTypeEnum.CLOUDHUB.getValue().equals(value))
			return true;
		else
			return false;
	}
	
	private void showWebApi(String value) {
		// Database and account fields are hidden and the web panels shown; fields named in neither
		// list, such as ip and host, keep their current visibility.
		List<String> holdfieldslist = new ArrayList<>();
		List<String> showfieldslist = new ArrayList<>();
		holdfieldslist.add("appno");
		holdfieldslist.add("apppassword");
		holdfieldslist.add("accountid");
		holdfieldslist.add("tenantid");
		holdfieldslist.add("dbname");
		holdfieldslist.add("oracleservice");
		holdfieldslist.add("unicode");
		holdfieldslist.add("datacenter");
		holdfieldslist.add("easservice");
		holdfieldslist.add("webappname");
		holdfieldslist.add("proxyuser");
		holdfieldslist.add("language");
		
		showfieldslist.add("fieldsetpanelap1");
		showfieldslist.add("fieldsetpanelap11");
		showfieldslist.add("advconap1");
		showfieldslist.add("advconap");
		showfieldslist.add("fieldsetpanelap");
		//基于开发平台webapi
		if(LinkTypeEnum.WEBAPI.getValue().equals(value)) {
			// The protocol field is shown only for WEBAPI; for CLOUDHUB it is hidden.
			showfieldslist.add("http");
		}else {
			holdfieldslist.add("http");
		}
		
		
		// The hidden list is applied before the shown list, so a key placed in both would end up
		// visible.
		getView().setVisible(Boolean.valueOf(false), (String[])holdfieldslist.toArray(new String[holdfieldslist.size()]));
		getView().setVisible(Boolean.valueOf(true), (String[])showfieldslist.toArray(new String[showfieldslist.size()]));
	}
	
	private void showOther(String value) {
		// The four web panels are hidden for every non-web type; each branch then hides the fields
		// that type does not use and shows the ones it does.
		List<String> holdfieldslist = new ArrayList<>(50);
		List<String> showfieldslist = new ArrayList<>(50);
		holdfieldslist.add("fieldsetpanelap1");
		holdfieldslist.add("fieldsetpanelap11");
		holdfieldslist.add("advconap1");
		holdfieldslist.add("advconap");
		
		//oracle
		if (LinkTypeEnum.ORACLE.getValue().equals(value)) {
			//holdfieldslist
			holdfieldslist.add("appno");
			holdfieldslist.add("apppassword");
			holdfieldslist.add("accountid");
			holdfieldslist.add("tenantid");
			holdfieldslist.add("dbname");
			holdfieldslist.add("unicode");
			holdfieldslist.add("datacenter");
			holdfieldslist.add("easservice");
			holdfieldslist.add("webappname");
			holdfieldslist.add("proxyuser");
			holdfieldslist.add("http");
			holdfieldslist.add("language");
			//showfieldslist
			showfieldslist.add("oracleservice");
			// Oracle alone shows the service name field, alongside the general panel.
			showfieldslist.add("fieldsetpanelap");
		}
		//mysql
		else if (LinkTypeEnum.MYSQL.getValue().equals(value)) {
			//holdfieldslist
			holdfieldslist.add("appno");
			holdfieldslist.add("apppassword");
			holdfieldslist.add("accountid");
			holdfieldslist.add("tenantid");
			holdfieldslist.add("oracleservice");
			holdfieldslist.add("datacenter");
			holdfieldslist.add("easservice");
			holdfieldslist.add("webappname");
			holdfieldslist.add("proxyuser");
			holdfieldslist.add("http");
			holdfieldslist.add("language");
			//showfieldslist
			showfieldslist.add("dbname");
            showfieldslist.add("unicode");
            showfieldslist.add("fieldsetpanelap");
		}
		//sqlserver
		else if(LinkTypeEnum.SQLSERVER.getValue().equals(value)) {
			//holdfieldslist
			holdfieldslist.add("appno");
			holdfieldslist.add("apppassword");
			holdfieldslist.add("accountid");
			holdfieldslist.add("tenantid");
			holdfieldslist.add("oracleservice");
			holdfieldslist.add("unicode");
			holdfieldslist.add("datacenter");
			holdfieldslist.add("easservice");
			holdfieldslist.add("webappname");
			holdfieldslist.add("proxyuser");
			holdfieldslist.add("http");
			holdfieldslist.add("language");
			//showfieldslist
			showfieldslist.add("dbname");
			showfieldslist.add("fieldsetpanelap");
		}
		//EAS
		else if(LinkTypeEnum.EAS.getValue().equals(value)) {
			holdfieldslist.add("appno");
			holdfieldslist.add("apppassword");
			holdfieldslist.add("accountid");
			holdfieldslist.add("tenantid");
			holdfieldslist.add("dbname");
			holdfieldslist.add("oracleservice");
			holdfieldslist.add("unicode");
			holdfieldslist.add("webappname");
			holdfieldslist.add("language");
			//showfieldslist
			showfieldslist.add("datacenter");
			showfieldslist.add("easservice");
			showfieldslist.add("proxyuser");
			showfieldslist.add("http");
			showfieldslist.add("fieldsetpanelap");
		}
		//k3c
		else if(LinkTypeEnum.K3CLOUD.getValue().equals(value)) {
			holdfieldslist.add("appno");
			holdfieldslist.add("apppassword");
			holdfieldslist.add("accountid");
			holdfieldslist.add("tenantid");
			holdfieldslist.add("dbname");
			holdfieldslist.add("oracleservice");
			holdfieldslist.add("unicode");
			holdfieldslist.add("easservice");
			holdfieldslist.add("proxyuser");
			//showfieldslist
			showfieldslist.add("datacenter");
			showfieldslist.add("webappname");
			showfieldslist.add("language");
			showfieldslist.add("http");
			showfieldslist.add("fieldsetpanelap");
		}
		//ierp
		else if(LinkTypeEnum.IERP.getValue().equals(value)) {
			holdfieldslist.add("dbname");
			holdfieldslist.add("oracleservice");
			holdfieldslist.add("unicode");
			holdfieldslist.add("datacenter");
			holdfieldslist.add("easservice");
			//showfieldslist
			showfieldslist.add("appno");
			showfieldslist.add("apppassword");
			showfieldslist.add("accountid");
			showfieldslist.add("tenantid");
			showfieldslist.add("webappname");
			showfieldslist.add("proxyuser");
			showfieldslist.add("http");
			showfieldslist.add("language");
			showfieldslist.add("fieldsetpanelap");
		}
		//dbproxy
		else if(LinkTypeEnum.DBPROXY.getValue().equals(value)) {
			holdfieldslist.add("appno");
			holdfieldslist.add("apppassword");
			holdfieldslist.add("accountid");
			holdfieldslist.add("tenantid");
			holdfieldslist.add("oracleservice");
			holdfieldslist.add("unicode");
			holdfieldslist.add("datacenter");
			holdfieldslist.add("easservice");
			holdfieldslist.add("webappname");
			holdfieldslist.add("proxyuser");
			holdfieldslist.add("language");
			showfieldslist.add("dbname");
			showfieldslist.add("http");
			showfieldslist.add("fieldsetpanelap");
		}else if(LinkTypeEnum.SELF.getValue().equals(value)){
			holdfieldslist.add("fieldsetpanelap");
		}
		
	   
		// Fields absent from both lists keep whatever visibility the previous type left them.
		getView().setVisible(Boolean.valueOf(false), (String[])holdfieldslist.toArray(new String[holdfieldslist.size()]));
		getView().setVisible(Boolean.valueOf(true), (String[])showfieldslist.toArray(new String[showfieldslist.size()]));
	}
	  
  
    private void setDefaultValue(String value) {
		// Each type sets a default port in "host": Oracle 1521, MySQL 3306, SQL Server 1433, EAS
		// 6888, and 0 for web and platform types. Every branch except EAS clears the login user,
		// and a type matching no branch, such as "self", changes nothing.
		if(LinkTypeEnum.ORACLE.getValue().equals(value)) {
			//设置默认值
			getModel().setValue("host", 1521);
			getModel().setValue("oracleservice", "orcl");
			//账号返回
			getModel().setValue("loginuser", null);
		}else if (LinkTypeEnum.MYSQL.getValue().equals(value)) {
			getModel().setValue("host", 3306);
			getModel().setValue("unicode", "utf-8");
			//账号返回
			getModel().setValue("loginuser", null);
		}else if (LinkTypeEnum.SQLSERVER.getValue().equals(value)) {
			getModel().setValue("host", 1433);
			//账号返回
			getModel().setValue("loginuser", null);
		}else if (LinkTypeEnum.WEBAPI.getValue().equals(value)) {
			getModel().setValue("host", 0);
			//账号返回
			getModel().setValue("loginuser", null);
		}else if (LinkTypeEnum.EAS.getValue().equals(value)) {
			// EAS is the only type that fills in a login user and also sets a default easservice
			// path.
			getModel().setValue("host", 6888);
			//账号返回
			getModel().setValue("loginuser", "db_proxy");
			//默认路径
			getModel().setValue("easservice", "/isc/proxy/");
		}else if (LinkTypeEnum.K3CLOUD.getValue().equals(value)) {
			getModel().setValue("host", 0);
			//账号返回
			getModel().setValue("loginuser", null);
		}else if (LinkTypeEnum.IERP.getValue().equals(value)) {
			getModel().setValue("host", 0);
			//账号返回
			getModel().setValue("loginuser", null);
		}else if (LinkTypeEnum.DBPROXY.getValue().equals(value)) {
			getModel().setValue("host", 0);
			//账号返回
			getModel().setValue("loginuser", null);
		}else if (LinkTypeEnum.CLOUDHUB.getValue().equals(value)) {
			getModel().setValue("host", 0);
			//账号返回
			getModel().setValue("loginuser", null);
		}
	}
	  
	  
}
