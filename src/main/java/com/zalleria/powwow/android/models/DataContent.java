/*
 * One piece of note content, tied to a file number, a page and a task folder, and backed by the
 * file HOME_PATH/content_task/content_idx. The constructors unpack content_type and load from disk
 * what the kind needs: text plus a ".tex" bitmap, an image bitmap, or a serialized AnotationLine
 * with a Paint built from it. The Save methods write these back, DeleteRawFile removes them, and
 * isContain does hit testing.
 */
package com.zalleria.powwow.android.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.zalleria.powwow.android.DEFINE;
import com.zalleria.powwow.android.provider.DataManager;
import com.zalleria.powwow.android.ui.Painter;
import com.zalleria.powwow.android.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;

public class DataContent {
	private int fileNo = -1;
	public long content_idx = 0;
	public int content_type = 0;
	public String content_pdf = "";
	private int pageNumber = 0;
	public int content_x = 0;
	public int content_y = 0;
	public int content_w = 0;
	public int content_h = 0;
	public long content_task = 0;
	public String text = "";
	public Bitmap picture = null;
	public String file = "";
	public AnotationLine anotationLine = null;
	private Paint paint = null;

	/**
	 * Every constructor derives these from content_type: content is bits 16–23, status is bits
	 * 8–15, and colorno is bits 0–7, so each lies in 0–255.
	 */
	public int content;
	public int status;
	public int colorno;

	public Path mPath = null;

	public float scale = 1f;

