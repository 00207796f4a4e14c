// Stand-in for the host platform's function API: the functions a formula may use, by group, and
// their XML for the formula dialog (botp_formula).
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionTypes {

    private final List<FunctionGroup> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    /** The host's common functions: aggregates, maths and text. */
    public static FunctionTypes getCommonFuncs() {
        FunctionTypes types = new FunctionTypes();
        types.add("Set", "集合函数", "SUM", "AVG", "MAX", "MIN", "COUNT");
        types.add("Math", "数学函数", "ABS", "ROUND");
        types.add("String", "文本函数", "CONCAT", "SUBSTR");
        return types;
    }

    private void add(String groupId, String groupName, String... functionIds) {
        functionGroups.add(new FunctionGroup(groupId, new LocaleString(groupName)));
        for (String functionId : functionIds) {
            functionTypes.add(new FunctionType(functionId, groupId));
        }
    }

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }

    public static String serializeToXML(FunctionTypes types) {
        Document document = DocumentHelper.createDocument();
        Element root = document.addElement("FunctionTypes");
        Element groups = root.addElement("FunctionGroups");
        for (FunctionGroup group : types.functionGroups) {
            groups.addElement("FunctionGroup").addAttribute("Id", group.getId()).addAttribute("Name", group.getName().toString());
        }
        Element functions = root.addElement("Functions");
        for (FunctionType function : types.functionTypes) {
            functions.addElement("FunctionType").addAttribute("Id", function.getId()).addAttribute("GroupId", function.getGroupId());
        }
        return root.asXML();
    }
}
