// Part of an in-process replacement of the Parse client and server written for this project:
// a BaseAdapter over the results of a query, loaded a page at a time.
package com.parse;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ParseQueryAdapter<T extends ParseObject> extends BaseAdapter {

    public interface QueryFactory<T extends ParseObject> {
        ParseQuery<T> create();
    }

    public interface OnQueryLoadListener<T extends ParseObject> {
        void onLoading();

        void onLoaded(List<T> objects, Exception e);
    }

    private final Context context;
    private final QueryFactory<T> queryFactory;
    private final List<OnQueryLoadListener<T>> listeners = new ArrayList<OnQueryLoadListener<T>>();
    /** What the adapter shows; changed on the main thread only. */
    private final List<T> objects = new ArrayList<T>();
    private boolean paginationEnabled = true;
    private int objectsPerPage = 25;
    private boolean autoload = true;
    private boolean loadStarted;
    /** Pages fetched so far (counted when fetched, shown once the main thread runs). */
    private int pagesLoaded;

    public ParseQueryAdapter(Context context, QueryFactory<T> queryFactory) {
        this.context = context;
        this.queryFactory = queryFactory;
    }

    public Context getContext() {
        return context;
    }

    public void setPaginationEnabled(boolean paginationEnabled) {
        this.paginationEnabled = paginationEnabled;
    }

    public void setObjectsPerPage(int objectsPerPage) {
        this.objectsPerPage = objectsPerPage;
    }

    public void setAutoload(boolean autoload) {
        this.autoload = autoload;
    }

    public void addOnQueryLoadListener(OnQueryLoadListener<T> listener) {
        listeners.add(listener);
    }

    /** Loads the first page, replacing what is shown. A failed load gives listeners no list and the error. */
    public void loadObjects() {
        loadStarted = true;
        load(0, true);
    }

    /** Appends the next page; when there is none, listeners get an empty onLoaded only. */
    public void loadNextPage() {
        if (!paginationEnabled) {
            return;
        }
        loadStarted = true;
        load(pagesLoaded, false);
    }

    private void load(int page, final boolean replace) {
        for (OnQueryLoadListener<T> l : new ArrayList<OnQueryLoadListener<T>>(listeners)) {
            l.onLoading();
        }
        ParseQuery<T> query = queryFactory.create();
        List<T> found;
        ParseException error = null;
        if (paginationEnabled) {
            query.setLimit(objectsPerPage);
            query.setSkip(page * objectsPerPage);
        } else {
            query.setSkip(0);
        }
        try {
            found = query.find();
        } catch (ParseException e) {
            found = null;
            error = e;
        }
        final List<T> result = found;
        final ParseException err = error;
        final boolean show = err == null && (replace || !result.isEmpty());
        if (show) {
            pagesLoaded = page + 1;
        }
        ParseServer.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    if (replace) {
                        objects.clear();
                    }
                    objects.addAll(result);
                    notifyDataSetChanged();
                }
                for (OnQueryLoadListener<T> l : new ArrayList<OnQueryLoadListener<T>>(listeners)) {
                    l.onLoaded(result, err);
                }
            }
        });
    }

    /** Autoload: the first observer (a list view taking this adapter) starts the first load. */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
        if (autoload && !loadStarted) {
            loadObjects();
        }
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public T getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getItemView(getItem(position), convertView, parent);
    }

    /** Override to build a row; this one returns v, or a plain TextView when v is null. */
    public View getItemView(T object, View v, ViewGroup parent) {
        if (v == null) {
            v = new TextView(context);
        }
        return v;
    }
}
