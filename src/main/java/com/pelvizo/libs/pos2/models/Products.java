/*
 * ActiveAndroid entity for a catalog item that holds persisted product fields, a Taxes reference,
 * a category flag and a category id. It also carries three unpersisted fields, layout, headerName
 * and back, used only in memory. The no-argument constructor builds an ordinary item with layout
 * 0, while the String constructor builds a header entry with layout 1 that has only headerName
 * set. getJson exports a subset of the persisted fields as a JSONObject.
 */
package com.pelvizo.libs.pos2.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "Products")
public class Products extends Model {

    @Column(name = "name")
    private String name;
    @Column(name = "ascii")
    private String ascii;
    @Column(name = "image")
    private String image;
    /**
     * Exported by getJson under the key cloudId.
     */
    @Column(name = "ids")
    private long ids;
    @Column(name = "category_id")
    private long category_id;
    @Column(name = "visible")
    private boolean visible = true;
    @Column(name = "scaleable")
    private boolean scaleable;
    /**
     * Marks this row as a category rather than a product, and defaults to false.
     */
    @Column(name = "category")
    private boolean category = false;
    @Column(name = "showImage")
    private Boolean showImage = false;
    /**
     * Stored as the Taxes row id and not included in getJson.
     */
    @Column(name = "tax")
    private Taxes tax;
    private int layout = 0;
    private String headerName;
    private boolean back = false;
    @Column(name = "shippingToKitchen")
    private boolean shippingToKitchen = true;
    @Column(name = "ordinal_number")
    private int ordinal_number;
    @Column(name = "color")
    private String color;
    @Column(name = "unit")
    private String unit;

    /**
     * ActiveAndroid builds loaded rows through this no-argument constructor, so removing it would
     * stop rows from loading.
     */
    public Products() {
        layout = 0;
    }

    /**
     * Sets only headerName and layout 1; name stays null, so such an object saved or sent through
     * getJson would carry no name.
     */
    public Products(String name) {
        headerName = name;
        layout = 1;
    }

    public String getName() {
        return name;
    }

    public String getAscii() {
        return ascii;
    }

    public String getImage() {
        return image;
    }

    public long getIds() {
        return ids;
    }

    /**
     * Returns the same field as isBack below.
     */
    public boolean isback() {
        return back;
    }

    public boolean isVisible(){
        return visible;
    }

    public boolean isScaleable() {
        return scaleable;
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public void setName(String name) {
        this.name = name;
    }
	
	public boolean isBack() {
		return back;
	}
	
	public boolean isCategory() {
		return category;
	}
	
	public void setScaleable(boolean scaleable) {
		this.scaleable = scaleable;
	}
	public void setIds(long ids) {
		this.ids = ids;
	}
	
	public long getCategory_id() {
		return category_id;
	}

	public void setAscii(String ascii) {
		this.ascii = ascii;
	}
	
	public void setBack(boolean back) {
		this.back = back;
	}

	public void setCategory(boolean category) {
		this.category = category;
	}
	
	public void setCategory_id(long category_id) {
		this.category_id = category_id;
	}
	
	public void setImage(String image) {
		this.image = image;
	}

    public Boolean getShowImage() {
        return showImage;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setShowImage(Boolean showImage) {
        this.showImage = showImage;
    }

    public boolean isShippingToKitchen() {
        return shippingToKitchen;
    }

    public String getUnit() {
        return unit;
    }

    public void setShippingToKitchen(boolean shippingToKitchen) {
        this.shippingToKitchen = shippingToKitchen;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

	public int getLayout() {
		return layout;
	}
	
	public void setLayout(int layout) {
		this.layout = layout;
	}
	
	public String getHeaderName() {
		return headerName;
	}
	
	public void setHeaderName(String headerName) {
		this.headerName = headerName;
	}

    public int getOrdinal_number() {
        return ordinal_number;
    }

    public Taxes getTax() {
        return tax;
    }

    public void setOrdinal_number(int ordinal_number) {
        this.ordinal_number = ordinal_number;
    }

    public void setTax(Taxes tax) {
        this.tax = tax;
    }

    /**
     * ascii, category, category_id, ordinal_number, tax and the unpersisted fields are not
     * exported. org.json's put removes a key when given null, so a null image, color, unit, name
     * or showImage leaves that key out entirely.
     */
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("cloudId", this.getIds());
        json.put("name", this.getName());
        json.put("scaleable", this.isScaleable());
        json.put("image", this.getImage());
        json.put("color", this.getColor());
        json.put("show_image", this.getShowImage());
        json.put("visible", this.isVisible());
        json.put("shipping_to_kitchen", this.isShippingToKitchen());
        json.put("unit", this.getUnit());
        return json;
    }

}
