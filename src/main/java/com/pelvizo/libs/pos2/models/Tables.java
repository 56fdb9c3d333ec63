/*
 * ActiveAndroid entity for a table with a name, an ordinal number, a cloud id and a
 * TableCategories reference. Orders point to it through their tables column.
 */
package com.pelvizo.libs.pos2.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Tables")
public class Tables extends Model {

    @Column(name = "name")
    private String name;
    @Column(name = "ordinal_number")
    private int ordinal_number;
    /**
     * Stored as the TableCategories row id, so the category must be saved before this table. The
     * value is null until set.
     */
    @Column(name = "category")
    private TableCategories category;
    /**
     * Uses the snake-case name cloud_id like TableCategories, not cloudId like Orders.
     */
    @Column(name = "cloud_id")
    private long cloud_id;

    public String getName() {
        return name;
    }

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

    public TableCategories getCategory() {
        return category;
    }

    public void setCategory(TableCategories category) {
        this.category = category;
    }
}
