package kd.bos.stub;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;

/** Runs shell commands on an empty in-memory store and reads what the host sent to the client. */
public abstract class HostTest {

    protected final Shell shell = new Shell();

    @BeforeEach
    void emptyStore() {
        System.setProperty("phm.data", "mem");
        // Each test starts with an empty store and no client lines.
        Store.reset();
        Client.clear();
    }

    /** Runs the commands and answers the lines they sent, one a line. */
    protected String run(String... commands) {
        // Cleared first so the answer holds only what these commands sent.
        Client.clear();
        for (String command : commands) {
            shell.run(command);
        }
        return String.join("\n", Client.lines());
    }

    /**
     * Runs the commands again and again (a tick waits for the bar's interval) until what they sent holds the pattern, for at
     * most 30 seconds; answers all they sent, one a line.
     */
    protected String runUntil(String pattern, String... commands) {
        StringBuilder sent = new StringBuilder();
        until(pattern, sent, commands);
        return sent.toString();
    }

    /** Runs the commands as {@link #runUntil} does; answers only what their last run sent. */
    protected String lastUntil(String pattern, String... commands) {
        return until(pattern, new StringBuilder(), commands);
    }

    private String until(String pattern, StringBuilder sent, String... commands) {
        String last = "";
        long end = System.currentTimeMillis() + 30000;
        // The pattern is sought in everything sent so far, not only in the last run. A pattern
        // that matches empty text returns "" without running anything.
        while (!Pattern.compile(pattern).matcher(sent).find()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("not sent within 30 s: " + pattern + "\n" + sent);
            }
            last = run(commands);
            sent.append(last).append('\n');
        }
        return last;
    }

    /** The value of the field on the model of the form on top. */
    protected static Object value(String field) {
        return Host.top().getModel().getValue(field);
    }

    /** The value of the field in the row, counted from 1, of the entry on the model of the form on top. */
    protected static Object value(String field, int row) {
        // Rows are counted from 1 here but from 0 on the model.
        return Host.top().getModel().getValue(field, row - 1);
    }

    /** The rows the query answers from the store, each as Arrays.toString, one after another. */
    protected static String queryRows(String sql) {
        StringBuilder text = new StringBuilder();
        for (Object[] row : Store.query(sql, new Object[0]).rows) {
            // Rows are joined with no separator between them.
            text.append(Arrays.toString(row));
        }
        return text.toString();
    }
}
