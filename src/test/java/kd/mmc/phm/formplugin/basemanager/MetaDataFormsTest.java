/*
 * Checks two forms built on the same seeded sources. The metadata manager maps a picked source
 * table onto a target data table; the data mapping form reads a metadata record's field links to
 * offer key fields. sources() seeds an org, a self link L1 whose integration data source holds
 * tables orders and items, and data table D1. orgViewAndUsedTable() adds the org view controlling
 * phm_metadatamanager and a table D2 already used by metadata M0. Every test calls sources()
 * first, because link, data source and schema rows refer to each other by the ids given there.
 */
package kd.mmc.phm.formplugin.basemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.HostTest;

class MetaDataFormsTest extends HostTest {

    /** Org 1; a data connection L1 with its integration data source, whose tables are orders and items; an unused data table D1. */
    private void sources() {
        // The chain is phm_dataconnection L1 (linkid 11), then isc_database_link 11, then
        // isc_data_source 21 (dblink 11), then schemas in group 21. The pickers find tables along
        // this chain. Field names id and qty appear in both orders and D1, so automatic mapping
        // has matches; note and amount appear on one side only.
        run("data bos_org {\"id\":1,\"number\":\"O1\"}", "data isc_database_link {\"id\":11,\"number\":\"L1\",\"linktype\":\"self\"}",
            "data phm_dataconnection {\"number\":\"L1\",\"name\":\"Link 1\",\"linktype\":\"self\",\"linkid\":11}",
            "data isc_data_source {\"id\":21,\"number\":\"DS1\",\"dblink\":11}",
            "data isc_metadata_schema {\"number\":\"orders\",\"group\":21,\"type\":\"TABLE\",\"table_name\":\"orders\",\"full_name\":\"Orders\","
                + "\"prop_entryentity\":[{\"prop_name\":\"id\",\"prop_label\":\"Order\",\"data_type\":\"BIGINT\",\"is_primary_key\":true},"
                + "{\"prop_name\":\"qty\",\"prop_label\":\"Quantity\",\"data_type\":\"DECIMAL\"},{\"prop_name\":\"note\",\"prop_label\":\"Note\",\"data_type\":\"VARCHAR\"}]}",
            "data isc_metadata_schema {\"number\":\"items\",\"group\":21,\"type\":\"TABLE\",\"table_name\":\"items\",\"full_name\":\"Items\","
                + "\"prop_entryentity\":[{\"prop_name\":\"itemid\",\"prop_label\":\"Item\",\"data_type\":\"BIGINT\",\"is_primary_key\":true}]}",
            "data phm_datatable {\"number\":\"D1\",\"name\":\"Table 1\",\"createorg\":1,\"entryentity\":[{\"fieldname\":\"id\",\"fielddescription\":\"Id\","
                + "\"fieldtype\":\"BIGINT\",\"primarykey\":true},{\"fieldname\":\"qty\",\"fielddescription\":\"Qty\",\"fieldtype\":\"DECIMAL\"},"
                + "{\"fieldname\":\"amount\",\"fielddescription\":\"Amount\",\"fieldtype\":\"DECIMAL\"}]}");
    }

    /** The organisation view that controls the metadata records holds org 1; data table D2 is the target of metadata M0. */
    private void orgViewAndUsedTable() {
        // The control strategy points phm_metadatamanager at view 31, and org 1 sits in that view.
        // M0 occupies D2 as a target, so D2 should not be offered again.
        run("data bos_org_viewschema {\"id\":31,\"number\":\"V1\"}",
            "data bos_ctrlstrategy {\"entity\":\"phm_metadatamanager\",\"ctrlview\":31}",
            "data bos_org_structure {\"view\":31,\"org\":1,\"longnumber\":\"O1\"}",
            "data phm_datatable {\"number\":\"D2\",\"createorg\":1}", "data phm_metadatamanager {\"number\":\"M0\",\"targetdatatable\":\"D2\"}");
    }

