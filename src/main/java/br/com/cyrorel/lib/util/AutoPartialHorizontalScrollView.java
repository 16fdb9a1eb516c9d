/*
 * A HorizontalScrollView whose only child is a ViewGroup of pages, and which snaps to a page
 * boundary when a drag is released. The constructors post the setup, so it runs after construction
 * and expects getChildAt(0) to be the content container by then. The setup adds a touch listener
 * that tracks the drag and, on release, picks a page from the drag direction and a 20% threshold,
 * scrolls there and notifies listeners. It also adds a hierarchy listener that resizes all pages
 * whenever one is added. The sizes come from layoutGen, which by default gives every page this
 * view's width and height.
 */
package br.com.cyrorel.lib.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.lang.reflect.Constructor;
import java.util.concurrent.CopyOnWriteArrayList;

public class AutoPartialHorizontalScrollView extends HorizontalScrollView {

    /**
     * Notification kinds: ScrollStop after a release lands on a different page, Touch when a page
     * added by addViewWithTouch is clicked, Goto from gotoChildAt.
     */
    public enum EventType {
        ScrollStop,Touch,Goto
    }

    /**
     * Instance counter; each constructor increments it and copies the value into id, which
     * toString prefixes.
     */
    private static int sid = 0;
    private final int id;

    /**
     * Read by onInterceptTouchEvent and the touch listener; when false both return false.
     */
    private boolean mScrollable = true;

	/**
	 * x1 is the X of the last ACTION_DOWN and x2 that of the latest later event; dx = x2 - x1 is
	 * positive when the finger moved right.
	 */
	private float x1 = 0;
	private float x2 = 0;
	private float dx = 0;
	/**
	 * Page index and scroll offset of the last snap; a release compares against them to tell
	 * direction and whether to fire ScrollStop.
	 */
	private int formerIndex = 0;
	private int formerPosition = 0;
    /**
     * Copy-on-write, so fireEvent iterates a snapshot and a listener added during an event does
     * not break the loop.
     */
    private final CopyOnWriteArrayList<AutoHorizontalScrollViewEventListener> eventListeners = new CopyOnWriteArrayList<AutoHorizontalScrollViewEventListener>();

    private boolean isResizing = true;
    /**
     * Default generator: builds params of the child's current LayoutParams class through its
     * public (int, int) constructor with this view's width and height, so each page fills one
     * viewport. The child must already have layout params; if reflection fails it logs and yields
     * null.
     */
    private LayoutParmGen layoutGen = new LayoutParmGen() {
        @Override
        public ViewGroup.LayoutParams getLayoutParm(View view, int currentChild, int childCount) {

            Class<? extends ViewGroup.LayoutParams> ci = view.getLayoutParams().getClass();
            ViewGroup.LayoutParams lp = null;
            try {
                Constructor<? extends ViewGroup.LayoutParams> ctr = ci.getConstructor(Integer.TYPE, Integer.TYPE);
                lp = ctr.newInstance(getWidth(), getHeight());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return lp;
        }
    };

    public void setScrollingEnabled(boolean enabled) {
        mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

	/**
	 * Fraction of a page a drag must cover to change page: going forward, more than 0.20 of the
	 * next page must be in view; going back, the offset into the earlier page must fall to 0.80 or
	 * less.
	 */
	private static final double slidingThreshHold = 0.20;

	public AutoPartialHorizontalScrollView(Context context) {
		super(context);
		sid++;
		this.id = sid;
        setUpScrollBars();
    }

	public AutoPartialHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sid++;
		this.id = sid;
        setUpScrollBars();
	}

	public AutoPartialHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		sid++;
		this.id = sid;
        setUpScrollBars();
	}

