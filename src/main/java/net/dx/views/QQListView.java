/*
 * Adds a one-button popup over the right end of a list row. onTouchEvent watches each gesture: a
 * mostly leftward drag that starts on a row cancels the list's own press handling, shows the
 * button with the menu text, and swallows the rest of that gesture. performItemClick adds a second
 * route, showing the button with the action text after a tap. showMenu records the row in
 * menuPosition, which the button's click handler reports to OnMenuClickListener.
 */
package net.dx.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import net.dx.lx.R;

/**
 * ListView whose rows get a one-button menu over their right end. Swiping a row to the left shows
 * the button with the menu text (setMenuText); tapping a row tells OnMenuClickListener.onItemClick
 * and then shows the button with the action text (setActionText), if one was set. Pressing the
 * button calls onMenuClick with that row's position.
 */
public class QQListView extends ListView {

    public interface OnMenuClickListener {
        void onMenuClick(int position);

        void onItemClick(int position, View view);
    }

    /**
     * For adapters that act on a row (onItemClick) and choose its action text (showPopupMenu).
     */
    public interface OnItemActionListener {
        void onItemClick(int position);

        void showPopupMenu(int position, View view);
    }

    private String menuText;
    private String actionText;
    private OnMenuClickListener menuClickListener;

    private PopupWindow popupWindow;
    private TextView menuButton;
    /** The row the button is shown for. */
    private int menuPosition = INVALID_POSITION;

    private float downX;
    private float downY;
    private boolean swiped = false;
    private int touchSlop;

    public QQListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        menuButton = (TextView) LayoutInflater.from(context).inflate(R.layout.qqlistview_delete_btn, null);
        menuButton.setOnClickListener(new MenuButtonClickListener(this));
        popupWindow = new PopupWindow(menuButton);
        // A background lets a touch outside the button close it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setOutsideTouchable(true);
    }

    public void setMenuText(String text) {
        this.menuText = text;
    }

    public void setActionText(String text) {
        this.actionText = text;
    }

    public void setOnMenuClickListener(OnMenuClickListener listener) {
        this.menuClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // Each new gesture starts unswiped and closes any popup left open.
                swiped = false;
                popupWindow.dismiss();
                break;
            // Example with a slop of 16 px: a move from x 300 to 260 with 10 px of vertical drift
            // is a swipe, since 40 > 16 and 10 < 40. With 50 px of drift it stays a scroll.
            case MotionEvent.ACTION_MOVE:
                if (swiped) {
                    // Once the gesture has become a swipe, the list neither scrolls nor sees
                    // further moves.
                    return true;
                }
                // A move mostly to the left swipes the row the finger went down on.
                if (menuText != null && downX - ev.getX() > touchSlop
                        && Math.abs(ev.getY() - downY) < downX - ev.getX()) {
                    int position = pointToPosition((int) downX, (int) downY);
                    // A swipe over empty space below the last row is left to the list as an
                    // ordinary move.
                    if (position != INVALID_POSITION) {
                        swiped = true;
                        // The press ends here, so the swipe is not also a tap.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        cancel.recycle();
                        showMenu(position, menuText);
                        return true;
                    }
                }
                break;
            default:
                // An up or cancel after a swipe is swallowed too, because the list already got its
                // cancel.
                if (swiped) {
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // The list's own OnItemClickListener runs first, then this listener, then the popup.
        boolean handled = super.performItemClick(view, position, id);
        if (menuClickListener != null) {
            menuClickListener.onItemClick(position, view);
            if (actionText != null) {
                showMenu(position, actionText);
            }
            // Reported as handled whenever the menu listener is set, even if no
            // OnItemClickListener was.
            handled = true;
        }
        return handled;
    }

    private void showMenu(int position, String text) {
        // Rows are indexed among the visible children, so a row scrolled off screen gives null and
        // nothing is shown; menuPosition then keeps its old value.
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row == null) {
            return;
        }
        menuPosition = position;
        menuButton.setText(text);
        // Measured without limits to get the button's natural width for this text.
        menuButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = menuButton.getMeasuredWidth();
        // Dismissed first so that an open popup is shown again with the new size and place.
        popupWindow.dismiss();
        popupWindow.setWidth(width);
        popupWindow.setHeight(row.getHeight());
        // The popup is anchored below the row, shifted right by the row width minus the button
        // width, and shifted up by the row height. A row of 720 by 96 and a button 160 wide give
        // offsets 560 and -96, which cover the row's right end.
        popupWindow.showAsDropDown(row, row.getWidth() - width, -row.getHeight());
    }

    void onMenuButtonClick() {
        popupWindow.dismiss();
        // menuPosition stays set after a click; only showMenu changes it.
        if (menuClickListener != null && menuPosition != INVALID_POSITION) {
            menuClickListener.onMenuClick(menuPosition);
        }
    }

    private static class MenuButtonClickListener implements View.OnClickListener {
        final QQListView listView;

        MenuButtonClickListener(QQListView listView) {
            this.listView = listView;
        }

        @Override
        public void onClick(View v) {
            listView.onMenuButtonClick();
        }
    }
}
