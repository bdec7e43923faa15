// Stand-in for the equalizer library's EqualizerFragment: a screen built in code with one slider
// per band of an android.media.audiofx.Equalizer on the given audio session. Moving a slider sets
// that band's level; the equalizer is enabled while the screen exists and released on destroy.
package equalizer;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class EqualizerFragment extends Fragment {
    private static final String TAG = "EqualizerFragment";
    private static final String ARG_ACCENT_COLOR = "accentColor";
    private static final String ARG_AUDIO_SESSION_ID = "audioSessionId";

    private Equalizer equalizer;

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        int accentColor = args.getInt(ARG_ACCENT_COLOR, Color.BLUE);
        int audioSessionId = args.getInt(ARG_AUDIO_SESSION_ID, 0);
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(16 * density);

        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, padding);
        // Keeps touches from reaching the screen underneath.
        root.setClickable(true);

        if (equalizer == null) {
            try {
                equalizer = new Equalizer(0, audioSessionId);
                equalizer.setEnabled(true);
            } catch (RuntimeException e) {
                Log.e(TAG, "No equalizer for audio session " + audioSessionId, e);
                equalizer = null;
            }
        }
        if (equalizer == null) {
            return root;
        }

        short[] range = equalizer.getBandLevelRange();
        short minLevel = range[0];
        short maxLevel = range[1];
        short bands = equalizer.getNumberOfBands();
        ColorStateList tint = ColorStateList.valueOf(accentColor);
        for (short band = 0; band < bands; band++) {
            final short bandIndex = band;

            TextView label = new TextView(requireContext());
            label.setText((equalizer.getCenterFreq(band) / 1000) + " Hz");
            label.setTextColor(Color.DKGRAY);
            root.addView(label);

            SeekBar seekBar = new SeekBar(requireContext());
            seekBar.setMax(maxLevel - minLevel);
            seekBar.setProgress(equalizer.getBandLevel(band) - minLevel);
            seekBar.setProgressTintList(tint);
            seekBar.setThumbTintList(tint);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (equalizer != null) {
                        equalizer.setBandLevel(bandIndex, (short) (progress + minLevel));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            root.addView(seekBar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    @Override
    public void onDestroy() {
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        super.onDestroy();
    }

    public static class Builder {
        private int accentColor = Color.BLUE;
        private int audioSessionId;

        private Builder() {
        }

        public Builder setAccentColor(int accentColor) {
            this.accentColor = accentColor;
            return this;
        }

        public Builder setAudioSessionId(int audioSessionId) {
            this.audioSessionId = audioSessionId;
            return this;
        }

        public EqualizerFragment build() {
            Bundle args = new Bundle();
            args.putInt(ARG_ACCENT_COLOR, accentColor);
            args.putInt(ARG_AUDIO_SESSION_ID, audioSessionId);
            EqualizerFragment fragment = new EqualizerFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }
}
