package app.locale;

public interface ResultCallback<T> {
    /**
     * Handles the result of an operation
     *
     * @param result  the result
     * @param success true in case of success false otherwise
     * @param error   appropriate error
     */
    void onResult(T result, boolean success, Exception error);
}
