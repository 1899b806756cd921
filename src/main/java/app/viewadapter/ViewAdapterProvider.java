package app.viewadapter;

/**
 * Finds the adapter for a view class, besides telling which views are adapted.
 */
public interface ViewAdapterProvider extends ViewFilter {

    /**
     * Returns the adapter used for views of the given class.
     */
    ViewAdapter findAdapter(Class cls);
}
