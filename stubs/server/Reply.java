// Stand-in for the company's web service (not to be had): what an endpoint answers when it is not plain
// JSON with status 200 — a page, a file, or an error status.
package server;

import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;

public class Reply {

    public final int status;
    public final String contentType;
    public final byte[] body;
    /** A Set-Cookie header to send with it, or null. */
    public String cookie;

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    public static Reply json(int status, JsonElement json) {
        return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A plain HTML page with a title and a body given as HTML. */
    public static Reply html(String title, String bodyHtml) {
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head>\n<body>\n<h1>"
                + escape(title) + "</h1>\n" + bodyHtml + "\n</body></html>\n";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply file(String contentType, byte[] bytes) {
        return new Reply(200, contentType, bytes);
    }

    /** 404 with a JSON error naming what is missing, so an endpoint nobody wrote yet is visible. */
    public static Reply notFound(String what) {
        return json(404, Json.obj("authrezed", false, "type", "error", "msg", "Not found: " + what));
    }

    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
