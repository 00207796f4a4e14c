// Part of the host platform's stand-in: the open forms, the newest on top. A form is opened as a
// list (or tree list), a bill (bill and base-data kinds) or a dynamic form, after its metadata; a
// form without metadata opens as a dynamic form whose fields are added on first use. A form shown
// InContainer is embedded in its parent: it replaces the form before it in the same container and
// never comes on top. A form the user opens has the host's main page (the portal) as its parent.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;

public final class Host {

    private static final List<BaseView> VIEWS = new ArrayList<>();
    private static BaseView portal;

    private Host() {
    }

    public static BaseView open(FormShowParameter parameter, BaseView parent) {
        parameter.getCustomParams().replaceAll((key, value) -> Json.transport(value));
        boolean list = parameter instanceof ListShowParameter;
        String entity = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        if (parameter.getOpenStyle().getShowType() == ShowType.InContainer) {
            VIEWS.removeIf(v -> v.getParentView() == parent && embedded(v)
                    && Objects.equals(v.getFormShowParameter().getOpenStyle().getTargetKey(), parameter.getOpenStyle().getTargetKey()));
        }
        MainEntityType type = Metadata.get(entity);
        if (type == null) {
            type = new MainEntityType(entity);
            type.setOpen(true);
        }
        BaseView view = list && type.isTreeList() ? new TreeListView((ListShowParameter) parameter, type, parent)
                : list ? new ListView((ListShowParameter) parameter, type, parent)
                : "bill".equals(type.getKind()) || "base".equals(type.getKind()) ? new BillView(parameter, type, parent)
                : new BaseView(parameter, type, parent);
        view.open();
        return view;
    }

    /** The host's main page, from which the user opens forms; it shows nothing of its own. */
    public static BaseView portal() {
        if (portal == null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_portal");
            MainEntityType type = new MainEntityType("bos_portal");
            type.setOpen(true);
            portal = new BaseView(parameter, type, null);
        }
        return portal;
    }

    public static void push(BaseView view) {
        VIEWS.add(view);
    }

    public static void remove(BaseView view) {
        VIEWS.remove(view);
    }

    /** The form on top (embedded forms aside), or null. */
    public static BaseView top() {
        for (int i = VIEWS.size() - 1; i >= 0; i--) {
            if (!embedded(VIEWS.get(i))) {
                return VIEWS.get(i);
            }
        }
        return null;
    }

    /** The open form with the page id, or null. */
    public static BaseView find(String pageId) {
        return VIEWS.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    private static boolean embedded(BaseView view) {
        return view.getFormShowParameter().getOpenStyle().getShowType() == ShowType.InContainer;
    }

    public static List<BaseView> views() {
        return VIEWS;
    }

    public static void reset() {
        VIEWS.clear();
    }
}
