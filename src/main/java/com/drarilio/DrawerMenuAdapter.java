/*
 * Drives the navigation drawer, with one row for each of the six MenuItem constants in declaration
 * order. The adapter tracks one selected item, starting at NEWS. Tapping a row first updates the
 * selection, which logs a screen analytics event when it changes and rebinds every row so only the
 * selected one shows its marker; then it tells the MenuItemListener. Each MenuItem also carries
 * the tag its screen's fragment is found under, as ChannelRowRecyclerAdapter does with CHANNELS.
 */
package com.drarilio;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class DrawerMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each constant pairs a display title, a drawable id and a fragment tag; the title is also the
     * analytics screen name and the key itemWithTitle matches.
     */
    public static enum MenuItem {
        NEWS("News", R.drawable.menu_news_icon, "News"),
        CHANNELS("Channels", R.drawable.menu_channels_icon, "Channels"),
        RADIO("Radio", R.drawable.menu_radio_icon, "Radio"),
        TV("TV", R.drawable.menu_tv_icon, "TV"),

        MORE("More", R.drawable.menu_tv_icon, "More"),
        MYACCOUNT("My Account", R.drawable.menu_my_account, "My Account");


        private String title;
        private int iconId;
        private String fragmentTag;

        MenuItem(String title, int iconId, String fragmentTag) {
            this.title = title;
            this.iconId = iconId;
            this.fragmentTag = fragmentTag;
        }

        public String getTitle() {
            return this.title;
        }

        public int getIconId() {
            return this.iconId;
        }

        public String getFragmentTag() {
            return this.fragmentTag;
        }
    }

    private MenuItem[] menuItems = MenuItem.values();
    private MenuItem selectedMenuItem = MenuItem.NEWS;
    private Context context;
    private final MenuItemListener listener;

    public interface MenuItemListener {
        void menuItemClicked(MenuItem menuItem);
    }

    public DrawerMenuAdapter(Context context, MenuItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Exact, case-sensitive match on the title; an unknown or null title, such as "Settings",
     * falls back to NEWS rather than returning null.
     */
    public MenuItem itemWithTitle(String title) {
        for (MenuItem menuItem : this.menuItems) {
            if ( menuItem.getTitle().equals(title)) {
                return menuItem;
            }
        }
        return MenuItem.NEWS;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses one layout, so its resource id serves as the view type and
        // onCreateViewHolder inflates it directly.
        return DrawerMenuItemRowHolder.LAYOUT_ID;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new DrawerMenuItemRowHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        DrawerMenuItemRowHolder holder = (DrawerMenuItemRowHolder) viewHolder;
        holder.bind(context, menuItems[position]);
    }

    @Override
    public int getItemCount() {
        return menuItems.length;
    }

    public void setSelectedMenuItem(MenuItem selectedMenuItem) {
        // Analytics fire only on a real change: tapping NEWS while NEWS is selected logs nothing,
        // yet the field is set and the rows rebind either way; a null argument is stored, leaving
        // no row marked.
        if ((this.selectedMenuItem != selectedMenuItem) && (selectedMenuItem != null)) {
            UtilitiesAnalytics.logAnalyticsScreen(context, selectedMenuItem.getTitle());
        }
        this.selectedMenuItem = selectedMenuItem;
        notifyDataSetChanged();
    }

    public MenuItem getSelectedMenuItem() {
        return selectedMenuItem;
    }

    /**
     * Inner rather than static, so bind can compare against selectedMenuItem and the click can
     * reach setSelectedMenuItem and the adapter's listener.
     */
    class DrawerMenuItemRowHolder extends RecyclerView.ViewHolder {
        public final static int LAYOUT_ID = R.layout.drawer_menu_item_row;
        public final View view;
        public final TextView title;
        public final ImageView icon;
        public final ImageView selected_icon;
        private MenuItem menuItem;

        public DrawerMenuItemRowHolder(View view) {
            super(view);
            this.view = view;
            this.title = (TextView) view.findViewById(R.id.title);
            this.icon = (ImageView) view.findViewById(R.id.icon);
            this.selected_icon = (ImageView) view.findViewById(R.id.selected_icon);
        }

        public void bind(Context context, MenuItem menuItem) {
            title.setText(menuItem.getTitle());
            icon.setImageDrawable(ContextCompat.getDrawable(context, menuItem.getIconId()));
            selected_icon.setVisibility(menuItem == selectedMenuItem ? View.VISIBLE : View.GONE);
            this.menuItem = menuItem;
            // The click reads the holder's menuItem field, so after recycling the tap reports
            // whichever item was bound last.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelectedMenuItem(DrawerMenuItemRowHolder.this.menuItem);
                    listener.menuItemClicked(DrawerMenuItemRowHolder.this.menuItem);
                }
            });
        }
    }
}
