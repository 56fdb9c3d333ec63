/*
 * ActiveAndroid entity for the Coupons table that ties a named amount to an order, plus a
 * cloud-side identifier. It holds only persisted fields and their accessors.
 */
package com.pelvizo.libs.pos2.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name="Coupons")
public class Coupons extends Model {

    @Column(name = "name")
    private String name;
    @Column(name = "amount")
    private Double amount;
    /**
     * ActiveAndroid stores a related Model in this column as that row's id and resolves it back to
     * an Orders object on load, so the order must be saved before this coupon.
     */
    @Column(name = "orders")
    private Orders order;
    /**
     * Kept separate from the local row id that Model assigns. It is a primitive, so a coupon that
     * was never given one reads 0.
     */
    @Column(name = "cloudId")
    private long cloudId;

    public Orders getOrder() {
        return order;
    }

    public Double getAmount() {
        return amount;
    }

    public String getName() {
        return name;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrder(Orders order) {
        this.order = order;
    }

    public long getCloudId() {
        return cloudId;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }
}
