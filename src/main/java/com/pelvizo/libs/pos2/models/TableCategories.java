/*
 * ActiveAndroid entity for a named, ordered table category with a cloud id. Tables rows point to
 * it through their category column.
 */
package com.pelvizo.libs.pos2.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "TableCategories")
public class TableCategories extends Model {

    @Column(name = "name")
    private String name;
    @Column(name = "ordinal_number")
    private int ordinal_number;
    /**
     * Named cloud_id in snake case, unlike the cloudId column of most other models, so queries
     * must use this exact name.
     */
    @Column(name = "cloud_id")
    private long cloud_id;

    public String getName() {
        return name;
    }

    /**
     * A primitive int, so categories never given an order all read 0 and tie.
     */
    public int getOrdinal_number() {
        return ordinal_number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrdinal_number(int ordinal_number) {
        this.ordinal_number = ordinal_number;
    }

    public long getCloud_id() {
        return cloud_id;
    }

    public void setCloud_id(long cloud_id) {
        this.cloud_id = cloud_id;
    }
}
