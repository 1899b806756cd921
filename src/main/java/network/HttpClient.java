package network;

import java.util.Map;

/**
 * Takes the tokens a report host answers with (service 15).
 */
public interface HttpClient {

    /**
     * @param isSessionTokens true for the report host's tokens, false for the additional host's
     */
    void storeTokens(Map tokens, boolean isSessionTokens);
}
