/*
 * Pair of a payment type code and the amount received, set once in the constructor. It has no
 * setters and is not persisted.
 */
package com.pelvizo.libs.pos2.models;

public class payments {
    private int type;
    private double receivedAmount;
    public payments (int type, double received){
        this.type = type;
        this.receivedAmount = received;
    }

    public int getType() {
        return type;
    }

    public double getReceivedAmount() {
        return receivedAmount;
    }
}
