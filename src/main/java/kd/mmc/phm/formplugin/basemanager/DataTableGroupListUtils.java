/*
 * Resolves organisations, group standards and group ids for grouped list pages through ORM and
 * query-service lookups. getOrgList turns an entity's control view into the set of enabled
 * organisation ids found along the long numbers of that view's organisation structure.
 * getGroupStandard limits phm_groupstd records to those organisations. queryGroupsByGroupId limits
 * group records of entity + "group" to those organisations as well. An empty organisation set
 * yields an empty standard set. Each query opens its DataSet in try-with-resources, so the set is
 * closed even when iteration throws.
 */
package kd.mmc.phm.formplugin.basemanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 分组列表公用方法
 */
public class DataTableGroupListUtils {
	
	private static Log logger = LogFactory.getLog(DataTableGroupListUtils.class);
	
	/**
	 * Entity and field keys used in the queries below; the group entity key is formed by appending
	 * ENTITY_GROUP to the caller's entity number.
	 */
	private static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
	private static final String ENTITYID_ORG_ORG = "bos_org";
	private static final String ENTITY_GROUP = "group";
	private static final String PROP_ID = "id";
	private static final String PROP_STANDARD = "standard";
	private static final String PROP_LONGNUMBER = "longnumber";
	private static final String ENTITY_PHM_GROUPSTD = "phm_groupstd";
	private static final String VIEW_ID = "view.id";
	
