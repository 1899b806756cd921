/*
 * Receives a target's width and height; BaseTarget calls it at once with fixed values.
 */
package target;

public interface SizeReadyCallback {
    void onSizeReady(int width, int height);
}
