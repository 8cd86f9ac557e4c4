// Stand-in for MuPDF's com.artifex.mupdf.MuPDFCore (the MuPDF native renderer is not available;
// only the members this app uses). A plain renderer: the page count and page sizes are read from
// the PDF itself with OpenPDF's PdfReader; a drawn page is white with a grey border.
package com.artifex.mupdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import com.lowagie.text.Rectangle;
import com.lowagie.text.exceptions.BadPasswordException;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;

/** One open PDF document. */
public class MuPDFCore {
    private final String path;
    private boolean needsPassword;
    private PointF[] pageSizes = new PointF[0];

    /** Opens the PDF at path; throws when the file is missing or is not a PDF. */
    public MuPDFCore(Context context, String path) throws Exception {
        this.path = path;
        try {
            read(null);
        } catch (BadPasswordException e) {
            needsPassword = true;
        }
    }

    private void read(byte[] password) throws IOException {
        PdfReader reader = password == null ? new PdfReader(path) : new PdfReader(path, password);
        try {
            PointF[] sizes = new PointF[reader.getNumberOfPages()];
            for (int i = 0; i < sizes.length; i++) {
                Rectangle r = reader.getPageSizeWithRotation(i + 1);
                sizes[i] = new PointF(r.getWidth(), r.getHeight());
            }
            pageSizes = sizes;
        } finally {
            reader.close();
        }
    }

    /** True when the document can only be read with its user password. */
    public boolean needsPassword() {
        return needsPassword;
    }

    /** Opens a password-protected document; false when the password is wrong. */
    public boolean authenticatePassword(String password) {
        try {
            read(password.getBytes("ISO-8859-1"));
            needsPassword = false;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public int countPages() {
        return pageSizes.length;
    }

    /** The page's width and height in PDF points (rotation applied). */
    public PointF getPageSize(int page) {
        return new PointF(pageSizes[page].x, pageSizes[page].y);
    }

    /**
     * Draws the part (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH: white,
     * with a grey border along the page's edges.
     */
    public Bitmap drawPage(int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, patchW), Math.max(1, patchH), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.GRAY);
        border.setStrokeWidth(1);
        canvas.drawRect(0.5f - patchX, 0.5f - patchY, pageW - 0.5f - patchX, pageH - 0.5f - patchY, border);
        return bitmap;
    }

    /** Releases the document. The stand-in holds nothing open between calls. */
    public void onDestroy() {
    }
}
