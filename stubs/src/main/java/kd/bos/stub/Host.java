// Part of the host platform's stand-in: the open forms, the newest on top. A form is opened as a
// list, a bill (bill and base-data kinds) or a dynamic form, after its metadata; a form without
// metadata opens as a dynamic form whose fields are added on first use.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;

public final class Host {

    private static final List<BaseView> VIEWS = new ArrayList<>();

    private Host() {
    }

    public static BaseView open(FormShowParameter parameter, BaseView parent) {
        parameter.getCustomParams().replaceAll((key, value) -> Json.transport(value));
        boolean list = parameter instanceof ListShowParameter;
        String entity = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        MainEntityType type = Metadata.get(entity);
        if (type == null) {
            type = new MainEntityType(entity);
            type.setOpen(true);
        }
        BaseView view = list ? new ListView((ListShowParameter) parameter, type, parent)
                : "bill".equals(type.getKind()) || "base".equals(type.getKind()) ? new BillView(parameter, type, parent)
                : new BaseView(parameter, type, parent);
        view.open();
        return view;
    }

    public static void push(BaseView view) {
        VIEWS.add(view);
    }

    public static void remove(BaseView view) {
        VIEWS.remove(view);
    }

    /** The form on top, or null. */
    public static BaseView top() {
        return VIEWS.isEmpty() ? null : VIEWS.get(VIEWS.size() - 1);
    }

    public static List<BaseView> views() {
        return VIEWS;
    }

    public static void reset() {
        VIEWS.clear();
    }
}
