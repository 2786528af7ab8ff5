package au.jallemex.app.interfaces;

/**
 * Called when the item at a position was deleted.
 */
public interface OnDeleteCallBack {
    void onDelete(int position);
}
