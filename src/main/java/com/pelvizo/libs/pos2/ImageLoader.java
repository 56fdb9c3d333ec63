package com.pelvizo.libs.pos2;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads the image at a URL into a view, scaled to the size asked for (Picasso keeps the cache).
 */
public class ImageLoader {

    private Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void DisplayImage(String url, ImageView imageView, int width, int height) {
        Picasso.with(context).load(url).resize(width, height).centerCrop().into(imageView);
    }
}
