package kd.bos.stub;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;

/** Runs shell commands on an empty in-memory store and reads what the host sent to the client. */
public abstract class HostTest {

    protected final Shell shell = new Shell();

    @BeforeEach
    void emptyStore() {
        System.setProperty("phm.data", "mem");
        Store.reset();
        Client.clear();
    }

    /** Runs the commands and answers the lines they sent, one a line. */
    protected String run(String... commands) {
        Client.clear();
        for (String command : commands) {
            shell.run(command);
        }
        return String.join("\n", Client.lines());
    }

    /** The value of the field on the model of the form on top. */
    protected static Object value(String field) {
        return Host.top().getModel().getValue(field);
    }

    /** The rows the query answers from the store, each as Arrays.toString, one after another. */
    protected static String queryRows(String sql) {
        StringBuilder text = new StringBuilder();
        for (Object[] row : Store.query(sql, new Object[0]).rows) {
            text.append(Arrays.toString(row));
        }
        return text.toString();
    }
}
