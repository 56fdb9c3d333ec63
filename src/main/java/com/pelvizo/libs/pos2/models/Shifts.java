/*
 * ActiveAndroid entity for the Shifts table that records start and end times, opening and closing
 * amounts, a cloud id and the employees who opened and closed the shift.
 */
package com.pelvizo.libs.pos2.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Shifts")
public class Shifts extends Model {

    /**
     * Both times start at 0 and keep that value until their setters are called.
     */
    @Column(name = "startTime")
    private long startTime = 0;
    @Column(name = "endTime")
    private long endTime = 0;
    /**
     * Double wrappers with no initializer, so each amount is null until set and must be checked
     * before unboxing.
     */
    @Column(name = "amountOnOpen")
    private Double amountOnOpen;
    @Column(name = "amountOnClose")
    private Double amountOnClose;
    /**
     * A Long wrapper, unlike the primitive cloud ids of the other models, so it can be null until
     * setCloudId is called.
     */
    @Column(name = "cloudId")
    private Long cloudId;
    /**
     * Each employee reference is stored as an Employees row id and stays null until its setter is
     * called.
     */
    @Column(name = "employee_open")
    private Employees employee_open = null;
    @Column(name = "employee_close")
    private Employees employee_close = null;

    public void setCloudId(Long cloudId) {
        this.cloudId = cloudId;
    }

    public Double getAmountOnClose() {
        return amountOnClose;
    }

    public Double getAmountOnOpen() {
        return amountOnOpen;
    }

    public Employees getEmployee_close() {
        return employee_close;
    }

    public Employees getEmployee_open() {
        return employee_open;
    }

    public Long getCloudId() {
        return cloudId;
    }

    public void setAmountOnClose(Double amountOnClose) {
        this.amountOnClose = amountOnClose;
    }

    public void setAmountOnOpen(Double amountOnOpen) {
        this.amountOnOpen = amountOnOpen;
    }

    public void setEmployee_close(Employees employee_close) {
        this.employee_close = employee_close;
    }

    public void setEmployee_open(Employees employee_open) {
        this.employee_open = employee_open;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

}
