/*
 * Mutable ticket record with public fields: total, amounts received and returned, ids, creation
 * date, payment type and discount details.
 */
package com.pelvizo.libs.pos2.object;

import java.util.Date;

public class tickets {

    public String name;

    public double total;

    public double received;

    public double returnfund;

    public int id;

    public int shopid;

    public Date date_of_created;

    public int payed_by;

    public double discount;

    public String nameOfDiscount;

    public String typeOfDiscount;

    /**
     * Leaves every field at its default of null, 0 or 0.0.
     */
    public tickets() {
    }

    /**
     * Sets only shopid, date_of_created and total; all other fields keep their defaults.
     */
    public tickets(int shopid, Date date_of_created, double total) {
        this.date_of_created = date_of_created;
        this.shopid = shopid;
        this.total = total;
    }
}
