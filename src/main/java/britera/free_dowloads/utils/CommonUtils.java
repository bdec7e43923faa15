package britera.free_dowloads.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.TextView;

import java.lang.reflect.Field;

public class CommonUtils {

    /**
     * The value of the field called name in an R class, e.g. ("cover_1", R.drawable.class); -1
     * when there is no such field.
     */
    public static int getResId(String name, Class<?> rClass) {
        try {
            Field field = rClass.getDeclaredField(name);
            return field.getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the first occurrence of part in the view's text in bold.
     */
    public static void setHighLightedText(TextView textView, String part) {
        String text = textView.getText().toString();
        int start = text.indexOf(part);
        if (start < 0) {
            return;
        }
        Spannable spannable = new SpannableString(text);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + part.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }
}
