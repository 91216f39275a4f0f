/*
 * Shows the cached schedule's "On Demand" shows as a grid of cards, with two columns in portrait
 * and four in landscape. The parent fragment calls updateItems, which copies the cached list into
 * ShowAdapter and redraws. Tapping a card opens the playlists activity for that show when its
 * soundcloud_link is set.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.RadioShowItem;

import java.util.ArrayList;
import java.util.List;

public class RadioOnDemandFragment extends Fragment {

    private static final int NUMBER_OF_COLUMNS_PORTRAIT = 2;
    private static final int NUMBER_OF_COLUMNS_LANDSCAPE = 4;
    private ShowAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_radio_ondemand, container, false);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Turns off the list's own nested scrolling, so it does not scroll separately inside the
        // parent layout.
        recyclerView.setNestedScrollingEnabled(false);

        // The column count is chosen once, when the view is created.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), getNumberOfColumns());
        recyclerView.setLayoutManager(layoutManager);
        // Adds 3 dp on every side of each cell. Neighbouring cards end up 6 dp apart, and the grid
        // edges get 3 dp.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, Utilities.dpToPx(getContext(), 3), false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ShowAdapter();
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws with the items the adapter already holds. New data arrives only through
        // updateItems.
        adapter.notifyDataSetChanged();
    }

    private int getNumberOfColumns() {
        return Utilities.isOrientationPortrait(getContext()) ? NUMBER_OF_COLUMNS_PORTRAIT : NUMBER_OF_COLUMNS_LANDSCAPE;
    }

    public void updateItems() {
        // Before onCreateView has built the adapter this does nothing, and that data waits for the
        // next updateItems.
        if( adapter != null ) {
            adapter.setPlaylistItems(APICachedData.getData().radioShowSchedule.getShowList("On Demand"));
        }
    }

    public class ShowAdapter extends RecyclerView.Adapter<ShowAdapter.ShowViewHolder> {

        private ArrayList<RadioShowItem> radioShowItems = new ArrayList<>();
        /**
         * Tallest card height measured so far in onBindViewHolder. It never shrinks.
         */
        public int rowHeight;

        public class ShowViewHolder extends RecyclerView.ViewHolder {

            public View view;
            public RadioShowItem radioShowItem;
            public CardView card_view;
            public TextView title;
            public TextView count;
            public SimpleDraweeView thumbnail;
            public ImageView play_video_image_view;
            public ImageView play_audio_image_view;
            public Context context;

            public ShowViewHolder(View view, Context context) {
                super(view);

                this.context = context;
                this.view = view;
                card_view = (CardView) view.findViewById(R.id.card_view);
                title = (TextView) view.findViewById(R.id.title);
                count = (TextView) view.findViewById(R.id.count);
                thumbnail = (SimpleDraweeView) view.findViewById(R.id.thumbnail);
                play_video_image_view = (ImageView) view.findViewById(R.id.play_video_image_view);
                play_audio_image_view = (ImageView) view.findViewById(R.id.play_audio_image_view);
            }
        }

        public void displayRadioShowItem(RadioShowItem radioShowItem) {
            // Cards without a show or a soundcloud_link do nothing when tapped.
            if( (radioShowItem != null)  && (radioShowItem.soundcloud_link != null)) {
                Intent intent = PodcastPlaylistsActivity.newIntent(getContext(), radioShowItem);
                RadioOnDemandFragment.this.startActivity(intent);
            }
        }

        public void setPlaylistItems(
                List<RadioShowItem> radioShowItems) {
            // Copies the references into the adapter's own list. Later changes to the list passed
            // in show up only after the next call.
            this.radioShowItems.clear();
            this.radioShowItems.addAll(radioShowItems);
            notifyDataSetChanged();
        }

        @Override
        public ShowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View itemView = LayoutInflater.from(context).inflate(R.layout.news_grid_card, parent, false);
            return new ShowViewHolder(itemView, context);
        }

        @Override
        public void onBindViewHolder(final ShowViewHolder holder, int position) {

            holder.radioShowItem = radioShowItems.get(position);

            holder.title.setText(holder.radioShowItem.show_name);
            // Both play badges are hidden on show cards.
            holder.play_video_image_view.setVisibility(View.GONE);
            holder.play_audio_image_view.setVisibility(View.GONE);

            holder.thumbnail.setImageURI(holder.radioShowItem.imageURL());

            // A new listener is set on every bind and reads holder.radioShowItem at click time, so
            // a recycled card opens the show it displays now.
            holder.card_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayRadioShowItem(holder.radioShowItem);
                }
            });

            // Measured with unspecified specs. For example, a card measuring 240 px after a 220 px
            // one raises rowHeight to 240, while a shorter card leaves it unchanged.
            holder.view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            final int tmpRowHeight = holder.view.getMeasuredHeight();
            if (tmpRowHeight > this.rowHeight)
                rowHeight = tmpRowHeight;
        }

        @Override
        public int getItemCount() {
            return radioShowItems.size();
        }
    }

    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {

            // The same spacing applies on all four sides of every item, whatever its column.
            outRect.top = spacing;
            outRect.left = spacing;
            outRect.bottom = spacing;
            outRect.right = spacing;
        }
    }
}
