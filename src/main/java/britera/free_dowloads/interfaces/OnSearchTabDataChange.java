/*
 * Callback that receives a keyword string whenever it changes.
 */
package britera.free_dowloads.interfaces;

public interface OnSearchTabDataChange {

    void onChange(String keyword);
}
