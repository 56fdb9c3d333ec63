/*
 * ActiveAndroid entity for the Customers table that holds contact, company and address details, a
 * spending total, a default discount and a barcode. Each persisted field maps one-to-one to a
 * column and has a plain getter and setter, with no validation or derived values. Records are
 * saved and queried through the inherited Model and Select APIs, so column names, not field names,
 * are what queries must use.
 */
package com.pelvizo.libs.pos2.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Customers")
public class Customers extends Model {

    /**
     * An external identifier distinct from the local row id that Model.getId() returns. It is a
     * primitive long, so an unset value reads 0.
     */
    @Column(name = "customerId")
    private long customerId;
    @Column(name = "ascii")
    private String ascii;
    @Column(name = "avatar")
    private String avatar;
    @Column(name = "fullName")
    private String fullName;
    @Column(name = "city")
    private String city;
    @Column(name = "company")
    private String company;
    @Column(name = "dic")
    private String dic;
    @Column(name = "email")
    private String email;
    @Column(name = "ic")
    private String ic;
    @Column(name = "note")
    private String note;
    @Column(name = "postcode")
    private String postcode;
    /**
     * A primitive double, so a customer whose spending was never recorded reads 0.0 rather than
     * null.
     */
    @Column(name = "spent")
    private double spent;
    @Column(name = "street")
    private String street;
    @Column(name = "telephone")
    private String telephone;
    /**
     * The column name, the field and both accessors share this exact spelling. Renaming any one of
     * them without the others changes which column ActiveAndroid maps, and existing rows would no
     * longer load into it.
     */
    @Column(name = "default_discout")
    private int default_discout;
    /**
     * Stored as free text with no format check, so any lookup by barcode has to match the string
     * exactly as it was saved.
     */
    @Column(name = "barcode")
    private String barcode;

    public double getSpent() {
		return spent;
	}
	
	 public long getCustomerId() {
		return customerId;
	}
	
	public String getAscii() {
		return ascii;
	}
	
	public String getAvatar() {
		return avatar;
	}
	
	public String getFullName() {
		return fullName;
	}
	
	public String getCity() {
		return city;
	}
	
	public String getCompany() {
		return company;
	}
	
	public String getDic() {
		return dic;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getIc() {
		return ic;
	}
	
	public String getNote() {
		return note;
	}
	
	public String getPostcode() {
		return postcode;
	}
	    
	public String getStreet() {
		return street;
	}
	
	public String getTelephone() {
		return telephone;
	}
	
	public void setAscii(String ascii) {
		this.ascii = ascii;
	}
	
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public void setCompany(String company) {
		this.company = company;
	}
	
	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}
	
	public void setDic(String dic) {
		this.dic = dic;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	
	public void setIc(String ic) {
		this.ic = ic;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}
	
	/**
	 * Overwrites the total rather than adding to it, so callers must pass the accumulated amount.
	 */
	public void setSpent(double spent) {
	this.spent = spent;
	}
	
	public void setStreet(String street) {
		this.street = street;
	}
	
	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public int getDefault_discout() {
        return default_discout;
    }

    public void setDefault_discout(int default_discout) {
        this.default_discout = default_discout;
    }
}
