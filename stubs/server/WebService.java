// Stand-in for the company's web service (not to be had): a small HTTP server on this machine
// (JDK com.sun.net.httpserver) that answers the app's calls from the Store.
//
// Start it with WebService.start() (a free port) and point RequestWrapper at baseUrl(); or run
// `java server.WebService [port]`, which prints the URL.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

public class WebService {

    /** Every endpoint group; a new group is one more line here. */
    static final Endpoints[] GROUPS = {
            new AccountEndpoints(),
            new BookingSyncEndpoints(),
            new LookupEndpoints(),
            new PageEndpoints(),
            new BookingActionEndpoints(),
            new BookingEditEndpoints(),
            new MoneyEndpoints(),
            new TalkEndpoints(),
            new ProfileEndpoints(),
            new NewBookingEndpoints(),
            new CustomerAccountEndpoints(),
            new CustomerBookingEndpoints(),
            new CustomerMoneyEndpoints(),
            new CustomerTalkEndpoints(),
            new OfficeEndpoints(),
    };

    static final String SERVICE_PREFIX = "/webservice/";

    private final HttpServer server;
    private final Front front;
    private volatile Router router;
    private volatile Store store;
    private final Gson gson = new Gson();

    private WebService(Store store, int port) throws IOException {
        use(store);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        try {
            front = new Front(port, server.getAddress().getPort());
        } catch (IOException e) {
            server.stop(0);
            throw e;
        }
    }

    /** Starts on a free port with the store seeded from the seed file. */
    public static WebService start() throws IOException {
        return start(Store.load(), 0);
    }

    /** Starts on the given port (0: a free one) with the given store. */
    public static WebService start(Store store, int port) throws IOException {
        return new WebService(store, port);
    }

    /** e.g. "http://localhost:41234" (no trailing slash). */
    public String baseUrl() {
        return "http://" + site();
    }

    /** Host and port, the value for RequestWrapper.SITE (with PROTOCOL "http"). */
    public String site() {
        return "localhost:" + front.port();
    }

    public int port() {
        return front.port();
    }

    public Store store() {
        return store;
    }

    /** Serves the given store from now on, every group registered on it afresh. */
    public void use(Store store) {
        Router router = new Router();
        for (Endpoints group : GROUPS) {
            group.register(router, store);
        }
        this.router = router;
        this.store = store;
    }

    public void stop() {
        front.stop();
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WebService service = start(Store.load(), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(service.baseUrl() + "/");
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            Router.Handler handler;
            Request request;
            if (path.startsWith(SERVICE_PREFIX)) {
                String call = path.substring(SERVICE_PREFIX.length());
                while (call.endsWith("/")) {
                    call = call.substring(0, call.length() - 1);
                }
                handler = router.call(call);
                request = new Request(exchange, call);
            } else {
                handler = router.page(path);
                request = new Request(exchange, path);
            }
            if (handler == null) {
                System.err.println("webservice: no endpoint for " + exchange.getRequestMethod() + " " + path);
                reply = Reply.notFound(path);
            } else {
                reply = toReply(handler.handle(request));
                // A portal page opened with the user's access_token keeps them signed in for the pages after it.
                if (!path.startsWith(SERVICE_PREFIX) && reply.cookie == null && store.signedIn(request) != null) {
                    reply.cookie = "session=" + request.get("access_token").trim() + "; Path=/; HttpOnly";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, Json.obj("authrezed", false, "type", "error", "msg", "Server error: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        if (reply.cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", reply.cookie);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
        exchange.close();
    }

    private Reply toReply(Object answer) {
        if (answer instanceof Reply) {
            return (Reply) answer;
        }
        if (answer instanceof JsonElement) {
            return Reply.json(200, (JsonElement) answer);
        }
        return Reply.json(200, gson.toJsonTree(answer));
    }
}
