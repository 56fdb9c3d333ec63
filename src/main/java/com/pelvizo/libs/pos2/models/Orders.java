/*
 * ActiveAndroid entity for an order that references its payment option, table, employee and
 * customer, and computes its totals from the VariantInOrder rows whose orders column holds its id.
 * Both getCostTotal and getGrossTotal first take a percentage discount off each line, then take
 * the order-level percentage discount off the sum, and round to two decimals. getRoundedCost then
 * snaps that total to the nearest half unit, with a floor of 1.0. The order must be saved before
 * its lines can be found, because the line query uses getId().
 */
package com.pelvizo.libs.pos2.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Orders")
public class Orders  extends Model {

    @Column(name = "name")
    private String name;
    @Column(name = "date_of_created")
    private long date_of_created;
    @Column(name = "date_of_last_changed")
    private long date_of_last_changed;
    @Column(name = "status")
    private int status;
    @Column(name = "amount_received")
    private double received;
    @Column(name = "refunded")
    private double returnfund;
    /**
     * Stored as the PaymentOptions row id. It stays null until set, because no initializer is
     * given.
     */
    @Column(name = "payment_option")
    private PaymentOptions payment_option;
    @Column(name = "invoiceId")
    private String invoiceId;
    @Column(name = "discount")
    private int discount;
    @Column(name = "discount_reason")
    private String discount_reason;
    @Column(name = "cancel_reason")
    private String cancel_reason;
    @Column(name = "shopid")
    private int shopid;
    /**
     * Starts at 0 for orders created locally and is meant to be replaced through setCloudId.
     */
    @Column(name = "cloudId")
    private long cloudId = 0;
    /**
     * References are null by default, so an order need not have a table, employee or customer, and
     * callers must check for null before using them.
     */
    @Column(name = "tables")
    private Tables table = null;
    @Column(name = "employee")
    private Employees employee = null;
    @Column(name = "customer")
    private Customers customer = null;
    /**
     * Boolean wrappers initialised to false; a setter can still store null, which would throw if
     * unboxed.
     */
    @Column(name = "need_send_to_bo")
    private Boolean need_send_to_bo = false;
    @Column(name = "selected")
    private Boolean selected = false;

    public int getShopid() {
        return shopid;
    }

    public void setCloudId(long cloudId){
        this.cloudId = cloudId;
    }
    
    public long getCloudId() {
		return cloudId;
	}

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    public String getName() {
        return name;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Boolean getSelected() {
        return selected;
    }

    public Employees getEmployee() {
        return employee;
    }

    public void setEmployee(Employees employee) {
        this.employee = employee;
    }

    public Customers getCustomer() {
        return customer;
    }

    public void setCustomer(Customers customer) {
        this.customer = customer;
    }
    public void setDate_of_created(long date_of_created) {
		this.date_of_created = date_of_created;
	}
    
    public Boolean getNeed_send_to_bo() {
		return need_send_to_bo;
	}
    
    public double getReceived() {
		return received;
	}
    
    public double getReturnfund() {
		return returnfund;
	}
    
    public int getDiscount() {
		return discount;
	}
    
    public int getStatus() {
		return status;
	}
    
    public long getDate_of_created() {
		return date_of_created;
	}
    
    public long getDate_of_last_changed() {
		return date_of_last_changed;
	}
    
    public PaymentOptions getPayment_option() {
		return payment_option;
	}
    
    public String getCancel_reason() {
		return cancel_reason;
	}
    
    public String getDiscount_reason() {
		return discount_reason;
	}
    
    public Tables getTable() {
		return table;
	}
    
    public void setCancel_reason(String cancel_reason) {
		this.cancel_reason = cancel_reason;
	}
    
    public void setDate_of_last_changed(long date_of_last_changed) {
		this.date_of_last_changed = date_of_last_changed;
	}
    
    public void setDiscount(int discount) {
		this.discount = discount;
	}
    
    public void setDiscount_reason(String discount_reason) {
		this.discount_reason = discount_reason;
	}
    
    public void setName(String name) {
        this.name = name;
	}
    
    public void setNeed_send_to_bo(Boolean need_send_to_bo) {
		this.need_send_to_bo = need_send_to_bo;
	}
	
    public void setPayment_option(PaymentOptions payment_option) {
		this.payment_option = payment_option;
	}
	
	public void setReceived(double received) {
		this.received = received;
	}
	
	public void setReturnfund(double returnfund) {
		this.returnfund = returnfund;
	}
	
	public void setShopid(int shopid) {
		this.shopid = shopid;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setTable(Tables table) {
		this.table = table;
	}
    
    /**
     * Example: one line with price 100, amount 2 and discount 10 gives 200 - 20 = 180. An order
     * discount of 5 then removes 9, returning 171.0.
     */
    public double getCostTotal() {
        // The filter is built from getId(). For an unsaved order this produces orders=null, which
        // matches no rows in SQL, so the total is 0.
        List<VariantInOrder> lines = new Select().from(VariantInOrder.class).where("orders=" + getId()).execute();
        double cost = 0;
        for (VariantInOrder line : lines) {
            double sale = 0;
            // A discount of 0 or less leaves the line at its full price, because sale stays 0.
            if (line.getDiscount() > 0) {
                sale = (line.getPrice() * line.getAmount() / 100);
                sale = sale * line.getDiscount();
            }
            cost = cost + (line.getPrice() * line.getAmount()) - sale;
        }
        // The order-level discount is applied after all lines are summed, so it compounds on top
        // of the line discounts rather than adding to them.
        if (getDiscount() > 0) {
            double sale = cost / 100;
            sale = sale * getDiscount();
            cost = cost - sale;
        }
        return round(cost, 2);
    }

    /**
     * Runs exactly the same steps as getCostTotal, so for the same lines and discount both methods
     * return the same value.
     */
    public double getGrossTotal() {
        List<VariantInOrder> lines = new Select().from(VariantInOrder.class).where("orders=" + getId()).execute();
        double gross = 0;
        for (VariantInOrder line : lines) {
            double sale = 0;
            if (line.getDiscount() > 0) {
                sale = (line.getPrice() * line.getAmount() / 100);
                sale = sale * line.getDiscount();
            }
            gross = gross + (line.getPrice() * line.getAmount()) - sale;
        }
        if (getDiscount() > 0) {
            double sale = gross / 100;
            sale = sale * getDiscount();
            gross = gross - sale;
        }
        return round(gross, 2);
    }

    /**
     * Example: a cost total of 171.3 becomes 171.5 and 0.4 becomes 1.0. A total that comes out
     * negative also becomes 1.0.
     */
    public Double getRoundedCost() {
        return roundingPrices(getCostTotal());
    }

    /**
     * Scales by 10^places, rounds half up with Math.round and scales back: 12.3456 with 2 places
     * gives 1234.56, then 1235, then 12.35. A negative places value throws
     * IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        // Math.round clamps to Long.MAX_VALUE or Long.MIN_VALUE, so values too large for a long
        // after scaling do not round-trip.
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    // Rounds to the nearest half; prices below 1 become 1.
    public static Double roundingPrices(Double price) {
        // Doubling turns halves into whole steps: 2.74 gives 5.48, which rounds to 5 and returns
        // 2.5, while 2.75 gives 5.5, which rounds to 6 and returns 3.0. A null price throws
        // NullPointerException on unboxing.
        if (price >= 1) return Math.round(price * 2) / 2.0;
        return 1.0;
    }

}
