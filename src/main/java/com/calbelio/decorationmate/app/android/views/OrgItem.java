/*
 * Holds one row of an organisation list: a header with a text label, a department, or an employee.
 * Each constructor fills exactly one of the three payload fields and leaves the other two null, so
 * callers tell row kinds apart by which getter returns non-null.
 */
package com.calbelio.decorationmate.app.android.views;

import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.OrgInfo;

public class OrgItem {
    private boolean header;
    private String label;
    private OrgInfo department;
    private Employee employee;

    public OrgItem(boolean header, OrgInfo department) {
        this.header = header;
        this.department = department;
    }

    public OrgItem(boolean header, Employee employee) {
        this.header = header;
        this.employee = employee;
    }

    public OrgItem(boolean header, String label) {
        this.header = header;
        this.label = label;
    }

    public boolean isHeader() {
        return header;
    }

    public String getLabel() {
        return label;
    }

    public OrgInfo getDepartment() {
        return department;
    }

    public Employee getEmployee() {
        return employee;
    }
}
