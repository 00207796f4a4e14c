// Stand-in for the host platform's formula functions: the common functions that FormulaEngine
// evaluates, in their groups.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {

    private final List<FunctionGroup> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    public static FunctionTypes getCommonFuncs() {
        FunctionTypes funcs = new FunctionTypes();
        funcs.functionGroups.add(new FunctionGroup("Set", "集合函数", 1));
        funcs.functionGroups.add(new FunctionGroup("Math", "数学函数", 2));
        String[][] set = {{"sum", "求和", "合计"}, {"min", "最小值", "最小的"}, {"max", "最大值", "最大的"}, {"avg", "平均值", "平均"}};
        int seq = 0;
        for (String[] func : set) {
            funcs.functionTypes.add(new FunctionType(func[0], "Set", func[1], func[0] + "(number[])", "number",
                    "返回参数中" + func[2] + "值\\n" + func[0] + "(1,2,3)", seq++));
        }
        funcs.functionTypes.add(new FunctionType("round", "Math", "四舍五入", "round(number,digits)", "number", "按位数四舍五入", seq++));
        funcs.functionTypes.add(new FunctionType("abs", "Math", "绝对值", "abs(number)", "number", "返回绝对值", seq));
        return funcs;
    }

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }
}