    @Test
    void metadataMapsAPickedSourceTableOntoTheTargetTable() {
        sources();
        orgViewAndUsedTable();
        String targets = run("open phm_metadatamanager", "set number M1", "f7 targetdatatable D1");
        // The regex requires the candidates line to end with "id D1 Table 1", possibly followed by
        // more output lines: D1 is the only candidate because D2 is already M0's target.
        assertTrue(targets.matches("(?s).*f7 candidates of targetdatatable: \\d+ D1 Table 1(\n.*)?"), targets);
        // Picking a source table on row 1 after choosing link L1 opens the table picker as a
        // modal. Its parameter isc_ds_id=21 is the data source whose dblink is L1's linkid, and it
        // lists both schemas.
        String tables = run("addrow sourcetable", "f7 link L1", "cell sourcetable srctable 1", "show");
        assertTrue(tables.contains("\nform opened: phm_meta_srctablef7 ") && tables.contains("(Modal) {isc_ds_id=21,") && tables.contains("\"table\":\"orders\"")
            && tables.contains("\"table\":\"items\""), tables);
        // Searching "ord" keeps orders and drops items.
        String searched = run("search searchap ord", "show");
        assertTrue(searched.contains("\"table\":\"orders\"") && !searched.contains("items"), searched);
        // Choosing row 1 (orders) fills the source row with the table name and full name, and
        // marks it as main table. One field link per source column is generated, and src_table
        // joins link number and table as "L1-orders".
        String mapped = run("cell entryentity table 1", "show");
        assertTrue(mapped.contains("\"number\":\"L1\"},\"srctable\":\"orders\",\"srctablename\":\"Orders\",\"ismaintable\":true"), mapped);
        // Destination fields are matched by name and copy their description, type and key flag. id
        // maps to id with both key flags true, and qty maps to qty.
        assertTrue(mapped.contains("\"src_table\":\"L1-orders\",\"srcfield\":\"id\",\"srcfieldname\":\"Order\",\"srcfieldtype\":\"BIGINT\",\"srcpkfield\":true,"
            + "\"destfield\":\"id\",\"destfieldname\":\"Id\",\"destfieldtype\":\"BIGINT\",\"destpkfield\":true"), mapped);
        // note has no counterpart in D1, so its destination field is left empty rather than the
        // row being dropped. That is why three field links are saved below.
        assertTrue(mapped.contains("\"srcfield\":\"qty\",\"srcfieldname\":\"Quantity\",\"srcfieldtype\":\"DECIMAL\",\"srcpkfield\":false,\"destfield\":\"qty\"")
            && mapped.contains("\"srcfield\":\"note\",\"srcfieldname\":\"Note\",\"srcfieldtype\":\"VARCHAR\",\"srcpkfield\":false,\"destfield\":\"\""), mapped);
        // The script dialog returns field, remark and script. The script text is kept on the
        // record as param_jst_tag.
        run("click btn_param_script", "close {\"field\":\"param_jst\",\"remark\":\"ids\",\"script\":\"return ids;\"}");
        assertEquals("success: 保存成功", run("op save"));
        DynamicObject saved = BusinessDataServiceHelper.load("phm_metadatamanager", "id", new QFilter("number", "=", "M1").toArray())[0];
        // Expected: target D1, three field links (id, qty, note) and the script text.
        assertEquals("D1 3 return ids;", saved.getDynamicObject("targetdatatable").getString("number") + " "
            + saved.getDynamicObjectCollection("fieldlink").size() + " " + saved.getString("param_jst_tag"));
        // M1 now uses D1 and M0 uses D2, so a new record is offered no target tables at all.
        assertTrue(run("open phm_metadatamanager", "f7 targetdatatable").endsWith("\nf7 candidates of targetdatatable: "));
    }

