/*
 * Static helpers shared across the app. They close resources quietly, average timestamp lists,
 * convert TickerType sets to and from name strings, and grey out, tint and size image views. They
 * also compute note frequencies, MD5 hex checksums and the versioned service name that network
 * discovery matches through checkVersion. The view helpers read Config and ContextSingletons, so
 * they need those to be set up first.
 */
package mnlk.bandtronome.util;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mnlk.bandtronome.BandtronomeActivity;
import mnlk.bandtronome.ContextSingletons;
import mnlk.bandtronome.R;
import mnlk.bandtronome.metronome.ticker.TickerType;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Nulls and non-closeable objects are skipped, and an IOException from one object does not
     * stop the others from being closed.
     */
    public static void tryClose(final Object... objects) {
        for (Object o : objects) {
            if (o == null) continue;

            try {
                if (o instanceof Closeable)
                    ((Closeable) o).close();

                else if (o instanceof Socket)
                    ((Socket) o).close();

                else if (o instanceof ServerSocket)
                    ((ServerSocket) o).close();

            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Mean gap between consecutive entries in iteration order, using integer division; for example
     * [100, 250, 400] gives (150 + 150) / 2 = 150. The sum telescopes to last minus first, and
     * fewer than two entries give 0.
     */
    public static long getAverageDifference(final Collection<Long> times) {

        if (times.size() <= 1) return 0L;

        Long lastTime = null;
        long sum = 0L;

        for (Long time : times) {
            if (lastTime != null) {
                sum += (time - lastTime);
            }
            lastTime = time;
        }
        return sum / (times.size() - 1);
    }

    /**
     * Averages the pairwise offsets t2[i] - t1[i]; for example t1 = [0, 10] and t2 = [5, 25] give
     * (5 + 15) / 2 = 10. Lists of different sizes, or with fewer than two entries, give 0.
     */
    public static long getAverageDifferenceBetweenLists(final List<Long> t1, final List<Long> t2) {

        if (t1.size() <= 1 || t1.size() != t2.size()) return 0L;

        long sum = 0L;

        for (int i = 0; i < t1.size(); i++) {
            sum += (t2.get(i) - t1.get(i));
        }
        return sum / t1.size();
    }

    public static Set<String> toStringSet(final Set<TickerType> tickerTypeSet) {
        Set<String> strings = new HashSet<>();
        for (TickerType t : tickerTypeSet) {
            strings.add(t.name());
        }
        return strings;
    }

    /**
     * Reverse of toStringSet; TickerType.valueOf throws IllegalArgumentException for a name that
     * is not a constant.
     */
    public static Set<TickerType> fromStringSet(final Set<String> strings) {
        Set<TickerType> tickerTypes = new HashSet<>();

        for (String s : strings) {
            tickerTypes.add(TickerType.valueOf(s));
        }
        return tickerTypes;
    }

    public static void setImageButtonEnabled(boolean enabled, ImageButton imageButton, int drawableId) {
        imageButton.setEnabled(enabled);
        Drawable drawable = ContextSingletons.getInstance().getResources().getDrawable(drawableId);
        // A disabled button shows a grey silhouette of the same drawable instead of a separate
        // image.
        imageButton.setImageDrawable(enabled ? drawable : convertDrawableToGrayScale(drawable));
    }

    public static Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null)
            return null;

        // mutate() stops the filter from spreading to other drawables that share the same loaded
        // resource state.
        Drawable res = drawable.mutate();
        // SRC_IN paints every opaque pixel grey while keeping the alpha, so only the shape stays
        // visible.
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return res;
    }

    /**
     * Tone 69 (A4) is 440 Hz and each step is one semitone. Example: 81 gives 880 Hz, 57 gives 220 Hz.
     */
    public static double getFrequencyForTone(final int midiTone) {
        return Constants.STANDARD_PITCH * Math.pow(2.0, (((double) midiTone - 69) / 12));
    }

    /**
     * MD5 of the UTF-8 bytes as lowercase hex; the literal "error" is returned only if MD5 is
     * unavailable.
     */
    public static String checksum(String input) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(
                    input.getBytes(Charset.forName("utf-8"))));

        } catch (NoSuchAlgorithmException e) {
            // md5 will always be present, this is just required stub
        }
        return "error";
    }

    public static String toHex(byte[] digest) {
        StringBuilder hash = new StringBuilder();

        for (int i = 0; i < digest.length; i++) {
            // OR-ing in 0x100 forces three hex digits so that the substring keeps a leading zero;
            // for example 0x0A becomes "10a" and then "0a".
            hash.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1,3));
        }

        return hash.toString();
    }

    public static boolean checkVersion(final String nsdServiceName) {
        // Expects names shaped like those from getCommonServerName: "bandtronome on X [3_1.2]"
        // gives "3_1.2]" after the last '[' and then "3" before the first '_'.
        String[] splitByBrackets = nsdServiceName.split("\\[");

        if (splitByBrackets.length == 1) {
            // a name without version tag is not for us
            return false;
        }

        String versionPart = splitByBrackets[splitByBrackets.length -1];
        String majorVersion = versionPart.split("_")[0];

        try {
            // A tag without '_', such as "[3]", leaves "3]", which fails to parse and so returns
            // false.
            return Integer.parseInt(majorVersion) == Constants.NETWORK_API_VERSION;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    public static String getCommonServerName(final BandtronomeActivity activity) {
        // The hard-coded major part 3 is what checkVersion compares against
        // Constants.NETWORK_API_VERSION on the receiving side.
        return "bandtronome on " + Build.MODEL + " [3_" + activity.getVersionName() + "]";
    }

    public static void noop() {
    }

    public static void sleep(long millis) {
        try {
            // An interruption is only logged, so the caller continues as if the full sleep had
            // elapsed.
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException in connect", e);
        }
    }

    public static void updateSubdivisionImage(final ImageView imageView, final int subdivisions,
                                              int defaultHeight, int tripletHeight) {
        // Values outside 1 to 6 leave the image and the height unchanged. Triplet-style notes (3,
        // 5, 6) use tripletHeight. The height is scaled and rounded to the nearest pixel, for
        // example 24 * 1.5 + 0.5 = 36.5, which truncates to 36.
        switch (subdivisions) {
            case 1:
                imageView.setImageResource(R.drawable.note_quarter_white);
                imageView.getLayoutParams().height = (int) (defaultHeight * Config.gui_scale + 0.5f);
                break;
            case 2:
                imageView.setImageResource(R.drawable.note_eighth_white);
                imageView.getLayoutParams().height = (int) (defaultHeight * Config.gui_scale + 0.5f);
                break;
            case 3:
                imageView.setImageResource(R.drawable.note_triplet_white);
                imageView.getLayoutParams().height = (int) (tripletHeight * Config.gui_scale + 0.5f);
                break;
            case 4:
                imageView.setImageResource(R.drawable.note_sixteenth_white);
                imageView.getLayoutParams().height = (int) (defaultHeight * Config.gui_scale + 0.5f);
                break;
            case 5:
                imageView.setImageResource(R.drawable.note_quintuplet_white);
                imageView.getLayoutParams().height = (int) (tripletHeight * Config.gui_scale + 0.5f);
                break;
            case 6:
                imageView.setImageResource(R.drawable.note_sextuplet_white);
                imageView.getLayoutParams().height = (int) (tripletHeight * Config.gui_scale + 0.5f);
                break;
        }
    }

    /**
     * Resolves a theme attribute to the drawable it points to in the current theme, or -1 if the
     * theme does not set it.
     */
    public static int getStyledDrawableId(int resId) {
        TypedArray a = ContextSingletons.getInstance().getTheme()
                .obtainStyledAttributes(new int[]{resId});
        int id = a.getResourceId(0, -1);
        // The TypedArray must be recycled after use, so the id is copied out first.
        a.recycle();
        return id;
    }

    public static int getUpdatedSubdivisionsIfRequired(int subdivisions, int beatUnit) {
        // For example (3, 8) and (1, 8) give 2, (4, 8) stays 4, and (3, 4) stays 3.
        if (beatUnit == 8 && subdivisions % 2 != 0) {
            // an odd number of subdivisions is replaced by 2 on an 8 beat unit
            return 2;
        }
        return subdivisions;
    }

    public static void tintImageViews(final ImageView... imageViews) {
        for (ImageView iv : imageViews) {
            // MULTIPLY darkens each icon pixel by the configured tint rather than replacing its
            // colour.
            iv.setColorFilter(Config.main_icon_tint, PorterDuff.Mode.MULTIPLY);
        }
    }


}
