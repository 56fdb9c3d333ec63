/*
 * ActiveAndroid entity for the PaymentOptions table that holds a name, refund settings, a used
 * flag and a cloud id. Orders refers to its rows through the payment_option column.
 */
package com.pelvizo.libs.pos2.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "PaymentOptions")
public class PaymentOptions extends Model {

    @Column(name = "name")
    private String name;
    /**
     * A primitive int, so it reads 0 when never set.
     */
    @Column(name = "maxRefundable")
    private int maxRefundable;
    /**
     * These flags are Boolean wrappers with no initializer, so they are null until set and must be
     * checked before unboxing.
     */
    @Column(name = "refundable")
    private Boolean refundable;
    @Column(name = "used")
    private Boolean used;
    /**
     * A plain long with no uniqueness constraint, unlike Employees.cloudId.
     */
    @Column(name = "cloudId")
    private long cloudId;

    public Boolean getRefundable() {
        return refundable;
    }

    public Boolean getUsed() {
        return used;
    }

    public int getMaxRefundable() {
        return maxRefundable;
    }

    public String getName() {
        return name;
    }

    public void setMaxRefundable(int maxRefundable) {
        this.maxRefundable = maxRefundable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRefundable(Boolean refundable) {
        this.refundable = refundable;
    }

    public void setUsed(Boolean used) {
        this.used = used;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    public long getCloudId() {
        return cloudId;
    }
}
