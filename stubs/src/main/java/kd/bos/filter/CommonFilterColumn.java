// Stand-in for the host platform's filter API: a common filter column, a combo of values with defaults.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {

    private LocaleString caption;
    private boolean mustInput;
    private boolean entityField = true;
    private final List<ComboItem> comboItems = new ArrayList<>();
    private final List<Object> defaultValues = new ArrayList<>();

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isEntityField() {
        return entityField;
    }

    public void setEntityField(boolean entityField) {
        this.entityField = entityField;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        defaultValues.add(value);
    }
}
