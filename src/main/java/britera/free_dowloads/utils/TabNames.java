/*
 * Names the four main tabs: regular, search, my music and favorites.
 */
package britera.free_dowloads.utils;

/**
 Main tabs
 */

public enum TabNames {
  REGULAR_TAB,
  SEARCH_TAB,
  MY_MUSIC_TAB,
  FAVORITE_TAB
}
