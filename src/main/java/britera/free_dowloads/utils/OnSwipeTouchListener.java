/*
 * Turns a view's touch stream into four directional swipe callbacks. onTouch hands each event to a
 * GestureDetector, whose inner listener claims every down event so that the fling at the end of
 * the gesture reaches onFling. onFling picks the dominant axis and calls one of the four empty
 * hook methods, which subclasses override to react to a swipe.
 */
package britera.free_dowloads.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Built once per listener and fed every event that onTouch receives.
     */
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector's answer is returned as the touch result, so the view treats the event as
        // consumed whenever the detector did.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Both limits must be exceeded on the dominant axis: distance in pixels and fling speed in
         * pixels per second.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 100;

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true for the down event keeps the detector following the gesture;
            // returning false would mean onFling is never called.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent downEvent, MotionEvent moveEvent, float velocityX, float velocityY) {
            boolean result = false;
            try {

                float diffY = moveEvent.getY() - downEvent.getY();
                float diffX = moveEvent.getX() - downEvent.getX();

                // Example: diffX = -150, diffY = 40 and velocityX = -800 give a horizontal
                // gesture, both limits are passed, and diffX is negative, so onSwipeLeft runs.
                // Equal offsets on both axes take the vertical branch.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }

                        // Set only after a hook has run, so a short or slow fling returns false.
                        result = true;
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeBottom();
                        } else {
                            onSwipeTop();
                        }

                        result = true;
                    }
                }
            } catch (Exception exception) {
                // Any exception thrown in a hook is printed and swallowed, and result keeps its
                // value at that point.
                exception.printStackTrace();
            }

            return result;
        }

    }
}
