package au.jallemex.app;

import android.widget.Filter;

import org.robolectric.annotation.Implements;

/**
 * The device's list filtering for every run (src/test/resources/robolectric.properties): Android's
 * own Filter, which filters on a worker thread and publishes on the main thread; Robolectric's
 * filters on the calling (main) thread, where the Places lookups the app awaits refuse to block.
 */
@Implements(Filter.class)
public class WorkerThreadFilter {
}