	private static final String CREATEORG = "createorg";
	
	
	/**
	 * 获取对应组织集合
	 * @param entityNumber
	 * @param createOrg
	 * @return
	 */
	public static Set<Long> getOrgList(String entityNumber, Long createOrg) {
		// When getCtrlview gives no view for entityNumber, an empty set is returned and nothing is
		// queried.
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
		if (ctrlview == null)
			return new HashSet<>();
		ORM orm = ORM.create();
		// The view's primary key is read through its string form and parsed, so a non-numeric key
		// throws NumberFormatException.
		QFilter f1 = new QFilter(VIEW_ID, "=", Long.parseLong(ctrlview.getPkValue().toString()));
		Set<String> orglongnumberSets = new HashSet<>();
		try (DataSet ds = orm.queryDataSet(DataTableGroupListUtils.class.getName(), ENTITYID_ORG_STRUCTURE,
				PROP_LONGNUMBER, new QFilter[] { f1 })) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				// Rows without a long number are skipped so the split below never meets null.
				if (row.getString(PROP_LONGNUMBER) != null)
					orglongnumberSets.add(row.getString(PROP_LONGNUMBER));
			}
		}
		Set<String> orgnumberSets = new HashSet<>();
		for (String orglongnumber : orglongnumberSets) {
			// A long number joins the organisation numbers of its path with "!", so "A!B!C" adds
			// A, B and C; the set drops numbers shared by several paths.
			String[] orgnumbers = orglongnumber.split("!");
			orgnumberSets.addAll(new HashSet<String>(Arrays.asList(orgnumbers)));
		}
		QFilter f = new QFilter("number", "in", orgnumberSets);
		// Only enabled organisations ("enable" = "1") whose number appeared in some path are
		// turned into ids.
		QFilter f2 = new QFilter("enable", "=", "1");
		QFilter[] qFilters = { f, f2 };
		Set<Long> orgIdSets = new HashSet<>();
		try (DataSet ds = orm.queryDataSet(DataTableGroupListUtils.class.getName(), ENTITYID_ORG_ORG, PROP_ID,
				qFilters)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				if (row.getLong(PROP_ID) != null)
					orgIdSets.add(row.getLong(PROP_ID));
			}
		}
		return orgIdSets;
	}
	
	/**
	 * 获取对应的组织下的分类标准
	 * @param entityNumber
	 * @param createOrg
	 * @param isAddEnable
	 * @return
	 */
	public static Set<Long> getGroupStandard(String entityNumber, Long createOrg, boolean isAddEnable,QFilter filter) {
		Set<Long> standardSetIds = new HashSet<>();
		try {
			ORM orm = ORM.create();
			// With no organisation ids there is nothing to match on createorg, so the empty result
			// returns before any query.
			Set<Long> orgIdSets = getOrgList(entityNumber,createOrg);
			if(orgIdSets.size()<1)
				return standardSetIds;
			QFilter f = new QFilter(CREATEORG, "in", orgIdSets);
			QFilter f2 = new QFilter("enable", "=", "1");
			QFilter f3 = new QFilter("status", "=", "C");
			List<QFilter> qfilters = new ArrayList<>();
			
			qfilters.add(f);
			
			// Without isAddEnable every standard created by those organisations is returned; with
			// it only enabled ones in status "C" are returned.
			if(isAddEnable) {
				qfilters.add(f2);
				qfilters.add(f3);
			}
			
			// The trailing PROP_ID argument orders the rows by id; the HashSet does not keep that
			// order.
			try (DataSet ds = orm.queryDataSet(DataTableGroupListUtils.class.getName(),ENTITY_PHM_GROUPSTD, PROP_ID,
					qfilters.toArray(new QFilter[0]),PROP_ID)) {
				Iterator<Row> iter = ds.iterator();
				while (iter.hasNext()) {
					Row row = iter.next();
					if (row.get(PROP_ID) != null)
						standardSetIds.add(Long.parseLong(row.get(PROP_ID).toString()));
				}
			}
		}catch(Exception ex) {
			// Any failure, including one from getOrgList, is logged and rethrown as KDBizException
			// with the original message as the format argument.
			logger.error(ex);
			throw new KDBizException(ex, new ErrorCode("", ResManager.loadKDString("获取对应组织下分类标准：%s", "DataTableGroupListUtils_0", "mmc-phm-formplugin",
					new Object[0])), new Object[] {ex.getMessage()});
		}
		
		return standardSetIds;
	}
	
	
	/**
	 * 分组列表树形分组条件
	 * 
	 * @param entity 实体
	 * @param standardId 标准
	 * @param id
	 * @param createOrg
	 * @return
	 */
	public static List<Long> queryGroupsByGroupId(String entity, Object standardId, Object id, String createOrg){
		// A null group id yields an empty list rather than an error.
		if(id==null)
			return new ArrayList<>();
		List<Long> list = new ArrayList<>();
		Long longId = Long.valueOf(id.toString());
		DynamicObject queryOne = QueryServiceHelper.queryOne(entity + ENTITY_GROUP, PROP_LONGNUMBER+",isleaf",
				new QFilter[] { new QFilter(PROP_ID , "=", longId) });
		// A leaf group is returned alone, without the standard or organisation filters applied.
		if(queryOne.getBoolean("isleaf")){
			list.add(longId);
			return list;
		}
			
		String longnumber = queryOne.getString(PROP_LONGNUMBER);
		// Matches the group itself and its descendants: for "01!02" it takes "01!02" and
		// "01!02!05" but not "01!023", because the like pattern requires the "!" separator.
		QFilter f1 = new QFilter(PROP_LONGNUMBER, "=", longnumber).or(new QFilter(PROP_LONGNUMBER, "like", longnumber+"!%"));
		QFilter f2 = new QFilter(PROP_STANDARD,"=",Long.parseLong(standardId.toString()));
		// createOrg arrives as a string and is parsed, so it must be numeric; an empty
		// organisation set makes the "in" filter match no group.
		Set<Long> org = getOrgList(entity, Long.parseLong(createOrg));
		QFilter f3 = new QFilter(CREATEORG,"in",org);
		QFilter[] qFilters = {f1,f2,f3};
		ORM orm = ORM.create();
		try (DataSet ds = orm.queryDataSet(DataTableGroupListUtils.class.getName(), entity + ENTITY_GROUP, PROP_ID, qFilters)) {
			Iterator<Row> iter = ds.iterator();
			while (iter.hasNext()) {
				Row row = iter.next();
				if (row.getString(PROP_ID) != null)
					list.add(row.getLong(PROP_ID));
			}
		}
		
		return list;
	}

}
