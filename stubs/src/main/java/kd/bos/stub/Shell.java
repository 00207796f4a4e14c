// The program's start: a command-line stand-in for the host platform. It reads commands, one a
// line, from standard input, acts on them and prints what the host would show. See README.md.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class Shell {

    private static final Pattern CONDITION = Pattern.compile("([\\w.]+)(!=|>=|<=|=|>|<)(.*)");

    public static void main(String[] args) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Shell shell = new Shell();
        boolean echo = System.console() == null;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (echo && !line.trim().isEmpty()) {
                System.out.println("> " + line);
            }
            shell.run(line);
        }
    }

    /** Runs one command line; a failure is printed as the host would show it. */
    public void run(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        try {
            execute(text);
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause.getCause() != null && cause.getMessage() == null) {
                cause = cause.getCause();
            }
            Client.send("error", cause.getMessage() == null ? cause.toString() : cause.getMessage());
        }
    }

    protected void execute(String text) {
        String[] words = text.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (words[0]) {
            case "data":
                data(args[0], rest.substring(args[0].length()).trim());
                break;
            case "list":
                list(args[0], rest.substring(args[0].length()).trim());
                break;
            case "api":
                api(args[0], rest.substring(args[0].length()).trim());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
    }

    private void data(String entity, String json) {
        Map<String, Object> values = Json.parse(json);
        MainEntityType type = Metadata.require(entity);
        DynamicObject object = values.get("id") == null ? null : BusinessDataServiceHelper.loadSingle(values.get("id"), entity);
        if (object == null) {
            object = new DynamicObject(type);
        }
        Json.fill(object, values);
        Client.send("saved " + entity, Store.save(object));
    }

    private void list(String entity, String conditions) {
        List<QFilter> filters = new ArrayList<>();
        for (String condition : conditions.isEmpty() ? new String[0] : conditions.split("\\s+")) {
            Matcher matcher = CONDITION.matcher(condition);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("not a condition: " + condition);
            }
            filters.add(new QFilter(matcher.group(1), matcher.group(2), matcher.group(3)));
        }
        for (Object id : QueryServiceHelper.queryPrimaryKeys(entity, filters.toArray(new QFilter[0]), "id", -1)) {
            Client.send(entity, Json.text(BusinessDataServiceHelper.loadSingle(id, entity)));
        }
    }

    private void api(String className, String json) {
        String name = className.contains(".") ? className : "kd.mmc.phm.webapi." + className;
        IBillWebApiPlugin plugin;
        try {
            plugin = (IBillWebApiPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no web API " + className);
        }
        Client.send("api " + className, plugin.doCustomService(Json.parse(json)));
    }
}
