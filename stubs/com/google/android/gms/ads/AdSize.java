// Stand-in for the Google Mobile Ads SDK's AdSize (ad service): the seven sizes AdView maps from
// JavaScript.
package com.google.android.gms.ads;

/**
 * The SDK's AdSize is a class with a width and height, not an enum.
 */
public enum AdSize {
    BANNER, FULL_BANNER, LARGE_BANNER, MEDIUM_RECTANGLE, LEADERBOARD, SMART_BANNER, FLUID
}