	public DataContent(long content_idx, int content_type, String content_pdf,
			int pageNo, int content_x, int content_y, int content_w,
			int content_h, long content_task, int fileNo) {
		this.fileNo = fileNo;
		this.file = Utils.mApps.HOME_PATH + "/" + content_task + "/"
				+ content_idx;
		this.content_idx = content_idx;
		this.content_type = content_type;
		this.content_pdf = content_pdf;
		this.pageNumber = pageNo;
		this.content_x = content_x;
		this.content_y = content_y;
		this.content_w = content_w;
		this.content_h = content_h;
		this.content_task = content_task;
		// For example, content_type 0x00020301 gives content 2, status 3 and colorno 1; bit 31 is
		// left for isOffline.
		this.content = ((content_type & 0xff0000) >> 16);
		this.status = ((content_type & 0xff00) >> 8);
		this.colorno = (content_type & 0xff);

		// Text keeps its line breaks by appending '\n' after each line, while the lines of a movie
		// file are joined with no separator. A missing file leaves text as "", and a read error
		// keeps whatever was read before it.
		if ((this.content == DEFINE.CONTENT_TYPE_TEXT) || (this.content == DEFINE.CONTENT_TYPE_MOVIE)) {
			if (new File(file).exists()) {
				StringBuilder str = new StringBuilder();
				try {
					BufferedReader reader = new BufferedReader(new FileReader(
							file));
					for (;;) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						str.append(line);
						if (this.content == DEFINE.CONTENT_TYPE_TEXT) {
							str.append('\n');
						}
					}
					reader.close();
				} catch (IOException e) {
					;
				}
				this.text = str.toString();
			}
			if (new File(file + ".tex").exists()) {
				BitmapDrawable draw = new BitmapDrawable(
						Utils.mApps.getResources(), file + ".tex");
				this.picture = draw.getBitmap();
			}
		} else if ((this.content == DEFINE.CONTENT_TYPE_IMAGE) || (this.content == DEFINE.CONTENT_TYPE_DRAW)) {
			// An all-zero rectangle marks a stroke stored as a serialized AnotationLine. Any other
			// rectangle marks a bitmap; pageNo equals pageNumber here, so loadImage decodes the
			// bitmap if the file exists.
			if ((content_x == 0) && (content_y == 0) && (content_w == 0)
					&& (content_h == 0)) {
				loadLine();
			} else {
				loadImage(pageNo);
			}
		}
	}

    /**
     * Bit 31 is the int's sign bit, so this is true exactly when content_type is negative.
     */
    public boolean isOffline() {
        if ((this.content_type & 0x80000000) == 0x80000000) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Builds content around a stroke already in hand; anotation must be non-null, because its
	 * style, colour and width are read at once.
	 */
	public DataContent(long content_idx, int content_type, String content_pdf,
			int pageNo, int content_x, int content_y, int content_w,
			int content_h, long content_task, AnotationLine anotation, int fileNo) {
		this.fileNo = fileNo;
		this.anotationLine = anotation;

		this.paint = new Paint();
		this.paint.setStyle(anotationLine.style);
		this.paint.setAntiAlias(anotationLine.antiAlias);
		this.paint.setColor(anotationLine.color);
		this.paint.setStrokeWidth(anotationLine.width);
		this.paint.setStrokeCap(Paint.Cap.ROUND);

		// A colour with zero alpha makes the Paint an eraser: CLEAR mode wipes the pixels under
		// the stroke instead of painting them.
		if ((anotationLine.color & 0xFF000000) == 0) {
			this.paint.setAlpha(0);
			this.paint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.CLEAR));
		}

		this.file = Utils.mApps.HOME_PATH + "/" + content_task + "/"
				+ content_idx;
		this.content_idx = content_idx;
		this.content_type = content_type;
		this.content_pdf = content_pdf;
		this.pageNumber = pageNo;
		this.content_x = content_x;
		this.content_y = content_y;
		this.content_w = content_w;
		this.content_h = content_h;
		this.content_task = content_task;
		this.content = ((content_type & 0xff0000) >> 16);
		this.status = ((content_type & 0xff00) >> 8);
		this.colorno = (content_type & 0xff);

		if ((this.content == DEFINE.CONTENT_TYPE_TEXT) || (this.content == DEFINE.CONTENT_TYPE_MOVIE)) {
			if (new File(file).exists()) {
				StringBuilder str = new StringBuilder();
				try {
					BufferedReader reader = new BufferedReader(new FileReader(
							file));
					for (;;) {
						String line = reader.readLine();
						if (line == null) {
							break;
						}
						str.append(line);
						if (this.content == DEFINE.CONTENT_TYPE_TEXT) {
							str.append('\n');
						}
					}
					reader.close();
				} catch (IOException e) {
					;
				}
				this.text = str.toString();
			}
			if (new File(file + ".tex").exists()) {
				BitmapDrawable draw = new BitmapDrawable(
						Utils.mApps.getResources(), file + ".tex");
				this.picture = draw.getBitmap();
			}
		} else if ((this.content == DEFINE.CONTENT_TYPE_IMAGE) || (this.content == DEFINE.CONTENT_TYPE_DRAW)) {
			// An all-zero rectangle needs no loadLine, because the stroke passed in is already
			// set.
			if ((content_x != 0) || (content_y != 0) || (content_w != 0)
					|| (content_h != 0)) {
				loadImage(pageNo);
			}
		}
	}

	/**
	 * Copies the stored fields and recomputes the derived ones. The Paint is duplicated, but
	 * anotationLine and picture are shared, so unLoadImage on either copy recycles the bitmap both
	 * hold.
	 */
	public DataContent(DataContent org) {
		this.file = Utils.mApps.HOME_PATH + "/" + org.content_task + "/" + org.content_idx;
		this.content_idx = org.content_idx;
		this.content_type = org.content_type;
		this.content_pdf = org.content_pdf;
		this.pageNumber = org.pageNumber;
		this.content_x = org.content_x;
		this.content_y = org.content_y;
		this.content_w = org.content_w;
		this.content_h = org.content_h;
		this.content_task = org.content_task;
		this.fileNo = org.fileNo;
		this.anotationLine = org.anotationLine;
		this.paint = (org.paint == null) ? null : new Paint(org.paint);
		this.text = org.text;
		this.picture = org.picture;
		this.content = ((content_type & 0xff0000) >> 16);
		this.status = ((content_type & 0xff00) >> 8);
		this.colorno = (content_type & 0xff);
	}

	/**
	 * Changes the width of the shared Paint itself, so the new width stays for later users. paint
	 * stays null unless a stroke was given or loaded.
	 */
	public Paint getPaint(float scale, Painter painter) {
		paint.setStrokeWidth(painter.getOrgWidth(anotationLine.width) * scale);
		return paint;
	}

    public int getFileNo() {
        return this.fileNo;
    }

    public int getPageNumber() {
        return this.pageNumber;
    }

    public boolean inFile(int fileNo) {
        return this.fileNo == fileNo;
    }

    public boolean inPage(int pageNo) {
        return this.inPage(Utils.mApps.getFileNo(), pageNo);
    }

	public boolean inPage(int fileNo, int pageNo) {
		return this.fileNo == fileNo && this.pageNumber == pageNo;
	}

	/**
	 * Clears the reference so that a later loadImage can decode the bitmap again.
	 */
	public void unLoadImage() {
		if (this.picture != null) {
			this.picture.recycle();
			this.picture = null;
		}
	}

	/**
	 * Decodes only when no bitmap is held and pageNo matches this content's page.
	 */
	public void loadImage(int pageNo) {
		if ((this.picture == null) && (this.pageNumber == pageNo)) {
			if (new File(this.file).exists()) {
				picture = new BitmapDrawable(Utils.mApps.getResources(),
						this.file).getBitmap();
				Log.d("DataContent", "Picture Bytes : " + Utils.getSizeInBytes(picture));
			}
		}
	}

	/**
	 * Does nothing if a stroke is already set; any read or cast failure is printed, and
	 * anotationLine stays as it was.
	 */
	public void loadLine() {
		if (anotationLine == null) {
			try {
				if (new File(this.file).exists()) {
					FileInputStream input = new FileInputStream(this.file);
					try {
						ObjectInputStream obj = new ObjectInputStream(input);
						this.anotationLine = (AnotationLine) obj.readObject();
						obj.close();
					} finally {
						input.close();
					}

					this.paint = new Paint();
					this.paint.setStyle(anotationLine.style);
					this.paint.setAntiAlias(anotationLine.antiAlias);
					this.paint.setColor(anotationLine.color);
					this.paint.setStrokeWidth(anotationLine.width);
					this.paint.setStrokeCap(Paint.Cap.ROUND);
					if ((anotationLine.color & 0xFF000000) == 0) {
						this.paint.setAlpha(0);
						this.paint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.CLEAR));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each half has its own try, so a failed text write still saves the bitmap; a null picture
	 * fails only the second half. PNG ignores the quality argument.
	 */
	public void SaveText() {
		try {
			FileWriter fw = new FileWriter(this.file);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(this.text);
			bw.flush();
			bw.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			FileOutputStream out = new FileOutputStream(this.file + ".tex");
			this.picture.compress(Bitmap.CompressFormat.PNG, 0, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void SaveMovie() {
		try {
			FileWriter fw = new FileWriter(this.file);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(this.text);
			bw.flush();
			bw.close();
		} catch (IOException e1) {
			Log.d("1234", "write error" + e1.toString());
			e1.printStackTrace();
		}
		try {
			FileOutputStream out = new FileOutputStream(this.file + ".tex");
			this.picture.compress(Bitmap.CompressFormat.PNG, 0, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 100 to the main file, with no ".tex" companion; errors,
	 * including a null picture, are printed.
	 */
	public void SaveImage() {
		File f = new File(this.file);
		try {
			FileOutputStream out = new FileOutputStream(f);
			this.picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the ".tex" companion only for text and movie content, matching where the
	 * constructors read it.
	 */
	public void DeleteRawFile() {
		File raw = new File(this.file);
		raw.delete();
		if ((this.content == DEFINE.CONTENT_TYPE_TEXT) || (this.content == DEFINE.CONTENT_TYPE_MOVIE)) {
			File tex = new File(this.file + ".tex");
			tex.delete();
		}
	}

	/**
	 * Sends position, size and the full content_type, keyed by content_idx, to DataManager.
	 */
	public void UpdateDB(Context context) {
		DataManager.updateDB(this.content_idx, this.content_x, this.content_y,
				this.content_w, this.content_h, this.content_type);
	}

	/**
	 * With status 0 only a 52-by-52 box at the top-left counts as a hit; with any other status the
	 * full rectangle counts. Example: content at (100,100) sized 300 by 200; the point (300,200)
	 * hits only when status is above 0.
	 */
	public boolean isContain(float x, float y) {
		Rect rect2 = new Rect(content_x, content_y, content_x + 52, content_y
				+ 52);
		Rect rect = new Rect(content_x, content_y, content_x + content_w,
				content_y + content_h);
		boolean result = false;
		if (rect2.contains((int) x, (int) y) && this.status == 0) {
			result = true;
		}
		if (rect.contains((int) x, (int) y) && this.status > 0) {
			result = true;
		}
		return result;
	}
}
