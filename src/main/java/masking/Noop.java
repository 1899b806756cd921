package masking;

/**
 * Holds a method that intentionally does nothing.
 */
public abstract class Noop {

    public static void warmUp(){
    }
}
