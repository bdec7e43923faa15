/*
 * Single-method callback with no arguments, run when more items are wanted.
 */
package britera.free_dowloads.interfaces;

public interface OnLoadMoreListener {

    void onLoadMore();

}
