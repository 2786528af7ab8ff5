// Stand-in for the company's web service (not to be had): the table of paths and the handlers the
// endpoint groups register for them.
package server;

import java.util.LinkedHashMap;
import java.util.Map;

public class Router {

    /**
     * Answers one request. It returns a JsonElement (sent as JSON, status 200), a Reply, or any other
     * object (turned into JSON with Gson).
     */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    private final Map<String, Handler> calls = new LinkedHashMap<>();
    private final Map<String, Handler> pages = new LinkedHashMap<>();

    /** A web-service call: path is what follows "/webservice/", e.g. "login" or "company/get-flags". */
    public void on(String path, Handler handler) {
        if (calls.put(path, handler) != null) {
            throw new IllegalStateException("Two handlers for webservice/" + path);
        }
    }

    /**
     * Pages and files outside the web service: every path starting with prefix (e.g. "/uploads/");
     * the longest prefix wins, "/" catches the rest.
     */
    public void page(String prefix, Handler handler) {
        pages.put(prefix, handler);
    }

    Handler call(String path) {
        return calls.get(path);
    }

    Handler page(String path) {
        Handler best = null;
        int bestLength = -1;
        for (Map.Entry<String, Handler> e : pages.entrySet()) {
            if (path.startsWith(e.getKey()) && e.getKey().length() > bestLength) {
                best = e.getValue();
                bestLength = e.getKey().length();
            }
        }
        return best;
    }

    public Iterable<String> callPaths() {
        return calls.keySet();
    }
}
