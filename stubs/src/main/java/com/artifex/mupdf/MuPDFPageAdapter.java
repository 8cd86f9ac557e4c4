// Stand-in for MuPDF's com.artifex.mupdf.MuPDFPageAdapter as this app's viewer uses it (the MuPDF
// viewer library is not available; only the members this app uses).
package com.artifex.mupdf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalleria.powwow.android.pdf.PDFManager;

/** One MuPDFPageView per page of the core's document, sized to fit the reader view. */
public class MuPDFPageAdapter extends BaseAdapter {
    private final Context context;
    private final MuPDFCore core;
    private final PDFManager docManager;

    public MuPDFPageAdapter(Context context, Activity activity, MuPDFCore core, PDFManager docManager) {
        this.context = context;
        this.core = core;
        this.docManager = docManager;
    }

    @Override
    public int getCount() {
        return core != null ? core.countPages() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MuPDFPageView pageView = new MuPDFPageView(context, docManager, core, new Point(parent.getWidth(), parent.getHeight()));
        pageView.setPage(position, core.getPageSize(position));
        return pageView;
    }
}
