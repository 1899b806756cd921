package app.config;

/**
 * How a snapshot is taken: the scale that divides the screen size and the JPEG quality.
 */
public final class ResolutionSpec {

    /**
     * A scale of 2 takes a 1080x1920 screen as 540x960.
     */
    private final int scale;
    private final int quality;

    public ResolutionSpec(int scale, int quality) {
        this.scale = scale;
        this.quality = quality;
    }

    public int getScale() {
        return scale;
    }

    public int getQuality() {
        return quality;
    }
}
