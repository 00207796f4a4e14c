package kd.bos.stub;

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
}
