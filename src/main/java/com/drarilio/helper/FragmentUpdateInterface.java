package com.drarilio.helper;

/**
 * A fragment that redraws its items from the cached data when told to.
 */
public interface FragmentUpdateInterface {
    void updateItems();
}
