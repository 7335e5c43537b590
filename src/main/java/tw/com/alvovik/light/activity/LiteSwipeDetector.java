/*
 * Turns an ACTION_DOWN and ACTION_UP pair of touch events into left or right swipe callbacks.
 * Callers feed every MotionEvent to detectSwipe: the down event records the start point and time,
 * and the up event decides whether a swipe happened and notifies all registered listeners.
 */
package tw.com.alvovik.light.activity;

import android.view.MotionEvent;

import java.util.ArrayList;

public class LiteSwipeDetector {
    public interface LiteSwipeListener {
        void toLeft();
        void toRight();
    }

    private final float SWIPE_DISTANCE_THRESHOLD = 200f;
    private final long SWIPE_DURATION_THRESHOLD = 500;

    private float x1, x2, y1, y2;
    private long actionDownMs;

    private ArrayList<LiteSwipeListener> listeners = new ArrayList<LiteSwipeListener>();

    @SuppressWarnings("unused")
    public void setLiteSwipeListener(LiteSwipeListener l) {
        // Listeners accumulate, and adding the same one twice makes it fire twice.
        listeners.add(l);
    }

    public boolean detectSwipe(MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                y1 = event.getY();

                actionDownMs = System.currentTimeMillis();
                // Returning true on down lets a view's touch listener keep receiving the rest of
                // the gesture.
                return true;
            case MotionEvent.ACTION_UP:
                x2 = event.getX();
                y2 = event.getY();

                long durationMs =  System.currentTimeMillis() - actionDownMs;

                // A swipe needs a release within 500 ms, a start point with neither coordinate at
                // 0, and more than 200 px of horizontal travel. For example, down at x=100 and up
                // at x=350 after 300 ms gives 250 > 200, so toRight fires.
                if (durationMs < SWIPE_DURATION_THRESHOLD &&
                        x1 != 0.0f && y1 != 0.0f) {
                    //detection by distance x
                    if (x2 - x1 > SWIPE_DISTANCE_THRESHOLD) {
                        if (listeners.size() > 0) {
                            for (LiteSwipeListener l : listeners) {
                                l.toRight();
                            }
                        }
                        return true;
                    }

                    if (x1 - x2 > SWIPE_DISTANCE_THRESHOLD) {
                        if (listeners.size() > 0) {
                            for (LiteSwipeListener l : listeners) {
                                l.toLeft();
                            }
                        }
                        return true;
                    }
                }
                break;

        }
        return false;
    }

}
