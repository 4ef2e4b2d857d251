/*
 * Stand-in for Android's native PDF writer behind android.graphics.pdf.PdfDocument: Robolectric
 * has none (startPage fails with "document is closed!"). Each page gets a Canvas over a white
 * ARGB_8888 bitmap of the page's size, and writeTo writes those bitmaps as a real PDF with Apache
 * PDFBox, one full-page lossless image per page.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps one open page at a time: startPage makes its bitmap and Page, finishPage moves them into
 * the infos and bitmaps lists, and writeTo pairs the two lists by index. Unlike Android, which
 * keeps drawing as vector PDF content, every page here becomes pixels, so text drawn on the canvas
 * cannot be extracted from the output.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject private PdfDocument realDoc;

    private final List<PdfDocument.PageInfo> infos = new ArrayList<PdfDocument.PageInfo>();
    private final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private PdfDocument.Page current;
    private Bitmap currentBitmap;
    private boolean closed = false;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        if (current != null) throw new IllegalStateException("Previous page not finished!");
        if (pageInfo == null) throw new IllegalArgumentException("page cannot be null");
        Bitmap bmp = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(),
                Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(bmp)),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        currentBitmap = bmp;
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null) throw new IllegalArgumentException("page cannot be null");
        if (page != current) throw new IllegalStateException("invalid page");
        infos.add(page.getInfo());
        bitmaps.add(currentBitmap);
        ReflectionHelpers.setField(page, "mCanvas", null);
        current = null;
        currentBitmap = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(infos);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        if (current != null) throw new IllegalStateException("Current page not finished!");
        if (out == null) throw new IllegalArgumentException("out cannot be null!");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument()) {
            for (int i = 0; i < infos.size(); i++) {
                PdfDocument.PageInfo info = infos.get(i);
                float w = info.getPageWidth();
                float h = info.getPageHeight();
                PDPage page = new PDPage(new PDRectangle(w, h));
                pdf.addPage(page);
                // Unlike Android's vector output, each page is one pixel per PDF unit: a 612 by
                // 792 page becomes a 612 by 792 image stretched over the same box.
                PDImageXObject img = LosslessFactory.createFromImage(pdf, toImage(bitmaps.get(i)));
                try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
                    cs.drawImage(img, 0, 0, w, h);
                }
            }
            pdf.save(buf);
        }
        out.write(buf.toByteArray());
    }

    @Implementation
    protected void close() {
        if (closed) return;
        closed = true;
        Object guard = ReflectionHelpers.getField(realDoc, "mCloseGuard");
        if (guard != null) ReflectionHelpers.callInstanceMethod(guard, "close");
    }

    private void throwIfClosed() {
        if (closed) throw new IllegalStateException("document is closed!");
    }

    private static BufferedImage toImage(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, w, h, px, 0, w);
        return img;
    }
}
