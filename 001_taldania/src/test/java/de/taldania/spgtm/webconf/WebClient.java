/*
 * A scripted browser for the tests. Every response body is stored as the current page, form reads
 * the named form's fields from that page, and submit posts those fields back with the given
 * changes applied, following a redirect with a GET. A CookieManager keeps the session cookie, so a
 * login carries over to later requests on the same client. Calls are therefore ordered: a page
 * must be fetched before a form on it can be submitted.
 */
package de.taldania.spgtm.webconf;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser for the tests: keeps the session cookie, reads the fields of a JSF form from the last
 * page and posts them back with changes, as a browser submits a form.
 */
public class WebClient {

    /**
     * Matches each input tag, self-closing or not, and captures its attribute text.
     */
    private static final Pattern INPUT = Pattern.compile("<input ([^>]*)/?>");
    /**
     * DOTALL lets a select and its options span several lines; group 1 is the name and group 2 the
     * options.
     */
    private static final Pattern SELECT = Pattern.compile("<select [^>]*name=\"([^\"]+)\"[^>]*>(.*?)</select>", Pattern.DOTALL);
    /**
     * Matches only when value comes directly before selected="selected" in the option tag.
     */
    private static final Pattern SELECTED = Pattern.compile("<option value=\"([^\"]*)\" selected=\"selected\"");

    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .connectTimeout(Duration.ofSeconds(10)).build();
    private final String base;
    /**
     * Starts empty, so form and submit need a page fetched first.
     */
    private String page = "";

    public WebClient(int port) {
        base = "http://localhost:" + port;
    }

    public HttpResponse<String> request(HttpRequest.Builder request) throws Exception {
        // Each request gets a 30-second timeout, on top of the 10-second connect timeout.
        return http.send(request.timeout(Duration.ofSeconds(30)).build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpRequest.Builder to(String path) {
        return HttpRequest.newBuilder(URI.create(base + path));
    }

    /** GET a page, following redirects within the application; returns its HTML. */
    public String get(String path) throws Exception {
        HttpResponse<String> response = request(to(path).header("Accept-Language", "en"));
        while (response.statusCode() == 302) {
            // Only the path of Location is used, so redirects always stay on this client's host
            // and port.
            response = request(to(URI.create(response.headers().firstValue("Location").get()).getPath()).header("Accept-Language", "en"));
        }
        page = response.body();
        return page;
    }

    /** The fields that the form formId of the last page submits. */
    public Map<String, String> form(String formId) {
        int start = page.indexOf("<form id=\"" + formId + "\"");
        // The form runs from its opening tag to the first closing form tag after it.
        String form = page.substring(start, page.indexOf("</form>", start));
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher input = INPUT.matcher(form);
        while (input.find()) {
            Map<String, String> attributes = attributes(input.group(1));
            String type = attributes.getOrDefault("type", "text");
            // Named, enabled inputs are kept, except submit buttons and unchecked checkboxes; a
            // missing type counts as text, and hidden inputs go back with the values they had.
            if (attributes.containsKey("name") && !attributes.containsKey("disabled") && !type.equals("submit")
                    && (!type.equals("checkbox") || attributes.containsKey("checked"))) {
                // A checked checkbox is sent as on, whatever its value attribute says.
                fields.put(attributes.get("name"), type.equals("checkbox") ? "on" : attributes.getOrDefault("value", ""));
            }
        }
        Matcher select = SELECT.matcher(form);
        while (select.find()) {
            Matcher selected = SELECTED.matcher(select.group(2));
            // A select with no selected option is left out.
            if (selected.find()) {
                fields.put(select.group(1), selected.group(1));
            }
        }
        return fields;
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher attribute = Pattern.compile("([\\w:]+)=\"([^\"]*)\"").matcher(tag);
        while (attribute.find()) {
            // Only the &amp; entity is unescaped in attribute values.
            attributes.put(attribute.group(1), attribute.group(2).replace("&amp;", "&"));
        }
        return attributes;
    }

    /**
     * Posts the form formId of the last page with the changes (name, value, ...): the button or
     * link to press is one of them. Returns the page shown after it.
     */
    public String submit(String path, String formId, String... changes) throws Exception {
        Map<String, String> fields = form(formId);
        for (int i = 0; i < changes.length; i += 2) {
            // Changes come in name and value pairs; a change overwrites a field of the same name
            // or is added as a new field.
            fields.put(changes[i], changes[i + 1]);
        }
        StringJoiner body = new StringJoiner("&");
        // The LinkedHashMap keeps the fields in page order, with new fields last.
        fields.forEach((name, value) -> body.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "="
                + URLEncoder.encode(value, StandardCharsets.UTF_8)));
        HttpResponse<String> response = request(to(path).header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept-Language", "en").POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        // A redirect after the POST is followed with a GET, and that page becomes the current one.
        if (response.statusCode() == 302) {
            return get(URI.create(response.headers().firstValue("Location").get()).getPath());
        }
        page = response.body();
        return page;
    }

    public String login(String user, String password) throws Exception {
        get("/TMAdmin/login.jsf");
        return submit("/TMAdmin/login.jsf", "login", "login:name", user, "login:password", password, "login:submit", "Log in");
    }
}
