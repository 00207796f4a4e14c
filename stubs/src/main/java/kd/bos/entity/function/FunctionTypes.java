// Stand-in for the host platform's function API: the functions a formula may use (those FormulaEngine
// evaluates), by group, and their XML for the formula dialog (botp_formula).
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

    /** The host's common functions (those FormulaEngine evaluates): aggregates, maths and text. */
    public static FunctionTypes getCommonFuncs() {
        FunctionTypes types = new FunctionTypes();
        types.group("Set", "集合函数");
        types.add("sum", "Set", "求和", "sum(number[])", "number", "返回参数之和\\nsum(1,2,3)=6");
        types.add("avg", "Set", "平均值", "avg(number[])", "number", "返回参数的平均值\\navg(1,2,3)=2");
        types.add("max", "Set", "最大值", "max(number[])", "number", "返回参数中最大的值\\nmax(1,2,3)=3");
        types.add("min", "Set", "最小值", "min(number[])", "number", "返回参数中最小的值\\nmin(1,2,3)=1");
        types.add("count", "Set", "计数", "count(object[])", "number", "返回参数的个数\\ncount(1,2,3)=3");
        types.group("Math", "数学函数");
        types.add("abs", "Math", "绝对值", "abs(number)", "number", "返回绝对值\\nabs(-2)=2");
        types.add("round", "Math", "四舍五入", "round(number,digits)", "number", "按位数四舍五入\\nround(1.25,1)=1.3");
        types.group("String", "文本函数");
        types.add("concat", "String", "连接", "concat(text[])", "string", "连接参数的文本\\nconcat(\"a\",\"b\")=\"ab\"");
        types.add("substr", "String", "截取", "substr(text,start,length)", "string", "从第start个字符起截取length个字符\\nsubstr(\"abc\",2,1)=\"b\"");
        return types;
    }

    private void group(String id, String name) {
        functionGroups.add(new FunctionGroup(id, new LocaleString(name), functionGroups.size()));
    }

    private void add(String id, String groupId, String name, String def, String returnType, String desc) {
        functionTypes.add(new FunctionType(id, groupId, name, def, returnType, desc, functionTypes.size()));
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
