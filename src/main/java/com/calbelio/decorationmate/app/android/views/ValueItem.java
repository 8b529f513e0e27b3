package com.calbelio.decorationmate.app.android.views;

/**
 * Generic list row that is either a header with a text label or an entry holding a value of type
 * T. Each constructor sets only one of the two, leaving the other null.
 */
public class ValueItem<T> {
    private boolean header;
    private String label;

    private T value;

    public ValueItem(boolean header, T value) {
        this.header = header;
        this.value = value;
    }

    public ValueItem(boolean header, String label) {
        this.header = header;
        this.label = label;
    }

    public boolean isHeader() {
        return header;
    }

    public String getLabel() {
        return label;
    }

    public T getValue() {
        return value;
    }
}
