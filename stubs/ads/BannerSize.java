// Stand-in for the ad SDK's banner sizes (ad service, imported as ads.BannerSize): the seven sizes
// AdView maps from JavaScript.
package ads;

public enum BannerSize {
    BANNER, FULL_BANNER, LARGE_BANNER, MEDIUM_RECTANGLE, LEADERBOARD, SMART_BANNER, FLUID
}
