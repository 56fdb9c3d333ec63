/*
 * ActiveAndroid entity for the Employees table that holds a name, a numeric pin, a group number, a
 * cloud id and an active flag. The database enforces uniqueness on the pin and on the cloud id, so
 * saving a second employee with either value already in use is rejected.
 */
package com.pelvizo.libs.pos2.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Employees")
public class Employees extends Model {
	
	@Column(name = "firstname")
	private String firstname;
	@Column(name = "surname")
    private String surname;
	/**
	 * Unique column, so two employees cannot share a pin. Because the field is an int, an unset
	 * pin is 0, which leaves room for only one such employee.
	 */
	@Column(name = "pin", unique = true)
    private int pin;
	/**
	 * Mapped to employee_group rather than to the field name, since a column named group would
	 * clash with the SQL keyword GROUP.
	 */
	@Column(name = "employee_group")
    private int group;
	/**
	 * Unique like pin, so employees saved without a cloud id all default to 0 and only one of them
	 * can be stored.
	 */
	@Column(name = "cloudId", unique = true)
    private long cloudId;
    @Column(name = "active")
    private boolean active;

    public int getGroup() {
		return group;
	}
	
	public int getPin() {
		return pin;
	}
	
	public long getCloudId() {
		return cloudId;
	}
	
	public String getFirstname() {
		return firstname;
	}
	
	public String getSurname() {
		return surname;
	}
	    
	public void setCloudId(long cloudId) {
		this.cloudId = cloudId;
	}
	
	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}
	
	public void setGroup(int group) {
		this.group = group;
	}
	
	public void setPin(int pin) {
		this.pin = pin;
	}
	
	public void setSurname(String surname) {
		this.surname = surname;
	}

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
