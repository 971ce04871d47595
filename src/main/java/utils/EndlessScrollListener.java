package utils;

import android.widget.AbsListView;

/**
 * Calls onLoadMore when the list is scrolled near its end and has grown since the last page was
 * asked for. The caller sets and clears the loading flag around its own load.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotal = 0;
    private boolean loading = false;

    /**
     * Loads the given page; returns whether more data may come.
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (!loading && totalItemCount > previousTotal
                && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            if (onLoadMore(currentPage + 1, totalItemCount)) {
                currentPage++;
                previousTotal = totalItemCount;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void reset() {
        currentPage = 0;
        previousTotal = 0;
        loading = false;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public int getPreviousTotal() {
        return previousTotal;
    }
}
