/*
 * Unpersisted holder that pairs a name with a collected amount, which is nullable because it is a
 * Double.
 */
package com.pelvizo.libs.pos2.models;

public class Report {

    private String name;
    private Double collected;

    public Report(String name, Double collected) {
        this.name = name;
        this.collected = collected;
    }

    public void setName(String name) {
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
