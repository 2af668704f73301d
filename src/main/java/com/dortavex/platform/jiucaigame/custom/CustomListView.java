/*
 * A ListView that treats drags at either end as refresh and load-more gestures, using its own
 * scroll-state changes. When a touch drag starts with the first row visible, it adds the header;
 * with the last row visible, it adds the footer. When scrolling comes to rest at the top, it calls
 * onRefresh and removes the header; at the bottom, it calls onLoad and removes the footer. These
 * calls go to the RefreshListener given to setRefreshListener.
 */
package com.dortavex.platform.jiucaigame.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavex.platform.jiucaigame.R;

public class CustomListView extends ListView implements AbsListView.OnScrollListener
{
    private Context context;
    private LayoutInflater layoutInflater;

    private View headerView = null;
    private View footerView = null;
    private TextView txtHeaderMessage = null;
    private TextView txtFooterMessage = null;

    private RefreshListener refreshListener;

    public CustomListView(Context context)
    {
        super(context);
        this.context = context;
        this.initCustomListView();
    }

    public CustomListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        this.initCustomListView();
    }

    public CustomListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        this.initCustomListView();
    }

    /**
     * The header and footer are inflated once and reused. They are attached only around a drag,
     * and their text views are kept, so the message setters work whether the views are shown or
     * not.
     */
    public void initCustomListView()
    {
        this.layoutInflater = LayoutInflater.from(context);
        this.headerView = layoutInflater.inflate(R.layout.custom_listview_header, null);
        this.footerView = layoutInflater.inflate(R.layout.custom_listview_footer, null);
        this.txtHeaderMessage = (TextView) this.headerView.findViewById(R.id.txtHeaderMessage);
        this.txtFooterMessage = (TextView) this.footerView.findViewById(R.id.txtFooterMessage);

        // The list is its own scroll listener. A later setOnScrollListener call from outside would
        // replace it and end the header and footer handling.
        this.setOnScrollListener(this);
    }

    /**
     * Position updates are not used; all the work happens in onScrollStateChanged.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // The count check keeps a second copy of the header from being added on a later drag.
        // Passing false makes the header row not selectable.
        if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
            if (view.getFirstVisiblePosition() == 0 && this.getHeaderViewsCount() == 0 && this.headerView != null) {
                this.addHeaderView(this.headerView, null, false);
            }

            // Positions and getCount() both include header and footer rows. For example, 20 data
            // rows with the header attached give a count of 21, so the last row sits at position
            // 20.
            if (view.getLastVisiblePosition() == view.getCount() - 1 && this.getFooterViewsCount() == 0 && this.footerView != null) {
                this.addFooterView(this.footerView, null, false);
            }
        }

        // At rest, the two ends are checked separately. A list short enough to show every row at
        // once meets both checks, so onRefresh and onLoad are both called in the same pass.
        if(scrollState == SCROLL_STATE_IDLE) {
            if (view.getFirstVisiblePosition() == 0) {
                this.refreshListener.onRefresh();

                if(this.getHeaderViewsCount() > 0 && this.headerView != null) {
                    this.removeHeaderView(this.headerView);
                }
            }

            if (view.getLastVisiblePosition() == view.getCount() - 1) {
                this.refreshListener.onLoad();

                if(this.getFooterViewsCount() > 0 && this.footerView != null) {
                    this.removeFooterView(this.footerView);
                }
            }
        }
    }

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * The header text view is reused, so new text shows the next time the header is added.
     */
    public void setHeaderViewMessage(String message)
    {
        if (this.txtHeaderMessage != null)
            this.txtHeaderMessage.setText(message);
    }

    public void setFooterViewMessage(String message)
    {
        if (this.txtFooterMessage != null)
            this.txtFooterMessage.setText(message);
    }

    /**
     * onRefresh fires when scrolling comes to rest at the top; onLoad fires when it comes to rest
     * at the bottom.
     */
    public interface RefreshListener
    {
        void onRefresh();

        void onLoad();
    }
}
