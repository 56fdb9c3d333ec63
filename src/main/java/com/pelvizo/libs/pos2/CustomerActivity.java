/*
 * Shows one stored customer's details. onCreate loads the Customers row named by the launching
 * intent, fills one row per field and hides rows whose value is empty, then loads the avatar. The
 * header uses a parallax effect: as the ObservableScrollView moves, onScrollChanged fades the
 * toolbar from transparent to the primary color and shifts the image by half the scroll distance.
 * onRestoreInstanceState reruns that calculation so a restored scroll position gets the matching
 * toolbar and image state.
 */
package com.pelvizo.libs.pos2;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;
import com.pelvizo.libs.pos2.models.Customers;
import com.squareup.picasso.Picasso;

public class CustomerActivity extends Base implements ObservableScrollViewCallbacks {

    private ImageView mImageView;
    private View mToolbarView;
    private ListView mbody;
    private ObservableScrollView mScrollView;
    /**
     * Scroll distance in pixels over which the toolbar fades in, read from
     * R.dimen.parallax_image_height in onCreate.
     */
    private int mParallaxImageHeight;


	Customers customer = null;

    /**
	 * Called when the activity is first created.
	 * 
	 * @param savedValues
	 *            Bundle
	 */
	@Override
	protected void onCreate(Bundle savedValues) {

        super.onCreate(savedValues);

		setContentView(R.layout.activity_customer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The customer is read from the database with the "customerId" extra, also when the
        // screen is recreated; every field lookup below reads this object.
        if (customer == null) {

            Bundle extras = getIntent().getExtras();

            // Bundle.getLong returns 0 when the extra is absent, so the query then looks for id 0.
            customer = new Select()
                    .from(Customers.class)
                    .where("id = ?", extras.getLong("customerId"))
                    .executeSingle();

            getSupportActionBar().setTitle(customer.getFullName());

        }


        mImageView = (ImageView) findViewById(R.id.image);


        // Each block below follows one pattern: an empty value hides the field's whole row so no
        // blank label shows, otherwise the value is written into that row's TextView.
        if (customer.getCompany().isEmpty()) {
            findViewById(R.id.companyWrapper).setVisibility(View.GONE);
        } else {
            TextView company = (TextView) findViewById(R.id.company);
            company.setText(customer.getCompany().toString());
        }


        if (customer.getStreet().isEmpty()) {
            findViewById(R.id.streetWrapper).setVisibility(View.GONE);
        } else {
            TextView street = (TextView) findViewById(R.id.street);
            street.setText(customer.getStreet().toString());
        }

        if (customer.getCity().isEmpty()) {
            findViewById(R.id.cityWrapper).setVisibility(View.GONE);
        } else {
            TextView city = (TextView) findViewById(R.id.city);
            city.setText(customer.getCity().toString());
        }

        if (customer.getPostcode().isEmpty()) {
            findViewById(R.id.postcodeWrapper).setVisibility(View.GONE);
        } else {
            TextView postcode = (TextView) findViewById(R.id.postcode);
            postcode.setText(customer.getPostcode().toString());
        }

        if (customer.getTelephone().isEmpty()) {
            findViewById(R.id.telephoneWrapper).setVisibility(View.GONE);
        } else {
            TextView telephone = (TextView) findViewById(R.id.telephone);
            telephone.setText(customer.getTelephone().toString());
        }

        if (customer.getEmail().isEmpty()) {
            findViewById(R.id.emailWrapper).setVisibility(View.GONE);
        } else {
            TextView email = (TextView) findViewById(R.id.email);
            email.setText(customer.getEmail().toString());
        }

        if (customer.getIc().isEmpty()) {
            findViewById(R.id.icWrapper).setVisibility(View.GONE);
        } else {
            TextView ic = (TextView) findViewById(R.id.ic);
            ic.setText(customer.getIc().toString());
        }

        if (customer.getDic().isEmpty()) {
            findViewById(R.id.dic).setVisibility(View.GONE);
        } else {
            TextView dic = (TextView) findViewById(R.id.dic);
            dic.setText(customer.getDic().toString());
        }

        if (customer.getNote().isEmpty()) {
            findViewById(R.id.noteWrapper).setVisibility(View.GONE);
        } else {
            TextView note = (TextView) findViewById(R.id.note);
            note.setText(customer.getNote().toString());
        }

        if (customer.getBarcode().isEmpty()) {
            findViewById(R.id.idWrapper).setVisibility(View.GONE);
        } else {
            TextView id = (TextView) findViewById(R.id.id);
            id.setText(customer.getBarcode().toString());
        }




        mToolbarView = findViewById(R.id.toolbar);
        // Change alpha of overlay
        mToolbarView.setBackgroundColor(ScrollUtils.getColorWithAlpha(0, getResources().getColor(R.color.primary)));

        mScrollView = (ObservableScrollView) findViewById(R.id.scroll);
        // Registering this activity as the callback is what routes scroll events to
        // onScrollChanged.
        mScrollView.setScrollViewCallbacks(this);

        mParallaxImageHeight = getResources().getDimensionPixelSize(R.dimen.parallax_image_height);

        // With no avatar, the bundled account icon is loaded directly. Otherwise the avatar value
        // is loaded, with that icon as placeholder while loading and as fallback on error. Both
        // paths resize to 200 by 200 pixels.
        if (customer.getAvatar().isEmpty()) {

            Picasso.with(this)
                    .load(R.drawable.ic_account_circle_black_24dp)
                    .placeholder(R.drawable.ic_account_circle_black_24dp)   // optional
                    .error(R.drawable.ic_account_circle_black_24dp)      // optional
                    .resize(200, 200)                        // optional
                    .into(mImageView);

        } else {

            Picasso.with(this)
                    .load(customer.getAvatar())
                    .placeholder(R.drawable.ic_account_circle_black_24dp)   // optional
                    .error(R.drawable.ic_account_circle_black_24dp)      // optional
                    .resize(200, 200)                        // optional
                    .into(mImageView);

        }



	}

    /**
     * Any selected menu item, including the Up arrow enabled in onCreate, closes the screen and
     * reports the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate leaves the toolbar transparent and the image unshifted, so after the scroll
        // view restores its position the scroll handler is called once to bring both in line with
        // it.
        onScrollChanged(mScrollView.getCurrentScrollY(), false, false);



    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        final int baseColor = getResources().getColor(R.color.primary);
        // alpha is the scrolled fraction of the parallax height, capped at 1. With a height of 300
        // px, scrollY 150 gives 0.5 and scrollY 450 gives 1, a fully opaque toolbar.
        final float alpha = Math.min(1, (float) scrollY / mParallaxImageHeight);
        mToolbarView.setBackgroundColor(ScrollUtils.getColorWithAlpha(alpha, baseColor));
        // The image moves down by half the scroll, using integer division (scrollY 151 gives 75),
        // so it scrolls away at half the content's speed.
        ViewHelper.setTranslationY(mImageView, scrollY / 2);
    }

    /**
     * Touch start and end need no handling here, because only the scroll position drives the
     * header.
     */
    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }
}
