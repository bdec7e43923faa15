/*
 * Single-method callback with no arguments and no result.
 */
package britera.free_dowloads.interfaces;

public interface OnAdRemove {

    void onAdRemove();
}
