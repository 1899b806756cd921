package functions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Called with one element, such as one a channel could not deliver.
 */
public interface UnaryFunction extends Function1<Object, Unit> {
}
