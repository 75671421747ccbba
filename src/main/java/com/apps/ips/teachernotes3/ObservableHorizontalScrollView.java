package com.apps.ips.teachernotes3;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * Only the Context constructor is defined, so this view must be created in code.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {                          //a HorizontalScrollView that reports scroll changes to a listener.

    private ScrollViewListener scrollListener = null;                                               //declare the listener for scrolling.

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {                              //override scroll behavior.
        // The super call runs first, so the view's own scroll handling finishes before the
        // listener is told.
        super.onScrollChanged(l, t, oldl, oldt);
        if(scrollListener != null) {                                                                //if not null, then we know there's a scroll listener to notify.
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }//end onScrollChanged

    /**
     * Only one listener is kept. Setting a new one replaces the old one, and passing null stops
     * notifications.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {                      //define the scrollListener.
        this.scrollListener = scrollViewListener;
    }//end setScrollViewListener
}//end class ObservableHorizontalScrollView
