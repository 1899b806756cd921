package transition;

import com.bumptech.glide.request.transition.Transition;

/**
 * Glide's Transition under this package's name; it declares no members of its own.
 */
public interface ResourceTransition<R> extends Transition<R> {
}
