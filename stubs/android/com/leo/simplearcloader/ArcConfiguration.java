// Stand-in for the com.leo SimpleArcLoader library: the look of a SimpleArcDialog (style, text,
// colours).
package com.leo.simplearcloader;

import android.content.Context;

public class ArcConfiguration {
    SimpleArcLoader.STYLE style = SimpleArcLoader.STYLE.COMPLETE_ARC;
    String text = "";
    int[] colors = new int[0];

    public ArcConfiguration(Context context) {
    }

    public void setLoaderStyle(SimpleArcLoader.STYLE style) {
        this.style = style;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Colour resource ids or colour values; the first one tints the spinner. */
    public void setColors(int[] colors) {
        this.colors = colors;
    }
}
