package res;

/**
 * The styleable arrays of the app's custom views, as aapt orders them in R.
 */
public final class Styleable {
    public static final int[] AspectRatioImageView = com.galtenia.songs.fatnahits.R.styleable.AspectRatioImageView;
}
