/*
 * Defines the contract between the organisation views and the screen that hosts them: mode queries
 * that decide how a tap behaves, one source of all employees, and callbacks for opening, checking
 * and picking. The modes are separate booleans, so which of them are true together is up to the
 * implementation.
 */
package com.calbelio.decorationmate.app.android.controls.org;

import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.OrgInfo;

import java.util.List;

/**
 * Host of the organisation views (OrgView, OrgSearchView, OrgSelectedView): tells them which
 * picking mode is active and receives what the user opens, checks or picks.
 */
public interface OrgPickerController {

    /** Taps open departments and employees; nothing is checked. */
    boolean isBrowseMode();

    /** Search results only open the employee. */
    boolean isViewOnlyMode();

    /** Departments and employees are checked and unchecked. */
    boolean isMultiSelectMode();

    /** One employee is picked from the search results. */
    boolean isSingleSelectMode();

    /** Departments are checked; employees are not. */
    boolean isDepartmentSelectMode();

    /** One employee is picked; a tap on a department opens it. */
    boolean isSingleEmployeeSelectMode();

    List<Employee> getAllEmployees();

    void openEmployee(Employee employee);

    void openDepartment(OrgInfo department);

    void setEmployeeChecked(Employee employee, boolean checked);

    void setOrgChecked(OrgInfo org, boolean checked);

    void onDepartmentCheckChanged(OrgInfo department, boolean checked);

    void selectSingleEmployee(Employee employee);
}
