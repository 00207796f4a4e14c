// Stand-in for the integration system's data-copy service (cloud "isc", app "iscb"): its database
// links (isc_database_link) and the test of a link, which really opens a JDBC connection with the
// link's settings: a MySQL link through the MariaDB driver, a "self" link to the host's own database.
package kd.isc.iscb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;

public class ISCDataCopyService {

    private static final String CONNECT_TIMEOUT_MS = "3000";

    /** Answers {success: Boolean, message: String}; the message is the driver's error text on failure. */
    public Map<String, Object> testConnection(String linkNumber) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject[] links = BusinessDataServiceHelper.load("isc_database_link", "id",
                new QFilter("number", "=", linkNumber).toArray());
        result.put("success", false);
        if (links.length == 0) {
            result.put("message", "no database link " + linkNumber);
            return result;
        }
        try (Connection connection = open(links[0])) {
            result.put("success", connection.isValid(3));
            result.put("message", "");
        } catch (SQLException e) {
            result.put("message", e.getMessage());
        }
        return result;
    }

    private static Connection open(DynamicObject link) throws SQLException {
        String type = link.getString("linktype");
        if ("self".equals(type)) {
            return DriverManager.getConnection(Store.connection().getMetaData().getURL(), "sa", "");
        }
        if (!"MySQL".equals(type)) {
            throw new SQLException("link type " + type + " can't be tested");
        }
        return DriverManager.getConnection("jdbc:mariadb://" + link.getString("ip") + ":" + link.getInt("host") + "/"
                + link.getString("dbname") + "?connectTimeout=" + CONNECT_TIMEOUT_MS, link.getString("loginuser"),
                link.getString("loginpassword"));
    }
}
