package com.melrolio.BillyGrahamFreeApp;

import android.view.ContextMenu;

/**
 * What a list row tells its screen: a tap, and a long press that builds the row's context menu.
 */
public final class ListItemCallbacks {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void createContextMenu(ContextMenu menu, int position);
    }
}
