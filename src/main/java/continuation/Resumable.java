package continuation;

import kotlin.coroutines.Continuation;

/**
 * A Kotlin continuation typed to Object, so Java can pass it on.
 */
public interface Resumable extends Continuation<Object> {
}
