package insets;

/**
 * Window insets handed to ActivityDelegate.computeInsets.
 */
public class WindowInsetsInfo {
}
