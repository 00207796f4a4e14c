/*
 * Models one detail table on the canvas, covering its layout, style, visibility and parent in a
 * drill-down, plus the columns and rows of a run result. The paging method copies one page of rows
 * from data into pageData, using pageSize and currentPage.
 */
package kd.mmc.phm.common.bizmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 画布上的明细表格：位置、大小、样式，运行时是否隐藏，钻取时的上级明细；运行结果的列、行和当前页的行
 */
public class DetailTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    /**
     * Position and size are untyped Objects and stored as given.
     */
    private Object x;
    private Object y;
    private Object width;
    private Object height;
    private DetailStyle style;
    private boolean running;
    private boolean hide;
    /**
     * The table this one was drilled down from.
     */
    private DetailTable parent;
    /**
     * A value of zero or below makes paging put every row on one page.
     */
    private int pageSize;
    private int currentPage = 1;
    private List<Column> columns = new ArrayList<>();
    private List<Map<String, Object>> data = new ArrayList<>();
    /**
     * Filled by paging or by the setter; it does not change by itself when data changes.
     */
    private List<Map<String, Object>> pageData = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getX() {
        return x;
    }

    public void setX(Object x) {
        this.x = x;
    }

    public Object getY() {
        return y;
    }

    public void setY(Object y) {
        this.y = y;
    }

    public Object getWidth() {
        return width;
    }

    public void setWidth(Object width) {
        this.width = width;
    }

    public Object getHeight() {
        return height;
    }

    public void setHeight(Object height) {
        this.height = height;
    }

    public DetailStyle getStyle() {
        return style;
    }

    public void setStyle(DetailStyle style) {
        this.style = style;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public DetailTable getParent() {
        return parent;
    }

    public void setParent(DetailTable parent) {
        this.parent = parent;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public List<Column> getColumns() {
        return columns;
    }

    public void setColumns(List<Column> columns) {
        this.columns = columns;
    }

    /** 全部行：字段名 -> 值 */
    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }

    public List<Map<String, Object>> getPageData() {
        return pageData;
    }

    public void setPageData(List<Map<String, Object>> pageData) {
        this.pageData = pageData;
    }

    /**
     * Counts all rows, not only the current page.
     */
    public int getTotal() {
        return data.size();
    }

    /** 按当前页和每页行数（不大于 0 时为一页）取出当前页的行 */
    public void paging() {
        // With 25 rows, pageSize 10 and currentPage 3: size is 10, from is 20, and rows 20-24 are
        // copied (5 rows). A currentPage of 0 or below is treated as page 1, and a page past the
        // end gives from = 25 and an empty page. With no rows and pageSize 0, size is 1, which
        // also gives an empty page.
        int size = pageSize > 0 ? pageSize : Math.max(data.size(), 1);
        int from = Math.min(Math.max(currentPage - 1, 0) * size, data.size());
        // Copies the sublist into a new list so pageData does not depend on a view of data; the
        // row maps themselves are shared.
        pageData = new ArrayList<>(data.subList(from, Math.min(from + size, data.size())));
    }
}
