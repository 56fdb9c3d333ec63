package com.pelvizo.libs.pos2;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows the image at a URL in an ImageView. Picasso downloads and decodes it off the main thread,
 * scaled and cropped to the size asked for, and keeps it in its cache.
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
