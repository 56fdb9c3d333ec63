/*
 * ActiveAndroid model for the Taxes table. Each row holds a name, an integer tax, a cloud id, a
 * used flag and a coeficient. VariantInOrder references one row and multiplies its line total by
 * coeficient to split the tax from the net amount.
 */
package com.pelvizo.libs.pos2.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Taxes")
public class Taxes extends Model {

    @Column(name = "name")
    private String name;

    /**
     * Stored apart from coeficient: setTax does not change coeficient, and setCoeficient does not
     * change tax.
     */
    @Column(name = "tax")
    private int tax;

    /**
     * VariantInOrder uses the row whose cloudId is 0 as the default tax for a new line.
     */
    @Column(name = "cloudId")
    private long cloudId;

    @Column(name = "used")
    private Boolean used;

    /**
     * Boxed Double that may be null. Null here makes VariantInOrder.getNet and getTaxSales throw
     * NullPointerException on unboxing.
     */
    @Column(name = "coeficient")
    private Double coeficient;

    public long getCloudId() {
        return cloudId;
    }

    public Boolean getUsed() {
        return used;
    }

    public Double getCoeficient() {
        return coeficient;
    }

    public int getTax() {
        return tax;
    }

    public String getName() {
        return name;
    }

    public void setCloudId(long cloudId) {
        this.cloudId = cloudId;
    }

    public void setCoeficient(Double coeficient) {
        this.coeficient = coeficient;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTax(int tax) {
        this.tax = tax;
    }

    public void setUsed(Boolean used) {
        this.used = used;
    }
}
