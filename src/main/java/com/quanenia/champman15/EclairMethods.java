/*
 * Wraps multi-touch MotionEvent accessors, truncating coordinates to int and capping the pointer
 * count at two.
 */
package com.quanenia.champman15;

import android.view.MotionEvent;

class EclairMethods
{
    static int getX(MotionEvent event, int touch) 
    {
        return (int) event.getX(touch);
    }
    
    static int getY(MotionEvent event, int touch) 
    {
        return (int) event.getY(touch);
    }
    
    static int getPointerCount(MotionEvent event) 
    {
        int count = event.getPointerCount();
        // Three fingers report 2.
        if (count > 2)
            count = 2;
        return count;
    }
    
    static int getPointerId(MotionEvent event, int touch) 
    {
        return event.getPointerId(touch);
    }
}
