/*
 * Three synchronized collections hold the state per id: the last open or closed value, the layout
 * currently showing that id, and the ids whose drag is locked. bind must run each time a layout is
 * shown for an id. It moves the layout to that id, installs a listener that writes drag results
 * back into the state map, and applies the saved state and lock. closeLayout and lockSwipe update
 * the maps first and then the bound layout, if there is one. An id that is not on screen gets the
 * new state when it is next bound.
 */
package au.jallemex.app.view;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the open/closed and locked state of SwipeRevealLayout rows by item id, so a recycled view
 * shows the state of the item it is bound to.
 */
public class ViewBinderHelper {

    private final Map<String, Integer> mStateMap = Collections.synchronizedMap(new HashMap<String, Integer>());
    private final Map<String, SwipeRevealLayout> mLayoutMap = Collections.synchronizedMap(new HashMap<String, SwipeRevealLayout>());
    /**
     * The lock set outlives rebinding, so lockSwipe works whether it is called before or after
     * bind.
     */
    private final Set<String> mLockedSwipeSet = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Read inside the drag listener. volatile makes a write from another thread visible there.
     */
    private volatile boolean openOnlyOne = false;

    public ViewBinderHelper() {
    }

    /**
     * Links the id to the layout and restores the id's saved state on it without animation.
     */
    public void bind(final SwipeRevealLayout swipeLayout, final String id) {
        // A recycled layout may still be mapped under its previous id. Removing that entry leaves
        // one id per layout, so closeLayout and closeOthers don't act on a row that now shows
        // another item.
        mLayoutMap.values().remove(swipeLayout);
        mLayoutMap.put(id, swipeLayout);

        // Replaces the listener from any earlier bind, since the layout holds a single listener.
        swipeLayout.setDragStateChangeListener(new SwipeRevealLayout.DragStateChangeListener() {
            @Override
            public void onDragStateChanged(int state) {
                mStateMap.put(id, state);
                if (openOnlyOne && state == SwipeRevealLayout.STATE_OPEN) {
                    closeOthers(id, swipeLayout);
                }
            }
        });

        Integer state = mStateMap.get(id);
        // Ids never seen, or saved as closed, are recorded as closed and shown closed.
        if (state != null && state == SwipeRevealLayout.STATE_OPEN) {
            // Without animation, so a recycled row shows its item's state at once.
            swipeLayout.open(false);
        } else {
            mStateMap.put(id, SwipeRevealLayout.STATE_CLOSE);
            swipeLayout.close(false);
        }

        swipeLayout.setLockDrag(mLockedSwipeSet.contains(id));
    }

    /**
     * With true, opening one row closes every other bound row.
     */
    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void lockSwipe(String... id) {
        setLockSwipe(true, id);
    }

    public void closeLayout(final String id) {
        mStateMap.put(id, SwipeRevealLayout.STATE_CLOSE);
        SwipeRevealLayout layout = mLayoutMap.get(id);
        if (layout != null) {
            layout.close(true);
        }
    }

    private void setLockSwipe(boolean lock, String... id) {
        // A null or empty id list does nothing.
        if (id == null || id.length == 0) {
            return;
        }
        for (String s : id) {
            if (lock) {
                mLockedSwipeSet.add(s);
            } else {
                mLockedSwipeSet.remove(s);
            }
            SwipeRevealLayout layout = mLayoutMap.get(s);
            if (layout != null) {
                layout.setLockDrag(lock);
            }
        }
    }

    private void closeOthers(String id, SwipeRevealLayout swipeLayout) {
        // Iterating the views of a synchronized map requires holding that map's own lock.
        synchronized (mStateMap) {
            for (Map.Entry<String, Integer> entry : mStateMap.entrySet()) {
                if (!entry.getKey().equals(id)) {
                    entry.setValue(SwipeRevealLayout.STATE_CLOSE);
                }
            }
        }
        synchronized (mLayoutMap) {
            for (Map.Entry<String, SwipeRevealLayout> entry : mLayoutMap.entrySet()) {
                // Each other row closes with animation. Its close fires its own listener with
                // closed, which stores closed again and does not call closeOthers, since the state
                // is not open.
                if (!entry.getKey().equals(id) && entry.getValue() != swipeLayout) {
                    mStateMap.put(entry.getKey(), SwipeRevealLayout.STATE_CLOSE);
                    entry.getValue().close(true);
                }
            }
        }
    }
}
