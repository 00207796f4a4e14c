// The program's start: a command-line stand-in for the host platform. It reads commands, one a
// line, from standard input, acts on them and prints what the host would show. See README.md.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class Shell {

    private static final Pattern CONDITION = Pattern.compile("([\\w.]+)(!=|>=|<=|=|>|<)(.*)");
    private static final Pattern TYPED = Pattern.compile("(String\\[\\]|[a-z]\\w*(?:\\.\\w+)?)\\s+(.+)", Pattern.DOTALL);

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
            case "open":
                open(words(rest));
                break;
            case "close":
                close(rest);
                break;
            case "show":
                Client.send("data", SerializationUtils.toJsonString(top().show()));
                for (BaseView view : Host.views()) {
                    if (view.isIn(top())) {
                        Client.send("data of " + view.getFormShowParameter().getFormId(), SerializationUtils.toJsonString(view.show()));
                    }
                }
                break;
            default:
                act(target(top(), words[0], args), words[0], rest, args);
        }
    }

    private static BaseView top() {
        BaseView view = Host.top();
        if (view == null) {
            throw new IllegalStateException("no form is open");
        }
        return view;
    }

    /**
     * close [[TYPE] JSON]: the user ends the form on top; with JSON (the answer of a dialog such as the formula
     * dialog) the form first returns that value to its parent: an object is a map whose text is its JSON.
     * TYPE String[] makes a JSON array an array of strings; TYPE ENTITY (or ENTITY.ENTRY, a row of its entry)
     * makes a JSON object a record of it, filled as data fills one.
     */
    private void close(String answer) {
        BaseView view = top();
        Matcher typed = TYPED.matcher(answer);
        if (typed.matches() && "String[]".equals(typed.group(1))) {
            view.returnDataToParent(JSON.parseArray(typed.group(2), String.class).toArray(new String[0]));
        } else if (typed.matches()) {
            String[] names = typed.group(1).split("\\.");
            DynamicObjectType type = Metadata.require(names[0]).getAllEntities().get(names[names.length - 1]);
            if (type == null) {
                throw new IllegalArgumentException(names[0] + " has no entry " + names[1]);
            }
            DynamicObject record = new DynamicObject(type);
            Json.fill(record, Json.parse(typed.group(2)));
            view.returnDataToParent(record);
        } else if (!answer.isEmpty()) {
            view.returnDataToParent(JSON.parse(answer));
        }
        view.close();
    }

    /**
     * A form shown inside the top form's container (a property panel) takes the commands that name a
     * field, entry, control or tab of its own that the top form does not have; a list shown inside it
     * takes the operations (but close) and the selection of rows by key.
     */
    private static BaseView target(BaseView top, String command, String[] args) {
        boolean listCommand = "op".equals(command) && !"close".equals(args[0])
                || "select".equals(command) && args.length > 0 && args[0].matches("\\d+");
        for (BaseView view : Host.views()) {
            if (listCommand && !(top instanceof ListView) && view instanceof ListView && view.isIn(top)) {
                return view;
            }
        }
        if ("op".equals(command) || args.length == 0 || declares(top, command, args[0])) {
            return top;
        }
        for (BaseView view : Host.views()) {
            if (view.isIn(top) && declares(view, command, args[0])) {
                return view;
            }
        }
        return top;
    }

    private static boolean declares(BaseView view, String command, String key) {
        MainEntityType type = view.getType();
        return "tab".equals(command) ? type.getControls().containsValue("Tab")
                : type.getControls().containsKey(key) || AbstractFormDataModel.findProperty(type, key) != null
                || AbstractFormDataModel.findProperty(view.getModel().getDataEntityType(), key) != null;
    }

    /** The words of a line; a JSON value (braces, brackets, quotes) is one word, spaces and all. */
    private static String[] words(String text) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (Character.isWhitespace(c) && depth == 0 && !quoted) {
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
                continue;
            }
            if (c == '"' && (word.length() == 0 || word.charAt(word.length() - 1) != '\\')) {
                quoted = !quoted;
            } else if (!quoted && (c == '{' || c == '[')) {
                depth++;
            } else if (!quoted && (c == '}' || c == ']')) {
                depth--;
            }
            word.append(c);
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words.toArray(new String[0]);
    }

    /**
     * open FORM [PK | list] [key=value ...] [in KEY]: a json:JSON value arrives as the host hands an object
     * after its round trip (JSONObject, JSONArray), spaces and all; "in KEY" shows the form in the container
     * KEY of the top form.
     */
    private void open(String[] args) {
        FormShowParameter parameter;
        int next = 1;
        if (args.length > 1 && "list".equals(args[1])) {
            ListShowParameter list = new ListShowParameter();
            list.setFormId("bos_list");
            list.setBillFormId(args[0]);
            parameter = list;
            next = 2;
        } else if (args.length > 1 && args[1].matches("\\d+")) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(args[0]);
            bill.setPkId(Long.valueOf(args[1]));
            parameter = bill;
            next = 2;
        } else {
            parameter = new BillShowParameter();
            parameter.setFormId(args[0]);
        }
        BaseView parent = Host.portal();
        for (int i = next; i < args.length; i++) {
            if ("in".equals(args[i]) && i + 1 < args.length) {
                parent = top();
                parameter.getOpenStyle().setShowType(ShowType.InContainer);
                parameter.getOpenStyle().setTargetKey(args[++i]);
                continue;
            }
            String[] pair = args[i].split("=", 2);
            boolean quoted = pair[1].length() > 1 && pair[1].startsWith("\"") && pair[1].endsWith("\"");
            parameter.setCustomParam(pair[0], quoted ? pair[1].substring(1, pair[1].length() - 1)
                    : pair[1].matches("\\d+") ? (Object) Long.valueOf(pair[1])
                    : pair[1].matches("true|false") ? (Object) Boolean.valueOf(pair[1])
                    : pair[1].startsWith("json:") ? JSON.parse(pair[1].substring(5)) : pair[1]);
        }
        Host.open(parameter, parent);
    }

    /**
     * The rows (from 1) that follow the grid's key, as indexes from 0; a row past an entry grid's last row is
     * refused, as a tree refuses a node it does not have.
     */
    private static int[] gridRows(BaseView view, String... args) {
        int count = view.getControl(args[0]) instanceof EntryGrid ? view.getModel().getEntryRowCount(args[0]) : Integer.MAX_VALUE;
        int[] rows = Arrays.stream(args).skip(1).mapToInt(row -> Integer.parseInt(row) - 1).toArray();
        for (int row : rows) {
            if (row >= count) {
                throw new IllegalArgumentException("no row " + (row + 1) + " in " + args[0] + ", which has " + count);
            }
        }
        return rows;
    }

    /** The commands that act on the form on top. Rows are counted from 1. */
    private void act(BaseView view, String command, String rest, String[] args) {
        switch (command) {
            case "set":
                set(view, args[0], rest.substring(args[0].length()).trim());
                break;
            case "addrow":
                view.getModel().createNewEntryRow(args[0]);
                break;
            case "delrow":
                view.getModel().deleteEntryRow(args[0], Integer.parseInt(args[1]) - 1);
                break;
            case "row":
                if (args.length > 2) {
                    ((EntryGrid) view.getControl(args[0])).selectRows(gridRows(view, args));
                } else {
                    view.rowClick(args[0], gridRows(view, args)[0]);
                }
                break;
            case "search":
                if (!((Search) view.getControl(args[0])).search(rest.substring(args[0].length()).trim())) {
                    Client.send("search " + args[0], "nothing listens");
                }
                break;
            case "cell":
                ((EntryGrid) view.getControl(args[0])).cellDoubleClick(args[1], gridRows(view, args[0], args[2])[0]);
                break;
            case "click":
                view.click(args[0]);
                break;
            case "op":
                view.invokeOperation(args[0]);
                break;
            case "f7":
                view.f7(args[0], new ArrayList<Object>(Arrays.asList(args).subList(1, args.length)));
                break;
            case "event":
                String[] event = rest.split("\\s+", 3);
                view.customEvent(event[0], event[1], event.length > 2 ? event[2] : "");
                break;
            case "node":
                if (args.length > 2 && "double".equals(args[2])) {
                    ((TreeView) view.getControl(args[0])).nodeDoubleClick(args[1]);
                } else {
                    view.nodeClick(args[0], args[1]);
                }
                break;
            case "tab":
                view.selectTab(args[0]);
                break;
            case "confirm":
                confirm("yes".equalsIgnoreCase(args[0]));
                break;
            case "select":
                if (view.getType().getProperty(args[0]) instanceof EntryProp) {
                    ((EntryGrid) view.getControl(args[0])).selectRows(gridRows(view, args));
                } else if (args.length > 0 && !args[0].matches("\\d+")) {
                    ((BillList) view.getControl(args[0])).select(new ArrayList<Object>(Arrays.asList(args).subList(1, args.length)));
                } else {
                    ((ListView) view).select(new ArrayList<Object>(Arrays.asList(args)));
                }
                break;
            case "link":
                link(view, args);
                break;
            case "check":
                ((TreeView) view.getControl(args[0])).check(rest.substring(args[0].length()).trim());
                break;
            case "upload":
                upload(view, args[0], rest.substring(args[0].length()).trim());
                break;
            case "tick":
                ((ProgressBar) view.getControl(args[0])).tick();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    /** set FIELD VALUE [ROW]: the value is the rest of the line, or a JSON string; an entry field may end with its row. */
    private void set(BaseView view, String field, String text) {
        IDataModel model = view.getModel();
        IDataEntityProperty property = model.getProperty(field);
        int row = -1;
        boolean inEntry = property.getParent() != model.getDataEntityType();
        Matcher rowAtEnd = Pattern.compile("(.*\\S)\\s+(\\d+)").matcher(text);
        if (inEntry && rowAtEnd.matches()) {
            text = rowAtEnd.group(1);
            row = Integer.parseInt(rowAtEnd.group(2)) - 1;
        }
        Object value = text.startsWith("\"") ? Json.parse("{\"v\":" + text + "}").get("v")
                : text.isEmpty() || "null".equals(text) ? null : text;
        if (property instanceof BasedataProp && value != null) {
            value = Json.reference(((BasedataProp) property).getBaseEntityId(), value);
        } else if (property instanceof MulBasedataProp && value != null) {
            value = Json.reference(((MulBasedataProp) property).getBaseEntityId(), value);
        }
        if (row < 0) {
            model.setValue(field, value);
        } else {
            model.setValue(field, value, row);
        }
    }

    /** upload KEY FILE: the file goes into the temp-file cache, and the panel hears of its url. */
    private void upload(BaseView view, String key, String file) {
        Path path = Paths.get(file);
        byte[] data;
        try {
            data = Files.readAllBytes(path);
        } catch (IOException e) {
            throw new IllegalArgumentException("can't read " + file);
        }
        Map<String, Object> url = new LinkedHashMap<>();
        url.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path.getFileName().toString(), data));
        url.put("name", path.getFileName().toString());
        url.put("uid", UUID.randomUUID().toString());
        ((AttachmentPanel) view.getControl(key)).upload(url);
    }

    private void confirm(boolean yes) {
        for (int i = Host.views().size() - 1; i >= 0; i--) {
            if (Host.views().get(i).answerConfirm(yes)) {
                return;
            }
        }
        throw new IllegalStateException("no confirm box is shown");
    }

    /** link FIELD ROW on a list: the hyperlink of the field in that shown row (unless a list plug-in cancels, its bill opens); on a form: the hyperlink of an entry field. */
    private void link(BaseView view, String[] args) {
        if (!(view instanceof ListView)) {
            IDataEntityProperty property = view.getModel().getProperty(args[0]);
            String entry = ((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) property.getParent()).getName();
            int row = args.length > 1 ? Integer.parseInt(args[1]) - 1 : view.getModel().getEntryCurrentRowIndex(entry);
            ((EntryGrid) view.getControl(entry)).hyperLinkClick(args[0], row);
            return;
        }
        ListView list = (ListView) view;
        ListSelectedRow current = list.getCurrentSelectedRowInfo();
        int row = args.length > 1 ? Integer.parseInt(args[1]) - 1
                : current == null ? 0 : list.rows().indexOf(current.getPrimaryKeyValue());
        list.hyperLinkClick(args[0], row);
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
