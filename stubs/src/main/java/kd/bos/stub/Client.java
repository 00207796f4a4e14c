// Part of the host platform's stand-in: plays the browser. What the host would send to the client
// (messages, notifications, forms opened, data for custom controls...) is printed on standard
// output, one line each, and kept for the tests to read.
package kd.bos.stub;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public final class Client {

    private static final List<String> LINES = new ArrayList<>();
    private static PrintStream out = System.out;

    private Client() {
    }

    public static void setOut(PrintStream stream) {
        out = stream;
    }

    public static void send(String kind, Object detail) {
        String line = detail == null ? kind : kind + ": " + detail;
        LINES.add(line);
        out.println(line);
    }

    /** Every line sent since the last clear. */
    public static List<String> lines() {
        return LINES;
    }

    public static void clear() {
        LINES.clear();
    }
}
