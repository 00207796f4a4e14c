package kd.mmc.phm.formplugin.basemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.HostTest;

class MetaDataFormsTest extends HostTest {

    /** A data connection L1 with its integration data source, whose tables are orders and items; an unused data table D1. */
    private void sources() {
        run("data isc_database_link {\"id\":11,\"number\":\"L1\",\"linktype\":\"self\"}",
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

    @Test
    void dataMappingTakesTheFieldLinksAndPicksAKeyField() {
        sources();
        run("data phm_metadatamanager {\"number\":\"M1\",\"targetdatatable\":\"D1\",\"sourcetable\":["
            + "{\"link\":\"L1\",\"srctable\":\"orders\",\"ismaintable\":true},{\"link\":\"L1\",\"srctable\":\"items\"}],\"fieldlink\":["
            + "{\"src_table\":\"L1-orders\",\"srcfield\":\"id\",\"srcfieldname\":\"Order\",\"destfield\":\"id\",\"destfieldname\":\"Id\",\"destpkfield\":true},"
            + "{\"src_table\":\"L1-orders\",\"srcfield\":\"note\",\"srcfieldname\":\"Note\"},"
            + "{\"src_table\":\"L1-items\",\"srcfield\":\"itemid\",\"srcfieldname\":\"Item\",\"srcfieldtype\":\"BIGINT\"}]}");
        String meta = run("open phm_datamapping", "set number DM1", "f7 meta M1");
        assertTrue(meta.contains("combo items of key_srctable: L1-items=L1-items\n")
            && meta.contains("combo items of key_desttablefield: amount=amount-Amount, qty=qty-Qty, id=id-Id"), meta);
        assertEquals("tip: 请先选择数据表!", run("addrow entryentity", "cell entryentity key_srctablefield 1"));
        String fields = run("set key_srctable L1-items 1", "cell entryentity key_srctablefield 1", "show");
        assertTrue(fields.contains("\"entryentity\":[{\"id\":0,\"seq\":0,\"number\":\"itemid\",\"name\":\"Item\",\"data_type\":\"BIGINT\""), fields);
        run("cell entryentity name 1", "op save");
        DynamicObject saved = BusinessDataServiceHelper.load("phm_datamapping", "id", new QFilter("number", "=", "DM1").toArray())[0];
        assertEquals("itemid", saved.getDynamicObjectCollection("entryentity").get(0).getString("key_srctablefield"));
        assertEquals(1, saved.getDynamicObjectCollection("entryentity1").size());
        assertEquals("id L1-orders id true", String.join(" ", saved.getDynamicObjectCollection("entryentity1").get(0).getString("destfield"),
            saved.getDynamicObjectCollection("entryentity1").get(0).getString("src_table"),
            saved.getDynamicObjectCollection("entryentity1").get(0).getString("src_field"),
            String.valueOf(saved.getDynamicObjectCollection("entryentity1").get(0).getBoolean("ispk"))));
    }
}
