/*
 * Display row holding a title, a value string and a headline flag; only the title can change after
 * construction.
 */
package com.pelvizo.libs.pos2.object;

public class sales {
    String title;
    String value;
    boolean headline = false;

    /**
     * headline is unboxed into a primitive, so passing null throws NullPointerException.
     */
    public sales(String name, String value, Boolean headline){
        this.title = name;
        this.value = value;
        this.headline = headline;
    }

    public String getTitle() {
        return title;
    }

    public Boolean getIfHeadline() {
        return headline;
    }

    public String getValue() {
        return value;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
