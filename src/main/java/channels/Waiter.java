/*
 * Package-private holder of one WaitingCall, fixed at construction; toString prints it inside a
 * WaiterEB(...) label.
 */
package channels;

import waiting.WaitingCall;

final class Waiter {
    public final WaitingCall continuation;

    public Waiter(WaitingCall continuation) {
        this.continuation = continuation;
    }

    public String toString() {
        return "WaiterEB(" + this.continuation + ')';
    }
}
