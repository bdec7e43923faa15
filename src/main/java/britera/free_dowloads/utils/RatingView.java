/*
 * Builds five clickable star labels in its constructor; each click stores its value and recolours
 * the row.
 */
package britera.free_dowloads.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of five stars; tapping the n-th star sets the rating to n.
 */
public class RatingView extends LinearLayout {

    private static final int STARS = 5;
    private int rating = 0;

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < STARS; i++) {
            TextView star = new TextView(context);
            star.setText("\u2605");
            star.setTextSize(36);
            // Captured per star, so the first star sets 1 and the fifth sets 5.
            final int value = i + 1;
            star.setOnClickListener(v -> setRating(value));
            addView(star);
        }
        // Starts at 0, with every star in the unselected colour.
        setRating(0);
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
        // Stars whose index is below the rating take the selected colour, so a rating of 3 colours
        // indices 0 to 2. The value is stored as given, so anything above 5 colours all five and 0
        // or less colours none.
        for (int i = 0; i < STARS; i++) {
            ((TextView) getChildAt(i)).setTextColor(i < rating ? Color.parseColor("#FFC107") : Color.parseColor("#BDBDBD"));
        }
    }
}
