/*
 * Turns the list's own first and last rows into a pull-down header and a pull-up footer.
 * onTouchEvent measures each move in screen pixels, divides it by PULL_RATIO, and grows either the
 * header container's height or the footer content's bottom margin, updating arrow and hint as the
 * pull crosses its threshold. On up or cancel, a pull past the threshold starts a refresh or load
 * through OnLoadListener, and a shorter pull collapses. While refreshing or loading is set, a new
 * pull of that kind is ignored until the owner calls the matching stop method.
 */
package net.dx.xlistview.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.dx.lx.R;

/**
 * ListView with pull to refresh and load more. Pulling the top down past the header's full height
 * and letting go calls OnLoadListener.refresh; pulling the bottom up past LOAD_MORE_DP, or tapping
 * the footer, calls loadMore. The list shows the indicator until stopRefresh / stopLoadMore.
 * The header and footer are list rows that cannot be selected, with id -1.
 */
public class XListView extends ListView {

    public interface OnLoadListener {
        void refresh();

        void loadMore();
    }

    /** The header and footer move by the finger's move divided by this. */
    private static final float PULL_RATIO = 1.8f;
    /** How far the footer must be pulled up to load more, in dp. */
    private static final int LOAD_MORE_DP = 50;

    /**
     * Shared by header and footer: normal, ready to fire on release, and busy.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;

    private OnLoadListener loadListener;
    /**
     * -1 means there is no previous touch point; it is reset after every gesture.
     */
    private float lastY = -1;

    /** Holds the header content; its height is how far the header shows. */
    private View headerContainer;
    private View headerContent;
    private TextView headerHint;
    private TextView headerTime;
    private ImageView headerArrow;
    private ProgressBar headerProgress;
    /** Full height of the header content; the header shows this much while refreshing. */
    private int headerHeight;
    private int headerState = STATE_NORMAL;
    private boolean pullRefreshEnabled = true;
    private boolean refreshing = false;

