package org.evladex.abacusromania.customMenu;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Blurs a bitmap in place with RenderScript's Gaussian blur, run repeat times.
 */
public class BlurProcessor {
    // ScriptIntrinsicBlur accepts radii up to 25; a larger one is clamped to it.
    private static final float MAX_RADIUS = 25f;

    private final RenderScript renderScript;

    public BlurProcessor(RenderScript renderScript) {
        this.renderScript = renderScript;
    }

    public Bitmap blur(Bitmap bitmap, float radius, int repeat) {
        Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
        Allocation output = Allocation.createTyped(renderScript, input.getType());
        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        script.setRadius(Math.min(radius, MAX_RADIUS));
        for (int i = 0; i < repeat; i++) {
            script.setInput(input);
            script.forEach(output);
            Allocation blurred = output;
            output = input;
            input = blurred;
        }
        input.copyTo(bitmap);
        return bitmap;
    }
}
