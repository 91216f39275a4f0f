/*
 * A fragment despite its name, it shows cached news items in a grid and loads more pages from the
 * API. Items live in the shared APICachedData list, and each request asks for twenty items
 * starting at the list's current size, so the list length serves as the next offset. Requests
 * start on view creation, on pull-to-refresh after the list is cleared, when scrolling nears the
 * end, and in fragmentSelected when the data is stale. newsLoading stops scroll and selection from
 * starting a second request, and the static timeOfNetworkRequest records when the last request was
 * sent.
 */
package com.drarilio;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.NewsItem;
import com.drarilio.helper.GridSpacingItemDecoration;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsGridActivity extends BaseFragment {

    private NewsGridAdapter adapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * The last page returned by the API, passed on to APICachedData.
     */
    private List<NewsItem> lastReceivedNewsItems;
    /**
     * Set when a request starts and cleared by its callback; scrolledTo and fragmentSelected start
     * nothing while it is true.
     */
    private boolean newsLoading = false ;
    private static final int NEWS_LIST_ITEMS_PER_PAGE = 20;

    private static final int NUMBER_OF_COLUMNS_PORTRAIT = 2;
    private static final int NUMBER_OF_COLUMNS_LANDSCAPE = 4;

    /**
     * Static, so it outlives the fragment instance: a newly created fragment still sees when the
     * previous one last fetched.
     */
    private static long timeOfNetworkRequest = 0; // 0 implies we have not done a network request yet

    private SwipeRefreshLayout swipe_refresh;
    private RecyclerView recyclerView;

    public static NewsGridActivity newInstance() {
        return new NewsGridActivity();
    }

    public NewsGridActivity() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_news_grid, container, false);

        recyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);

        adapter = new NewsGridAdapter(getActivity());
        mLayoutManager = new GridLayoutManager(getActivity(), getNumberOfColumns());

        // Gives the first items full width. In portrait, 2 columns make halfColumns 1, so item 0
        // spans 2 columns; in landscape, 4 columns make halfColumns 2, so items 0 and 1 each span
        // 2 and fill the first row.
        final int halfColumns = getNumberOfColumns() / 2;
        ((GridLayoutManager) mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position < halfColumns ? 2 : 1;
            }
        });

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, Utilities.dpToPx(getContext(), 3), false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Report the row scrolled to so more items can be loaded
                int scrollY = recyclerView.computeVerticalScrollOffset();
                if (adapter.rowHeight > 0) {
                    // Dividing the scroll offset by the adapter's row height estimates the top
                    // visible row; 1500 px over 300 px rows gives row 5. A height of zero, before
                    // any row is measured, is skipped so the division cannot fail.
                    scrolledTo(scrollY / adapter.rowHeight);
                }
            }
        });

        swipe_refresh = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh);
        swipe_refresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Clearing the cache first makes the next request's offset 0, so the
                        // refresh starts again from the first page.
                        APICachedData.getData().newsItemList.clear();
                        adapter.notifyDataSetChanged();
                        startNewsItemRequest();
                    }
                }
        );

        startNewsItemRequest();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the grid in case the shared cache changed while this screen was away.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void fragmentSelected() {
        super.fragmentSelected();

        if (adapter != null && recyclerView != null) {
            // If selected and 1) old (10 minutes old) or 2) have nothing but need to keep trying
            long now = System.currentTimeMillis();
            // Nothing is fetched here before the first request (time 0) or while a request is
            // running. Otherwise the cache is refetched from scratch after ten minutes, or after
            // ten seconds when it is still empty. An empty list checked 15 s after a request
            // triggers a retry, while a full list checked after 5 minutes does not.
            if (timeOfNetworkRequest != 0 && !newsLoading) {
                if (now - timeOfNetworkRequest > 10 * 60 * 1000 ||
                        (APICachedData.getData().newsItemList.size() == 0 && now - timeOfNetworkRequest > 10 * 1000)) {
                    // Keep trying 10 seconds if nothing found else every ten minutes
                    APICachedData.getData().newsItemList.clear();
                    adapter.notifyDataSetChanged();
                    startNewsItemRequest();
                }
            }
        }
    }

    private int getNumberOfColumns() {
        boolean isPortrait = Utilities.isOrientationPortrait(getContext());
        return isPortrait ? NUMBER_OF_COLUMNS_PORTRAIT : NUMBER_OF_COLUMNS_LANDSCAPE;
    }

    public void scrolledTo(int visibleRow) {
        // In portrait, row 5 means (5+1)*2 = 12 items reached; with 20 items cached, 12 > 20-10,
        // so the next page is requested.
        int visibleItems = (visibleRow + 1) * getNumberOfColumns();
        int totalItemCount = APICachedData.getData().newsItemList.size();
        if (!newsLoading) {
            // Load the next page when close to the end of the list
            if (visibleItems > (totalItemCount - 10)) {
                startNewsItemRequest();
            }
        }
    }

    private void startNewsItemRequest() {
        newsLoading = true;

        // The cache size is the offset: with 40 items cached, the request asks for 20 items
        // starting at 40.
        final int next_index = APICachedData.getData().newsItemList.size();

        Call<List<NewsItem>> call = APIFactory.getAPI(getActivity()).listNewsItems(
                NEWS_LIST_ITEMS_PER_PAGE,
                next_index);

        Callback<List<NewsItem>> callback = new Callback<List<NewsItem>>() {
            @Override
            public void onResponse(Call<List<NewsItem>> call, Response<List<NewsItem>> response) {
                lastReceivedNewsItems = response.body();

                // The cache is updated even when the fragment is detached, so the items are
                // already there when a view is created again.
                APICachedData.getData().receivedNewsItems(lastReceivedNewsItems);

                Activity activity = getActivity();
                if (activity != null) { // Only update the UI while still attached to an activity
                    // Notifying the adapter, requesting a layout pass and clearing the loading
                    // flag all run on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            adapter.setNewsItems();
                            mLayoutManager.requestLayout();
                            newsLoading = false;
                            swipe_refresh.setRefreshing(false);

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<List<NewsItem>> call, Throwable t) {
                // Clearing the flag on failure lets a later scroll or selection try again.
                newsLoading = false;
                swipe_refresh.setRefreshing(false);
            }
        };

        // The request runs asynchronously, and the timestamp below is taken when it is sent, so
        // the intervals in fragmentSelected count from the send time rather than the completion
        // time.
        call.enqueue(callback);

        // Set the time
        timeOfNetworkRequest = System.currentTimeMillis();
    }
}