    private View footerContent;
    private TextView footerHint;
    private ProgressBar footerProgress;
    /** How far the footer is pulled up now, in px. */
    private int footerPull = 0;
    /**
     * LOAD_MORE_DP in pixels, for example 100 px at density 2.
     */
    private int loadMoreDistance;
    private boolean pullLoadEnabled = true;
    private boolean loading = false;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);

        View headerView = inflater.inflate(R.layout.xlistview_header, null);
        headerContent = headerView.findViewById(R.id.xlistview_header_content);
        headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
        headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
        headerArrow = (ImageView) headerView.findViewById(R.id.xlistview_header_arrow);
        headerProgress = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
        headerContainer = (View) headerContent.getParent();
        // Taken from the height declared in the layout, so this relies on a fixed height in
        // xlistview_header rather than a wrap or match value.
        headerHeight = headerContent.getLayoutParams().height;
        addHeaderView(headerView, null, false);

        View footerView = inflater.inflate(R.layout.xlistview_footer, null);
        footerContent = footerView.findViewById(R.id.xlistview_footer_content);
        footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
        footerContent.setOnClickListener(new FooterClickListener(this));
        addFooterView(footerView, null, false);

        loadMoreDistance = (int) (LOAD_MORE_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.loadListener = listener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
        // INVISIBLE keeps the content's space, but the header only opens when pulled, and this
        // flag stops the pull.
        headerContent.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A disabled footer is hidden and takes no room.
     */
    public void setPullLoadEnabled(boolean enabled) {
        pullLoadEnabled = enabled;
        footerContent.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        // Acts only while a refresh is running, so extra calls do nothing; stopLoadMore behaves
        // the same for loading.
        if (refreshing) {
            refreshing = false;
            setHeaderState(STATE_NORMAL);
            setHeaderVisibleHeight(0);
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    public void setRefreshTime(String time) {
        headerTime.setText(time);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The raw screen y stays steady while the header resizes the content under the
                // finger, so the deltas do not feed back on themselves.
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // If this view did not see the down, the first move sets the base and gives a
                // delta of 0.
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int visible = headerContainer.getLayoutParams().height;
                // The header takes the move when the list is at its top and the header is already
                // open or being pulled down. Pushing up on an open header shrinks it.
                if (pullRefreshEnabled && !refreshing && getFirstVisiblePosition() == 0
                        && (visible > 0 || deltaY > 0)) {
                    // Example: a header 120 px tall, open 100 px, with the finger moving down 45
                    // px, gives 100 + 45 / 1.8 = 125. That is past 120, so the state turns ready.
                    setHeaderVisibleHeight((int) (visible + deltaY / PULL_RATIO));
                    setHeaderState(headerContainer.getLayoutParams().height > headerHeight ? STATE_READY : STATE_NORMAL);
                    // Keeps the first row at the top while the header grows, instead of letting
                    // the list scroll.
                    setSelection(0);
                } else if (pullLoadEnabled && !loading && getLastVisiblePosition() == getCount() - 1
                        && (footerPull > 0 || deltaY < 0)) {
                    // getCount includes the header and footer, so the last visible position is the
                    // footer row. A move up (negative delta) adds to the pull; a 36 px move adds
                    // 20 px.
                    setFooterPull((int) (footerPull - deltaY / PULL_RATIO));
                }
                break;
            default:
                // Up or cancel: a pull far enough starts the load, any other pull springs back.
                lastY = -1;
                // A refresh that is already running keeps its header open.
                if (!refreshing && headerContainer.getLayoutParams().height > 0) {
                    if (headerState == STATE_READY) {
                        startRefresh();
                    } else {
                        setHeaderVisibleHeight(0);
                    }
                }
                if (footerPull > 0) {
                    // Read before setFooterPull(0), which resets the state from the new zero pull.
                    // startLoadMore then runs last so its loading state is not overwritten.
                    boolean ready = footerPull > loadMoreDistance;
                    setFooterPull(0);
                    if (ready) {
                        startLoadMore();
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startRefresh() {
        // The state is set before the callback, so the listener may call stopRefresh from inside
        // refresh.
        refreshing = true;
        setHeaderState(STATE_LOADING);
        setHeaderVisibleHeight(headerHeight);
        if (loadListener != null) {
            loadListener.refresh();
        }
    }

    void startLoadMore() {
        // Checked here because a tap on the footer reaches this method without passing
        // onTouchEvent's checks.
        if (loading || !pullLoadEnabled) {
            return;
        }
        loading = true;
        setFooterState(STATE_LOADING);
        if (loadListener != null) {
            loadListener.loadMore();
        }
    }

    private void setHeaderVisibleHeight(int height) {
        ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
        // Negative heights, from pushing past closed, clamp to 0.
        lp.height = Math.max(height, 0);
        headerContainer.setLayoutParams(lp);
    }

    private void setHeaderState(int state) {
        headerState = state;
        headerArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        headerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        headerArrow.setRotation(state == STATE_READY ? 180 : 0);
        if (state == STATE_READY) {
            headerHint.setText(R.string.xlistview_header_hint_ready);
        } else if (state == STATE_LOADING) {
            headerHint.setText(R.string.xlistview_header_hint_loading);
        } else {
            headerHint.setText(R.string.xlistview_header_hint_normal);
        }
    }

    private void setFooterPull(int pull) {
        // The pull is kept as the footer content's bottom margin, which makes the footer row
        // taller; the cast needs that content to sit in a LinearLayout.
        footerPull = Math.max(pull, 0);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
        lp.bottomMargin = footerPull;
        footerContent.setLayoutParams(lp);
        setFooterState(footerPull > loadMoreDistance ? STATE_READY : STATE_NORMAL);
    }

    private void setFooterState(int state) {
        footerProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
        // While loading, only the progress bar shows; the hint has no loading text of its own.
        footerHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
        footerHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
                : R.string.xlistview_footer_hint_normal);
    }

    /**
     * A tap on the footer loads more, like a pull.
     */
    private static class FooterClickListener implements View.OnClickListener {
        final XListView listView;

        FooterClickListener(XListView listView) {
            this.listView = listView;
        }

        @Override
        public void onClick(View v) {
            listView.startLoadMore();
        }
    }
}
