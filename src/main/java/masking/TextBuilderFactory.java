package masking;

import android.graphics.text.MeasuredText;

/**
 * Factory to create MeasuredText builders for the given characters.
 */
public abstract class TextBuilderFactory {

    public static MeasuredText.Builder newBuilder(char[] masked){
        return new MeasuredText.Builder(masked);
    }
}
