// Stand-in for the ad SDK's load error (ad service, imported as ads.LoadError): a coded failure,
// 0 internal, 1 invalid request, 2 network, 3 no fill.
package ads;

public final class LoadError {
    private final int code;

    public LoadError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
