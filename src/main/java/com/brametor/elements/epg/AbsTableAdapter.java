/*
 * Serves a table of items to TableView, stored as a list of columns that each wrap their own row
 * list and header. Columns may differ in length, so row counts are asked per column and
 * getMaxRowCount gives the tallest. Subclasses supply the views and reach the Context through
 * getContext.
 */
package com.brametor.elements.epg;

import android.content.Context;

import java.util.List;

public abstract class AbsTableAdapter<T>
    implements TableView.TableAdapter {

    private List<? extends Column<T>> columns = null;
    private Context mContext = null;

    protected AbsTableAdapter(Context context, List<? extends Column<T>> columns) {
        mContext = context;
        this.columns = columns;
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public int getRowCount(int column) {
        return columns.get(column).size();
    }

    @Override
    public int getMaxRowCount() {
        // Scans every column: columns of 3, 7 and 5 rows give 7, and no columns give 0.
        int maxRowCount = 0;
        for (int i = 0; i < columns.size(); i++) {
            if (maxRowCount < getRowCount(i))
                maxRowCount = getRowCount(i);
        }
        return maxRowCount;
    }

    @Override
    public T getItem(int column, int row) {
        return columns.get(column).getRow(row);
    }

    public String getHeader(int column) {
        return columns.get(column).getHeader();
    }

    protected Context getContext() {
        return mContext;
    }

    public static abstract class Column<T> {

        /**
         * Backing rows for one column; getRow and size read this list directly.
         */
        List<T> data = null;

        Column(List<T> data) {
            this.data = data;
        }

        public T getRow(int row) {
            return data.get(row);
        }

        public int size() {
            return data.size();
        }

        public abstract String getHeader();
    }
}
