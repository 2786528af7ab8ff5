package au.jallemex.app.interfaces;

/**
 * Marks a page of the new booking wizard that handles the back button itself.
 */
public interface IOnBackPressedFragment {
}
