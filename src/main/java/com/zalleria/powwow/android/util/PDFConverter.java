package com.zalleria.powwow.android.util;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.artifex.mupdf.MuPDFCore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Renders a page of a task's PDF to the task's snapshot, HOME_PATH/&lt;taskIdx&gt;/snap.bg, which
 * the task grid shows as the thumbnail and the viewer reads for the page orientation.
 */
public class PDFConverter {

	private final int pageNo;
	private final int sampleSize;
	private boolean imageLand = false;

	/**
	 * pageNo: the page to render (0 = first); sampleSize: the page size is divided by it.
	 */
	public PDFConverter(int pageNo, int sampleSize) {
		this.pageNo = pageNo;
		this.sampleSize = sampleSize;
	}

	/**
	 * Returns false when the PDF could not be opened or the snapshot not written.
	 */
	public boolean toBitmapEx(File pdf, long taskIdx) {
		MuPDFCore core = null;
		try {
			core = new MuPDFCore(Utils.mApps, pdf.getAbsolutePath());
			core.countPages();
			PointF size = core.getPageSize(pageNo);
			int width = (int) (size.x / sampleSize);
			int height = (int) (size.y / sampleSize);
			imageLand = width > height;

			Bitmap bitmap = core.drawPage(pageNo, width, height, 0, 0, width, height);
			File dir = new File(Utils.mApps.HOME_PATH + "/" + taskIdx);
			dir.mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, "snap.bg"));
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (core != null) {
				core.onDestroy();
			}
		}
	}

	/**
	 * Whether the last rendered page is wider than it is high.
	 */
	public boolean isImageLand() {
		return imageLand;
	}
}
