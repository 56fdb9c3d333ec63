/*
 * ActiveAndroid model for the Variants table: a sellable variant of a Products row, with its own
 * price, stock quantity, barcode, SKU, receipt name, ordinal position and visibility.
 * VariantInOrder points at one of these rows for each order line. price and quantity are boxed
 * Doubles, so callers that unbox them must handle null.
 */
package com.pelvizo.libs.pos2.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Variants")
public class Variants extends Model {

    @Column(name = "name")
    private String name;

    @Column(name = "ids")
    private long ids;

    /**
     * Stored as a reference to the Products row. getProduct and getProductId both return this
     * object, not an id.
     */
    @Column(name = "product")
    private Products product;

    /**
     * Boxed, so a row can hold null rather than 0.
     */
    @Column(name = "quantity")
    private Double quantity;

    @Column(name = "price")
    private Double price;

    @Column(name = "barcode")
    private String barcode;

    /**
     * inventory and sell_over_stock are plain flags; nothing in this class checks quantity against
     * them.
     */
    @Column(name = "inventory")
    private boolean inventory;

    @Column(name = "sell_over_stock")
    private boolean sell_over_stock;

    @Column(name = "sku")
    private String sku;

    @Column(name = "ordinal_number")
    private int ordinal_number;

    @Column(name = "nameForReceipt")
    private String nameForReceipt;

    /**
     * New instances start visible; a loaded row takes its stored value.
     */
    @Column(name = "visible")
    private boolean visible = true;

    public String getName() {
        return name;
    }

    public Products getProductId() {
        return product;
    }

    public Double getPrice() {
        return price;
    }

    public String getBarcode() {
        return barcode;
    }

    /**
     * Returns the same field as getSku.
     */
    public String getSKU() {
        return sku;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setOrdinal_number(int ordinal_number) {
        this.ordinal_number = ordinal_number;
    }

    public boolean isInventory() {
        return inventory;
    }

    public boolean isSell_over_stock() {
        return sell_over_stock;
    }

    public long getIds() {
        return ids;
    }

    public Products getProduct() {
        return product;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public int getOrdinal_number() {
        return ordinal_number;
    }

    public String getSku() {
        return sku;
    }

    public void setIds(long ids) {
        this.ids = ids;
    }

    public void setInventory(boolean inventory) {
        this.inventory = inventory;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setProduct(Products product) {
        this.product = product;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public void setSell_over_stock(boolean sell_over_stock) {
        this.sell_over_stock = sell_over_stock;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getNameForReceipt() {
        return nameForReceipt;
    }

    public void setNameForReceipt(String nameForReceipt) {
        this.nameForReceipt = nameForReceipt;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}
