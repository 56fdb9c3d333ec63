/*
 * ActiveAndroid entity for a configured printer that holds its name, model, device name, device
 * type, MAC address string, paper width, characters per line, printer type, codepage and an active
 * flag. Every field is persisted and exposed through a plain getter and setter, with no checks
 * between related values such as width_of_paper and amount_chars_on_line.
 */
package com.pelvizo.libs.pos2.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Printers")
public class Printers extends Model {

    @Column(name = "printer_name")
    private String printer_name;
    @Column(name = "printer_model")
    private String printer_model;
    @Column(name = "device_name")
    private String device_name;
    @Column(name = "devtype")
    private int devtype;
    /**
     * The column and accessor names share this spelling, so queries must use mac_adress exactly.
     */
    @Column(name = "mac_adress")
    private String mac_adress;
    @Column(name = "clip_to")
    private int clip_to;
    @Column(name = "active")
    private boolean active;
    /**
     * The initializer only affects objects built in code. Rows loaded by ActiveAndroid take
     * whatever value is stored in the column.
     */
    @Column(name = "width_of_paper")
    private int width_of_paper = 80; //default is 80
    /**
     * Not derived from width_of_paper, so changing the paper width does not update this count;
     * both must be set together.
     */
    @Column(name = "amount_chars_on_line")
    private int amount_chars_on_line = 48; //default is 48
    @Column(name = "printer_type")
    private int printer_type;
    /**
     * Stored as a free string, so an unset codepage is null rather than any default.
     */
    @Column(name = "codepage")
    private String codepage;

	/**
	 * A primitive boolean, so a newly created printer starts inactive until setActive(true) is
	 * called.
	 */
	public boolean isActive() {
        return active;
    }

	public int getClip_to() {
        return clip_to;
    }

	public int getDevtype() {
        return devtype;
    }

	public String getDevice_name() {
        return device_name;
    }

	public String getMac_adress() {
        return mac_adress;
    }

	public String getPrinter_model() {
        return printer_model;
    }

	public String getPrinter_name() {
        return printer_name;
    }

	public void setActive(boolean active) {
        this.active = active;
    }

	public void setClip_to(int clip_to) {
        this.clip_to = clip_to;
    }

	public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

	public void setDevtype(int devtype) {
        this.devtype = devtype;
    }

	public void setMac_adress(String mac_adress) {
        this.mac_adress = mac_adress;
    }

	public void setPrinter_model(String printer_model) {
        this.printer_model = printer_model;
    }

	public void setPrinter_name(String printer_name) {
        this.printer_name = printer_name;
    }

    public int getWidth_of_paper() {
        return width_of_paper;
    }

    public void setWidth_of_paper(int width_of_paper) {
        this.width_of_paper = width_of_paper;
    }

    public int getAmount_chars_on_line() {
        return amount_chars_on_line;
    }

    public void setAmount_chars_on_line(int amount_chars_on_line) {
        this.amount_chars_on_line = amount_chars_on_line;
    }

    public int getPrinter_type() {
        return printer_type;
    }

    public void setPrinter_type(int printer_type) {
        this.printer_type = printer_type;
    }

    public String getCodepage() {
        return codepage;
    }

    public void setCodepage(String codepage) {
        this.codepage = codepage;
    }

}