    private void setUpScrollBars() {
        configureOverScroll();
        // Deferred with post so it runs after construction; the cast expects the content container
        // to be present and to be a ViewGroup by then.
        post(new Runnable() {
            @Override
            public void run() {
                final ViewGroup container = (ViewGroup) getChildAt(0);
                AutoPartialHorizontalScrollView.this.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // While scrollable, ACTION_DOWN goes straight to
                        // HorizontalScrollView.onTouchEvent and its result is returned, so the
                        // checks below only see later events.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                x1 = event.getX();
                                if (!mScrollable) break;
                                return AutoPartialHorizontalScrollView.super.onTouchEvent(event);

                            default:
                                // Every non-down event (move, up, cancel) updates dx relative to
                                // the press.
                                x2 = event.getX();
                                dx = x2 - x1;
                                break;
                        }

                        if (!mScrollable)
                            return mScrollable;

                        // At the left edge with a rightward drag the parent may intercept again,
                        // letting an enclosing scroller take the gesture.
                        if (getScrollX() == 0 && dx > 0)
                            getParent().requestDisallowInterceptTouchEvent(false);

                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                            getParent().requestDisallowInterceptTouchEvent(true);
                        else if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL)
                            getParent().requestDisallowInterceptTouchEvent(false);

                        // On release the page is chosen and snapped to; returning true keeps
                        // ACTION_UP from HorizontalScrollView's own onTouchEvent, so it starts no
                        // fling of its own.
                        if (event.getAction() == MotionEvent.ACTION_UP
                                || event.getAction() == MotionEvent.ACTION_CANCEL) {

                            int scrollX = getScrollX();
                            int scrollXAux = getScrollX();
                            int viewNo = 0;
                            View view = null;
                            ViewGroup vg = (ViewGroup) getChildAt(0);
                            // Finds the page containing scrollX and leaves scrollXAux as the
                            // offset into it. Example with 300-pixel pages and scrollX 420: page 0
                            // leaves 120, page 1 breaks, so viewNo is 1 and scrollXAux is 120.
                            for (viewNo = 0; viewNo < vg.getChildCount(); viewNo++) {
                                view = vg.getChildAt(viewNo);
                                int width = view != null ? view.getWidth() : 0;
                                if (scrollXAux - width <= 0)
                                    break;
                                scrollXAux -= width;
                            }
                            // With no pages the release is left unhandled.
                            if (view == null)
                                return false;

                            // Snap to the next child once the drag passes the threshold
                            double dloc = (double) scrollXAux / view.getWidth();
                            // formerPosition above scrollX means the drag went back from the last
                            // snap. Example, pages of 300 and scrollX 420, dloc 0.4: coming back
                            // from 600 it is not above 0.8, so page 1 at 300 is chosen; going
                            // forward from 300 it exceeds 0.2, so page 2 at 600.
                            if (formerPosition > scrollX) {
                                if (dloc > 1 - slidingThreshHold)
                                    viewNo = viewNo + 1;
                            } else {
                                if (dloc > slidingThreshHold)
                                    viewNo = viewNo + 1;
                            }

                            int idx = viewNo;

                            int scrollTo = 0;
                            // Target offset is the sum of the widths of the pages before the
                            // chosen one.
                            for (int viewid = 0; viewid < viewNo; viewid++) {
                                scrollTo += vg.getChildAt(viewid).getWidth();
                            }

                            // Listeners and the reset only run when the page changes; nested
                            // ScrollViews of the new page go back to the top.
                            if (idx != formerIndex) {
                                fireEvent(idx,EventType.ScrollStop);

                                if (container.getChildAt(idx) instanceof ViewGroup)
                                    resetScrollBars((ViewGroup) container.getChildAt(idx));
                            }

                            // Stored before scrolling so the next release measures direction from
                            // this snap point.
                            formerPosition = scrollTo;
                            formerIndex = idx;

                            smoothScrollTo(scrollTo, 0);
                            return true;
                        }
                        return false;
                    }
                });

                // Each added page triggers a resize of all pages; removals do not.
                container.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        resizeChildren();
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });

                // Initial sizing of the pages already present.
                resizeChildren();
            }
        });
    }

    public View getContentChildAt(int v) {
        return getContentContainer().getChildAt(v);
    }

    private ViewGroup getContentContainer() {
        return ((ViewGroup) getChildAt(0));
    }

    /**
     * pos is the index the view receives, taken before adding and fixed for the click handler; a
     * click scrolls to the sum of the widths before it and fires Touch with that index.
     */
    public void addViewWithTouch(View v) {
        final int pos = getContentContainer().getChildCount();
        getContentContainer().addView(v);

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int val = 0;
                for (int i = 0; i < pos; i++) {
                    val+=getContentChildAt(i).getWidth();
                }
                smoothScrollTo(val,0);
                fireEvent(pos,EventType.Touch);
            }
        });

    }

    public LayoutParmGen getLayoutGen() {
        return layoutGen;
    }

    /**
     * Replacing the generator resizes all current pages.
     */
    public void setLayoutGen(LayoutParmGen layoutGen) {
        this.layoutGen = layoutGen;
        resizeChildren();
    }

    /**
     * Captures the container now and, in a posted runnable on the UI thread, replaces every
     * child's params with layoutGen's result for that child's index and the child count.
     */
    public void resizeChildren() {
        final ViewGroup container = (ViewGroup) getChildAt(0);
        post(new Runnable() {
            public void run() {
                for (int i = 0; i < container.getChildCount(); i++) {
                    View view = container.getChildAt(i);
                    view.setLayoutParams(layoutGen.getLayoutParm(view,i,container.getChildCount()));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When not scrollable, touches are never intercepted, so children keep receiving them.
        return mScrollable ? super.onInterceptTouchEvent(ev) : false;
    }


    /**
     * Assumes pages as wide as this view: scrollX 450 with width 300 gives 1.5, truncated to page
     * 1.
     */
    public int getPositionIndex() {
        int scrollX = getScrollX();
        int featureWidth = getMeasuredWidth();
        double pos = (double)scrollX / featureWidth;
        return (int) pos;
    }

   /**
    * Turns off overscroll effects so page edges show no glow.
    */
   @TargetApi(Build.VERSION_CODES.GINGERBREAD)
   private void configureOverScroll() {
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
           this.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * Depth-first: scrolls each ScrollView found to its top and recurses into every nested
     * ViewGroup, including those inside a ScrollView.
     */
    protected void resetScrollBars(ViewGroup group) {
        if (group instanceof ScrollView)
            ((ScrollView) group).smoothScrollTo(0, 0);

        if (group instanceof ViewGroup) {
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof ViewGroup)
                    resetScrollBars((ViewGroup) group.getChildAt(i));
            }
        }

    }
    public void addAutoHorizontalScrollViewEventListener(AutoHorizontalScrollViewEventListener listener) {
        eventListeners.add(listener);
    }

	/**
	 * Runs each listener on the calling thread; val is a page index for every event type.
	 */
	private void fireEvent(int val,EventType eventType) {
        for (AutoHorizontalScrollViewEventListener c : eventListeners) {
		    c.onEvent(this, val, eventType);
        }
    }

    @Override
    public String toString() {
        return "(" + id + ") " + super.toString();
    }

    /**
     * Scrolls back to the start without notifying listeners.
     */
    public void reset() {
        smoothScrollTo(0,0);
    }

    public boolean isResizing() {
        return isResizing;
    }

    public void setResizing(boolean isResizing) {
        this.isResizing = isResizing;
    }

    /**
     * Same offset rule as a page click, the sum of the widths before pos, then fires Goto; pos
     * must not exceed the child count, since each earlier child is read.
     */
    public void gotoChildAt(int pos) {
        int val = 0;
        for (int i = 0; i < pos; i++) {
            val+=getContentChildAt(i).getWidth();
        }
        smoothScrollTo(val,0);
        fireEvent(pos, EventType.Goto);
    }

    /**
     * Removal triggers no resizing; the hierarchy listener acts only on additions.
     */
    public void clearChildContent() {
        getContentContainer().removeAllViews();
    }

    public int getContentChildCount() {
        return getContentContainer().getChildCount();
    }
}
