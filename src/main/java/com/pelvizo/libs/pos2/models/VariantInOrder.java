/*
 * ActiveAndroid model for one line of an order: a variant, a quantity held in amount, a unit
 * price, a tax, a discount and a note. The line total is price times amount. getNet and
 * getTaxSales split that total using the tax row's coeficient, so both need a tax whose coeficient
 * is set. The Orders, Variants and Taxes fields are stored as references to rows of their tables.
 */
package com.pelvizo.libs.pos2.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

@Table(name = "Variants_In_Order")
public class VariantInOrder extends Model {

    @Column(name = "variant")
    private Variants variant;

    @Column(name = "date_of_created")
    private long date_of_created;

    @Column(name = "amount")
    private double amount;

    @Column(name = "orders")
    private Orders orders;

    /**
     * The query runs on every construction, including when ActiveAndroid builds an instance while
     * loading a row; the loaded value then replaces this default. The default is the Taxes row
     * whose cloudId is 0.
     */
    @Column(name = "tax")
    private Taxes tax = new Select().from(Taxes.class).where("cloudId = ?", 0).executeSingle();

    @Column(name = "price")
    private double price;

    @Column(name = "name")
    private String name;

    /**
     * Stored only. getCost, getNet and getTaxSales do not apply it.
     */
    @Column(name = "discount")
    private int discount;

    /**
     * Stored in the discount_reason column. getNameOfDiscount and getDiscountReason both return
     * this field.
     */
    @Column(name = "discount_reason")
    private String nameOfDiscount;

    @Column(name = "note")
    private String note;

    /**
     * A new line starts at 0; only the setter changes it in this class.
     */
    @Column(name = "shippingToKitchen")
    private double shippingToKitchen = 0d;

    public String getNote() {
        return note;
    }

    public double getPrice() {
        return price;
    }

    public String getProductName() {
        return name;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discountPercent) {
        this.discount = discountPercent;
    }

    public void setNameOfDiscount(String nameOfDiscount) {
        this.nameOfDiscount = nameOfDiscount;
    }

    public String getDiscountReason() {
        return nameOfDiscount;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setShippingToKitchen(double shippingToKitchen) {
        this.shippingToKitchen = shippingToKitchen;
    }

    public double getShippingToKitchen() {
        return shippingToKitchen;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    public long getDate_of_created() {
        return date_of_created;
    }

    public Orders getOrders() {
        return orders;
    }

    public String getNameOfDiscount() {
        return nameOfDiscount;
    }

    public Taxes getTax() {
        return tax;
    }

    public Variants getVariant() {
        return variant;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setDate_of_created(long date_of_created) {
        this.date_of_created = date_of_created;
    }

    public void setOrders(Orders orders) {
        this.orders = orders;
    }

    public void setTax(Taxes tax) {
        this.tax = tax;
    }

    public void setVariant(Variants variant) {
        this.variant = variant;
    }

    /**
     * Gross line total with no discount or tax applied. For example, price 10 and amount 3 give
     * 30.
     */
    public double getCost() {
        return getPrice()*getAmount();
    }

    /**
     * Gross total minus the tax share. For example, 10 * 3 = 30 minus 30 * 0.2 = 6 gives 24.
     * Throws NullPointerException when tax is null.
     */
    public double getNet() {
        return (getPrice()*getAmount())-(getPrice()*getAmount()*getTax().getCoeficient());
    }

    /**
     * Tax share of the line total, for example 10 * 3 * 0.2 = 6. getNet() + getTaxSales() always
     * equals getCost().
     */
    public double getTaxSales() {
        return getPrice()*getAmount()*getTax().getCoeficient();
    }

}
