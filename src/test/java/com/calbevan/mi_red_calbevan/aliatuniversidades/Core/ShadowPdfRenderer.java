/*
 * Replaces PdfRenderer and its Page under Robolectric. The constructor reads the file once, counts
 * its page objects and keeps the first MediaBox size. openPage then builds a real Page object and
 * hands that size to the page's shadow. So every page reports the same size and renders as plain
 * white.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Device stand-in for the tests: Robolectric's PdfRenderer fails in its native PDF library, so
 * this one reads the page objects and the first MediaBox of the file and renders blank pages of
 * that size.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    private PdfRenderer real;
    private int pages;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // ISO-8859-1 maps each byte to exactly one char, so binary streams in the file decode
        // without errors and the patterns see the raw bytes.
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        // Only a box with a 0 0 origin and integer width and height matches; find keeps searching
        // past a box with decimals or another origin.
        Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)").matcher(pdf);
        if (!pdf.startsWith("%PDF-") || !box.find()) {
            throw new IOException("not a PDF document");
        }
        width = Integer.parseInt(box.group(1));
        height = Integer.parseInt(box.group(2));
        // Counts each /Type /Page entry. The \b keeps the /Pages tree node from counting, so a
        // /Pages node with two /Page objects gives 2.
        for (Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(pdf); page.find(); pages++) ;
    }

    @Implementation
    protected int getPageCount() {
        return pages;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Valid indexes run from 0 to pages-1, so a file with no page objects has none.
        if (index < 0 || index >= pages) {
            throw new IllegalArgumentException("Invalid page index");
        }
        // The Page constructor isn't public, so it is called by reflection; Robolectric routes it
        // to ShadowPage's empty __constructor__, so no native page is opened.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        // The size is copied into the page's shadow because ShadowPage has no link back to this
        // renderer.
        ShadowPage shadow = Shadow.extract(page);
        shadow.width = width;
        shadow.height = height;
        return page;
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // Fills the whole bitmap white and ignores the clip, transform and mode, so a caller
            // gets a blank page the size of its bitmap.
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
