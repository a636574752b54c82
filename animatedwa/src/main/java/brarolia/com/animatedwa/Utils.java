package brarolia.com.animatedwa;

import android.text.TextUtils;

import java.util.Set;
import java.util.TreeSet;

public class Utils {

    /**
     * The elements in their natural order, joined by commas.
     */
    public static String sortedToString(Set<String> set) {
        return TextUtils.join(",", new TreeSet<String>(set));
    }
}
