/*
 * Plain pair of a tax name and the amount collected for it, not persisted. collected is a boxed
 * Double and may be null.
 */
package com.pelvizo.libs.pos2.models;

public class TaxesReport {
    private String name;
    private Double collected;

    public TaxesReport(String name, Double collected){
        this.name = name;
        this.collected = collected;
    }

    public void setName(String name){
        this.name = name;
    }

    public Double getCollected() {
        return collected;
    }

    public String getName() {
        return name;
    }

    public void setCollected(Double collected) {
        this.collected = collected;
    }
}
