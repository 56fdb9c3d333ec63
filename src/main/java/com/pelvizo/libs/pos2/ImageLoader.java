package com.pelvizo.libs.pos2;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads an image from its URL into a view, scaled to fit the given size; Picasso downloads it in
 * the background and keeps it cached. A missing URL leaves the view empty.
 */
public class ImageLoader {
    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public void DisplayImage(String url, ImageView imageView, int width, int height) {
        Picasso.with(context).load(url == null || url.isEmpty() ? null : url).resize(width, height).centerInside().into(imageView);
    }
}
