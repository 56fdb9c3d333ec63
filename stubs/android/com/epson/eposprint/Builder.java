// Stand-in for the Epson ePOS-Print SDK (a device, not served): a print job, collected as text.
// Text is kept as given; an image, a cut and a drawer pulse leave a short mark; alignment, line
// spacing and text style leave nothing.
package com.epson.eposprint;

import android.content.Context;
import android.graphics.Bitmap;

public class Builder {
    public static final int MODEL_ANK = 0;
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int CUT_FEED = 1;
    public static final int PARAM_DEFAULT = -2;

    private final StringBuilder job = new StringBuilder();

    public Builder(String printerModel, int lang, Context context) {
    }

    public void addText(String text) {
        job.append(text);
    }

    public void addTextAlign(int align) {
    }

    public void addTextLineSpace(int lineSpace) {
    }

    public void addTextStyle(int reverse, int underline, int bold, int color) {
    }

    public void addPulse(int drawer, int time) {
        job.append("[drawer]\n");
    }

    public void addImage(Bitmap image, int x, int y, int width, int height, int color) {
        job.append("[image ").append(width).append('x').append(height).append(']');
    }

    public void addCut(int type) {
        job.append("[cut]\n");
    }

    public void clearCommandBuffer() {
        job.setLength(0);
    }

    String text() {
        return job.toString();
    }
}
