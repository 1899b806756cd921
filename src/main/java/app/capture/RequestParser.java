package app.capture;

import app.config.Config;
import app.payload.HttpEvent;
import app.payload.HttpMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reads the parameters that a request to a third-party service carries: the URL's query for every
 * method, and for POST also a form or JSON body. Each parameter is a map {"key":..,"value":..}.
 */
public class RequestParser {

    public interface PayloadParser {
        Collection parse(HttpEvent event, Rule rule);
    }

    private static final List<String> DEFAULT_METHODS = Arrays.asList("GET", "POST");

    private final PayloadParser queryParser = new PayloadParser() {
        @Override
        public Collection parse(HttpEvent event, Rule rule) {
            List<Map> parameters = new ArrayList<>();
            String url = event.getUrl();
            // A null URL, or one without '?', yields no query parameters.
            int query = url == null ? -1 : url.indexOf('?');
            if (query >= 0) {
                // The fragment is cut off: 'a?x=1&y=2#top' reads the query 'x=1&y=2'.
                int fragment = url.indexOf('#', query);
                addForm(url.substring(query + 1, fragment < 0 ? url.length() : fragment), parameters);
            }
            return parameters;
        }
    };

    private final PayloadParser bodyParser = new PayloadParser() {
        @Override
        public Collection parse(HttpEvent event, Rule rule) {
            // A POST lists its query parameters first, then the body's.
            Collection parameters = queryParser.parse(event, rule);
            HttpMessage request = event.getRequest();
            if (request == null || request.getBody() == null) {
                return parameters;
            }
            // Trimmed, so whitespace before '{' still selects JSON; any other body is read as a
            // form.
            String body = new String(request.getBody(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                try {
                    JSONObject json = new JSONObject(body);
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Nested objects and arrays become their JSON text; a JSON null becomes
                        // the string 'null'.
                        parameters.add(parameter(key, String.valueOf(json.get(key))));
                    }
                } catch (JSONException e) {
                    // a truncated or malformed body carries no parameters
                }
            } else {
                addForm(body, parameters);
            }
            return parameters;
        }
    };

    private Set<String> methods = new HashSet<>(DEFAULT_METHODS);

    /** Which HTTP methods are parsed: the section's "methods", GET and POST by default. */
    public void loadConfig(Config thirdParty) {
        Set<String> loaded = new HashSet<>();
        // Names are upper-cased, so 'post' in the configuration enables POST.
        for (Object method : thirdParty.getOrDefault("methods", DEFAULT_METHODS)) {
            loaded.add(String.valueOf(method).toUpperCase(Locale.US));
        }
        methods = loaded;
    }

    /** The parser for this method, or null when the method is not parsed. */
    public PayloadParser getParser(String httpMethod) {
        String method = httpMethod == null ? "" : httpMethod.toUpperCase(Locale.US);
        if (!methods.contains(method)) {
            return null;
        }
        if ("GET".equals(method)) {
            return queryParser;
        }
        // A configured method other than GET or POST passes the set check but still gets no
        // parser.
        return "POST".equals(method) ? bodyParser : null;
    }

    private static void addForm(String form, Collection parameters) {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // 'flag' gives key 'flag' and value ''; 'a=b=c' gives key 'a' and value 'b=c'.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            parameters.add(parameter(decode(key), decode(value)));
        }
    }

    private static String decode(String s) {
        try {
            // '+' decodes to a space; a malformed escape such as '%zz' throws, and the raw text is
            // kept.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Map parameter(String key, String value) {
        Map parameter = new LinkedHashMap();
        parameter.put("key", key);
        parameter.put("value", value);
        return parameter;
    }
}
