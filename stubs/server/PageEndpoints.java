// Stand-in for the company's web service (not to be had): what lives beside it on the same site —
// uploaded files (/uploads/...), the payment pages (/payment/...), the sign-up page (/signUp.php,
// /contractor/index/sign-up) and the office portal pages (every other path), as plain pages that say
// what they are.
package server;

import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class PageEndpoints implements Endpoints {

    @Override
    public void register(Router router, final Store store) {
        router.page("/uploads/", r -> upload(store, r));
        // the app's internet check (MainApplication, internet.check.host) expects an empty 204
        router.page("/generate_204", r -> new Reply(204, "text/plain", new byte[0]));
        router.page("/payment/", r -> page("Payment page", r, paymentText(store, r)));
        Router.Handler signUp = r -> page("Sign up to work with " + store.section("company").get("company_name").getAsString(), r,
                "<p>Fill in your details to apply as a field worker.</p>");
        router.page("/signUp.php", signUp);
        // The customer app's "Work with" row opens it here.
        router.page("/contractor/index/sign-up", signUp);
        router.page("/", r -> portal(store, r));
    }

    private static Object upload(Store store, Request r) throws Exception {
        Path root = store.uploads().toAbsolutePath().normalize();
        Path file = root.resolve(r.path.substring("/uploads/".length())).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            return Reply.notFound(r.path);
        }
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        return Reply.file(type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    private static String paymentText(Store store, Request r) {
        String[] parts = r.path.substring("/payment/".length()).split("/");
        String gateway = parts.length > 0 && !parts[0].isEmpty() ? parts[0] : "payment";
        return "<p>Gateway: " + Reply.escape(gateway) + " (company gateway "
                + Reply.escape(Json.str(store.section("company"), "payment_gateway")) + ")</p>";
    }

    /** An office portal page; it names the office user signed in (access_token or session), if any. */
    private static Object portal(Store store, Request r) {
        Store.Account account = OfficeEndpoints.officeUser(store, r);
        String who = account != null
                ? "<p id=\"signed-in\">Signed in as " + Reply.escape(Json.str(account.record, "display_name")) + "</p>"
                : "<p id=\"signed-in\">Not signed in</p>";
        String path = r.path.equals("/") ? "dashboard" : r.path.substring(1);
        return page("Office portal: " + path, r, who);
    }

    private static Reply page(String title, Request r, String text) {
        StringBuilder body = new StringBuilder(text);
        body.append("\n<div id=\"web-service-response\">").append(Reply.escape(title)).append("</div>\n<ul>\n");
        for (Map.Entry<String, List<String>> e : r.params().entrySet()) {
            if (!e.getKey().equals("access_token")) {
                body.append("<li>").append(Reply.escape(e.getKey())).append(": ").append(Reply.escape(String.join(", ", e.getValue()))).append("</li>\n");
            }
        }
        body.append("</ul>");
        return Reply.html(title, body.toString());
    }
}
