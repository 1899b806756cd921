package lifecycle;

import com.bumptech.glide.manager.LifecycleListener;

/**
 * Glide's lifecycle listener under this package's own name.
 */
public interface LifecycleHooks extends LifecycleListener {
}