    @Test
    void metadataRefusesASourceTableWithoutLinkTwoPickedTablesAndNoMainTable() {
        sources();
        // Picking a source table before any link is chosen ends with a tip instead of opening the
        // picker.
        assertTrue(run("open phm_metadatamanager", "addrow sourcetable", "cell sourcetable srctable 1")
            .endsWith("\ntip: \u8bf7\u5148\u9009\u62e9\u6570\u636e\u8fde\u63a5!"));
        run("f7 link L1", "cell sourcetable srctable 1");
        // The picker's OK takes exactly one row; with rows 1 and 2 both selected it refuses and
        // stays open.
        assertTrue(run("row entryentity 1 2", "click btn_ok").endsWith("\ntip: 未选择数据或选择超过1行!"));
        run("close");
        // Clearing the main-table flag on the only source row is refused, and the check below
        // shows the flag restored to true.
        assertEquals("message: \u5fc5\u987b\u4e14\u53ea\u80fd\u8bbe\u7f6e\u4e00\u4e2a\u4e3b\u8868\uff01", run("set ismaintable false 1"));
        assertTrue(run("show").contains("\"ismaintable\":true"));
    }

    @Test
    void dataMappingTakesTheFieldLinksAndPicksAKeyField() {
        sources();
        // M1 targets D1 with two source tables (orders is the main one) and three field links.
        // Only the orders id link has a destination field, and it is the key.
        run("data phm_metadatamanager {\"number\":\"M1\",\"targetdatatable\":\"D1\",\"sourcetable\":["
            + "{\"link\":\"L1\",\"srctable\":\"orders\",\"ismaintable\":true},{\"link\":\"L1\",\"srctable\":\"items\"}],\"fieldlink\":["
            + "{\"src_table\":\"L1-orders\",\"srcfield\":\"id\",\"srcfieldname\":\"Order\",\"destfield\":\"id\",\"destfieldname\":\"Id\",\"destpkfield\":true},"
            + "{\"src_table\":\"L1-orders\",\"srcfield\":\"note\",\"srcfieldname\":\"Note\"},"
            + "{\"src_table\":\"L1-items\",\"srcfield\":\"itemid\",\"srcfieldname\":\"Item\",\"srcfieldtype\":\"BIGINT\"}]}");
        String meta = run("open phm_datamapping", "set number DM1", "f7 meta M1");
        // The source-table combo offers L1-items but not the main table L1-orders. The destination
        // combo lists D1's fields as "name=name-description".
        assertTrue(meta.contains("combo items of key_srctable: L1-items=L1-items\n")
            && meta.contains("combo items of key_desttablefield: amount=amount-Amount, qty=qty-Qty, id=id-Id"), meta);
        // The key source field can only be picked after a source table is chosen on the row.
        assertEquals("tip: 请先选择数据表!", run("addrow entryentity", "cell entryentity key_srctablefield 1"));
        String fields = run("set key_srctable L1-items 1", "cell entryentity key_srctablefield 1", "show");
        // The field picker lists items' schema columns; itemid becomes row 0 with its label and
        // type.
        assertTrue(fields.contains("\"entryentity\":[{\"id\":0,\"seq\":0,\"number\":\"itemid\",\"name\":\"Item\",\"data_type\":\"BIGINT\""), fields);
        run("cell entryentity name 1", "op save");
        DynamicObject saved = BusinessDataServiceHelper.load("phm_datamapping", "id", new QFilter("number", "=", "DM1").toArray())[0];
        assertEquals("itemid", saved.getDynamicObjectCollection("entryentity").get(0).getString("key_srctablefield"));
        // Of the three field links, only the orders id link, which has a destination, reaches
        // entryentity1. Its destpkfield is carried over as ispk.
        assertEquals(1, saved.getDynamicObjectCollection("entryentity1").size());
        assertEquals("id L1-orders id true", String.join(" ", saved.getDynamicObjectCollection("entryentity1").get(0).getString("destfield"),
            saved.getDynamicObjectCollection("entryentity1").get(0).getString("src_table"),
            saved.getDynamicObjectCollection("entryentity1").get(0).getString("src_field"),
            String.valueOf(saved.getDynamicObjectCollection("entryentity1").get(0).getBoolean("ispk"))));
    }
}
