/*
 * Turns raw touches on a RecyclerView into item click and long-click callbacks. A GestureDetector
 * is fed the events that reach onInterceptTouchEvent over an item. When a tap completes, the
 * detector returns true, so the item under the finger is reported as clicked and the event is
 * consumed. A long press is reported from the detector's own callback. Both callbacks give the
 * adapter position found by getChildAdapterPosition.
 */
package pl.com.galnolix.android.commonui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Użyty do implementacji klikania w widok listy przewijanej
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener
{
    private final GestureDetector gestureDetector;
    private final ItemClickListener listener;

    @SuppressWarnings("WeakerAccess")
    public interface ItemClickListener {
        void onItemClick(View view, int pos);
        void onItemLongClick(View view, int pos);
    }

    /**
     *
     * @param context android context
     * @param recyclerView recyclerView to intercept click to
     * @param listener receiver of click and long click events
     */
    @SuppressLint("ClickableViewAccessibility")
    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, ItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true here makes the detector report a tap, which causes the click in
                // onInterceptTouchEvent.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The item is looked up at the press point. A press over empty space reports
                // nothing.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && RecyclerTouchListener.this.listener != null) {
                    RecyclerTouchListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // The detector sees an event only when it lands on an item and a listener exists, because
        // of short-circuit evaluation.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, rv.getChildAdapterPosition(child));
            // Claiming the event stops the item view from also handling the tap.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
}
