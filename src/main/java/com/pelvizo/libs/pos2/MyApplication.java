/*
 * Initialises the ActiveAndroid store once per process with the model classes listed. It keeps the
 * application context in a static field so code without an Activity can still reach resources and
 * preferences.
 */
package com.pelvizo.libs.pos2;

import android.app.Application;
import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.pelvizo.libs.pos2.models.Coupons;
import com.pelvizo.libs.pos2.models.Customers;
import com.pelvizo.libs.pos2.models.Employees;
import com.pelvizo.libs.pos2.models.Orders;
import com.pelvizo.libs.pos2.models.PaymentOptions;
import com.pelvizo.libs.pos2.models.Printers;
import com.pelvizo.libs.pos2.models.Products;
import com.pelvizo.libs.pos2.models.Shifts;
import com.pelvizo.libs.pos2.models.TableCategories;
import com.pelvizo.libs.pos2.models.Tables;
import com.pelvizo.libs.pos2.models.Taxes;
import com.pelvizo.libs.pos2.models.VariantInOrder;
import com.pelvizo.libs.pos2.models.Variants;
import com.pelvizo.libs.pos2.models.Version;

public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is the application context, not an Activity, so holding it statically keeps no
        // screen alive.
        context = getApplicationContext();
        // Taxes before VariantInOrder: a new line reads its default tax while it is built.
        ActiveAndroid.initialize(this, Version.class, Customers.class, Employees.class,
                PaymentOptions.class, Printers.class, TableCategories.class, Taxes.class, Tables.class,
                Shifts.class, Products.class, Variants.class, Orders.class, Coupons.class,
                VariantInOrder.class);
    }

    public static Context getAppContext() {
        // Null until onCreate has run, so code that runs earlier gets no context.
        return context;
    }
}
