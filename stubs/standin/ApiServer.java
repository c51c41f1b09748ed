/*
 * Stand-in, not part of the app: the app's API server (ServerConnection's
 * https://www.dealguide.example/m/android.php?r=<route>), which can't be had here. An HTTPS server
 * on a free loopback port (LoopbackHttps) that computes every answer from the data file
 * stubs/standin/api-data.json: types, categories, store lists by type and category, a store's
 * offers, local stores by distance from a point or zip with paging keys, local store offers, the
 * featured section (favourites first), favourites and offer feedback. It also serves the images
 * (stubs/standin/img/) and offer pages the data names. Per run it keeps each device's favourites
 * and push token, and the local searches behind the paging keys. Errors come back as
 * {"errors":[...]}: with 200 for a missing or unknown parameter, 404 for an unknown route, 405 for
 * a wrong method, 503 while set unavailable. ApiServer.start() returns the "host:port" for the
 * cs.api.host setting.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    public static final int PAGE_SIZE = 4;
    public static final int SECTION_SIZE = 3;
    private static final List<String> ROUTES = Arrays.asList("initialize", "category_list", "local_category_list",
            "store_list", "category_store_list", "store_full_offer_list", "local_store_list", "local_store_offer_list",
            "featured_section", "set_favorite", "offer_success");
    private static final Pattern KEY = Pattern.compile("s(\\d+)p(\\d+)");

    private static HttpsServer server;
    private static ApiServer api;
    private static volatile boolean available = true;

    private final File dir;
    private final JsonObject data;
    private final Map<String, Set<String>> favorites = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Map<String, List<String>> outcomes = new HashMap<>();
    private final List<Search> searches = new ArrayList<>();

    /** A local search: centre, radius in miles, optional category and name query. */
    private static final class Search {
        double latitude, longitude;
        int miles;
        String categoryId, query;
    }

    private ApiServer(File dir) throws IOException {
        this.dir = dir;
        try (Reader in = Files.newBufferedReader(new File(dir, "api-data.json").toPath())) {
            data = new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** Starts the stand-in once per run (fresh state) and returns its "host:port". */
    public static synchronized String start() throws IOException {
        if (server == null) {
            api = new ApiServer(new File(LoopbackHttps.keystore().getParentFile(), "standin"));
            server = LoopbackHttps.start(exchange -> api.handle(exchange));
        }
        available = true;
        return LoopbackHttps.authority(server);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** While false, every API request answers 503, as a server down for maintenance does. */
    public static void setAvailable(boolean value) {
        available = value;
    }

    /** The merchant ids the server keeps as a device's favourites. */
    public static synchronized Set<String> favoritesOf(String identifier) {
        return new HashSet<>(api.favorites.getOrDefault(identifier, new HashSet<>()));
    }

    public static synchronized String pushTokenOf(String identifier) {
        return api.pushTokens.get(identifier);
    }

    /** The outcomes reported for an offer ("yes", "no", "didnottry"), oldest first. */
    public static synchronized List<String> outcomesOf(String offerId) {
        return new ArrayList<>(api.outcomes.getOrDefault(offerId, new ArrayList<>()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        File image = new File(dir, path.substring(1));
        if (path.equals("/m/android.php")) {
            int status = 200;
            JsonObject answer;
            Map<String, String> q = new HashMap<>();
            q.putAll(LoopbackHttps.query(exchange.getRequestURI().getRawQuery()));
            String route = q.getOrDefault("r", "");
            if (!available) {
                status = 503;
                answer = errors("The service is down for maintenance.");
            } else if (!ROUTES.contains(route)) {
                status = 404;
                answer = errors("Unknown request \"" + route + "\".");
            } else if (!exchange.getRequestMethod().equals(route.equals("initialize") ? "POST" : "GET")) {
                status = 405;
                answer = errors("Method " + exchange.getRequestMethod() + " not allowed for " + route + ".");
            } else {
                try {
                    synchronized (ApiServer.class) {
                        answer = answer(route, q, exchange, host);
                    }
                } catch (IllegalArgumentException e) {
                    answer = errors(e.getMessage());
                }
            }
            LoopbackHttps.sendJson(exchange, status, answer.toString());
        } else if (path.matches("/img/[\\w.-]+\\.png") && image.isFile()) {
            LoopbackHttps.send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
        } else if (path.startsWith("/offer/") && findOffer(path.substring(7)) != null) {
            JsonObject offer = findOffer(path.substring(7));
            String html = "<html><body><h1>" + text(offer, "blurb") + "</h1><p>" + text(offer, "offer") + "</p></body></html>";
            LoopbackHttps.send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            LoopbackHttps.sendJson(exchange, 404, errors("Not found: " + path).toString());
        }
    }

    private JsonObject answer(String route, Map<String, String> q, HttpExchange exchange, String host) throws IOException {
        JsonObject out = new JsonObject();
        switch (route) {
            case "initialize": {
                String body = new String(LoopbackHttps.body(exchange), StandardCharsets.UTF_8);
                // The closing delimiter follows the last value after one CRLF more than RFC 2046 has.
                Matcher token = Pattern.compile("name=\"push_token\"\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)(?:\r\n)+--", Pattern.DOTALL).matcher(body);
                pushTokens.put(require(q, "identifier"), token.find() ? token.group(1) : "");
                out.addProperty("mobile_type", text(data, "mobile_type"));
                out.addProperty("online_type", text(data, "online_type"));
                return out;
            }
            case "category_list": {
                String type = type(q);
                out.add("categories", categories(host, o -> text(o, "type").equals(type), m -> true));
                return out;
            }
            case "local_category_list":
                out.add("categories", categories(host, o -> text(o, "type").equals("local"), m -> m.getAsJsonArray("locations").size() > 0));
                return out;
            case "store_list": {
                String type = type(q);
                String favoriteIds = q.getOrDefault("favorites", "");
                favorites.put(require(q, "identifier"), new HashSet<>(favoriteIds.isEmpty() ? List.of() : Arrays.asList(favoriteIds.split(","))));
                return storeSections(type, "0", host);
            }
            case "category_store_list": {
                String categoryId = require(q, "category_id");
                if (!categoryId.equals("0")) {
                    category(categoryId);
                }
                return storeSections(type(q), categoryId, host);
            }
            case "store_full_offer_list": {
                JsonObject merchant = merchant(require(q, "merchant_id"));
                JsonObject offers = new JsonObject();
                for (String type : new String[]{text(data, "mobile_type"), text(data, "online_type")}) {
                    offers.add(type, offers(merchant, type, host));
                }
                out.addProperty("name", text(merchant, "name"));
                out.addProperty("merchant_id", text(merchant, "merchant_id"));
                out.addProperty("logo", url(host, text(merchant, "logo")));
                out.add("offers", offers);
                return out;
            }
            case "local_store_list":
                return localStores(q, host);
            case "local_store_offer_list": {
                JsonObject merchant = merchant(require(q, "merchant_id"));
                String geoId = require(q, "geo_id");
                for (JsonElement location : merchant.getAsJsonArray("locations")) {
                    if (text(location.getAsJsonObject(), "geo_id").equals(geoId)) {
                        out = localStore(merchant, location.getAsJsonObject(), host, Double.NaN);
                        out.add("offers", offers(merchant, "local", host));
                        return out;
                    }
                }
                throw new IllegalArgumentException("Unknown geo_id \"" + geoId + "\" for this merchant.");
            }
            case "featured_section":
                return featured(q, host);
            case "set_favorite": {
                String merchantId = text(merchant(require(q, "merchant_id")), "merchant_id");
                String action = require(q, "action");
                Set<String> set = favorites.computeIfAbsent(require(q, "identifier"), k -> new HashSet<>());
                if (action.equals("subscribe")) {
                    set.add(merchantId);
                } else if (action.equals("unsubscribe")) {
                    set.remove(merchantId);
                } else {
                    throw new IllegalArgumentException("Unknown action \"" + action + "\".");
                }
                out.addProperty("success", 1);
                return out;
            }
            default: { // offer_success
                if (findOffer(require(q, "offer_id")) == null) {
                    throw new IllegalArgumentException("Unknown offer \"" + q.get("offer_id") + "\".");
                }
                String worked = require(q, "worked");
                String message = worked.equals("yes") ? "Great! Thanks for letting us know."
                        : worked.equals("no") ? "Sorry it didn't work. We'll look into this offer."
                        : worked.equals("didnottry") ? "Thanks. Let us know how it goes next time." : null;
                if (message == null) {
                    throw new IllegalArgumentException("Unknown outcome \"" + worked + "\".");
                }
                outcomes.computeIfAbsent(q.get("offer_id"), k -> new ArrayList<>()).add(worked);
                out.addProperty("message", message);
                return out;
            }
        }
    }

    /** "All" first, then each category that has matching offers, with its count. */
    private JsonArray categories(String host, Predicate<JsonObject> offerMatches, Predicate<JsonObject> merchantMatches) {
        JsonArray list = new JsonArray();
        JsonObject all = new JsonObject();
        all.addProperty("name", "All");
        list.add(all);
        int total = 0;
        for (JsonElement c : data.getAsJsonArray("categories")) {
            String id = text(c.getAsJsonObject(), "category_id");
            int count = 0;
            for (JsonObject merchant : merchants(id)) {
                if (merchantMatches.test(merchant)) {
                    for (JsonElement offer : merchant.getAsJsonArray("offers")) {
                        count += offerMatches.test(offer.getAsJsonObject()) ? 1 : 0;
                    }
                }
            }
            if (count > 0) {
                list.add(category(c.getAsJsonObject(), id, host, count));
                total += count;
            }
        }
        list.set(0, category(all, "0", host, total));
        return list;
    }

    private JsonObject category(JsonObject c, String id, String host, int count) {
        JsonObject out = new JsonObject();
        out.addProperty("name", text(c, "name"));
        out.addProperty("category_id", id);
        out.addProperty("logo", url(host, c.has("logo") ? text(c, "logo") : "category.png"));
        out.addProperty("num_offers", count);
        return out;
    }

    /** The stores with offers of a type, in "#" and A-Z sections, by name. */
    private JsonObject storeSections(String type, String categoryId, String host) {
        Map<String, JsonArray> sections = new TreeMap<>();
        List<JsonObject> merchants = merchants(categoryId);
        merchants.sort(Comparator.comparing(m -> text(m, "name").toLowerCase(Locale.US)));
        for (JsonObject merchant : merchants) {
            int count = offers(merchant, type, host).size();
            if (count > 0) {
                char first = Character.toUpperCase(text(merchant, "name").charAt(0));
                String key = first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
                JsonObject store = new JsonObject();
                store.addProperty("merchant_id", text(merchant, "merchant_id"));
                store.addProperty("name", text(merchant, "name"));
                store.addProperty("num_offers", count);
                store.addProperty("logo", url(host, text(merchant, "logo")));
                sections.computeIfAbsent(key, k -> new JsonArray()).add(store);
            }
        }
        JsonObject out = new JsonObject();
        sections.forEach(out::add);
        return out;
    }

    /** One page of the local stores within the search's radius, nearest first. */
    private JsonObject localStores(Map<String, String> q, String host) {
        Search search;
        int page = 0;
        if (q.containsKey("search_key")) {
            Matcher key = KEY.matcher(q.get("search_key"));
            if (!key.matches() || Integer.parseInt(key.group(1)) >= searches.size()) {
                throw new IllegalArgumentException("Unknown search_key \"" + q.get("search_key") + "\".");
            }
            search = searches.get(Integer.parseInt(key.group(1)));
            page = Integer.parseInt(key.group(2));
        } else {
            search = new Search();
            if (q.containsKey("latitude") && q.containsKey("longitude")) {
                search.latitude = number(q, "latitude");
                search.longitude = number(q, "longitude");
            } else if (q.containsKey("zip")) {
                JsonArray zip = data.getAsJsonObject("zips").getAsJsonArray(q.get("zip"));
                if (zip == null) {
                    throw new IllegalArgumentException("Unknown zip \"" + q.get("zip") + "\".");
                }
                search.latitude = zip.get(0).getAsDouble();
                search.longitude = zip.get(1).getAsDouble();
            } else {
                throw new IllegalArgumentException("Missing latitude and longitude, or zip.");
            }
            search.miles = (int) number(q, "distance");
            if (search.miles < 1 || search.miles > 15) {
                throw new IllegalArgumentException("distance must be 1 to 15 miles.");
            }
            search.categoryId = q.get("category_id");
            if (search.categoryId != null) {
                category(search.categoryId);
            }
            search.query = q.get("query");
            searches.add(search);
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject merchant : merchants(search.categoryId == null ? "0" : search.categoryId)) {
            if (search.query == null || text(merchant, "name").toLowerCase(Locale.US).contains(search.query.toLowerCase(Locale.US))) {
                for (JsonElement location : merchant.getAsJsonArray("locations")) {
                    double miles = miles(search, location.getAsJsonObject());
                    if (miles <= search.miles) {
                        found.add(localStore(merchant, location.getAsJsonObject(), host, miles));
                    }
                }
            }
        }
        found.sort(Comparator.comparingDouble(s -> s.get("miles").getAsDouble()));
        int from = Math.min(page * PAGE_SIZE, found.size());
        int to = Math.min(from + PAGE_SIZE, found.size());
        boolean hasNext = to < found.size();
        int index = searches.indexOf(search);

        JsonObject results = new JsonObject();
        results.addProperty("latitude", search.latitude);
        results.addProperty("longitude", search.longitude);
        // Complete within this radius: the farthest store so far while more pages follow.
        results.addProperty("result_radius", hasNext ? found.get(to - 1).get("miles").getAsDouble() : search.miles);
        results.addProperty("has_prev", page > 0 ? 1 : 0);
        results.addProperty("has_next", hasNext ? 1 : 0);
        if (page > 0) {
            results.addProperty("prev_key", "s" + index + "p" + (page - 1));
        }
        results.addProperty("current_key", "s" + index + "p" + page);
        if (hasNext) {
            results.addProperty("next_key", "s" + index + "p" + (page + 1));
        }
        JsonArray merchants = new JsonArray();
        for (JsonObject store : found.subList(from, to)) {
            store.remove("miles");
            merchants.add(store);
        }
        JsonObject out = new JsonObject();
        out.add("results", results);
        out.add("merchants", merchants);
        return out;
    }

    private JsonObject localStore(JsonObject merchant, JsonObject location, String host, double miles) {
        JsonObject out = new JsonObject();
        out.addProperty("name", text(merchant, "name"));
        out.addProperty("merchant_id", text(merchant, "merchant_id"));
        out.addProperty("num_offers", offers(merchant, "local", host).size());
        out.addProperty("logo", url(host, text(merchant, "logo")));
        for (String key : new String[]{"latitude", "longitude"}) {
            out.add(key, location.get(key));
        }
        if (!Double.isNaN(miles)) {
            out.addProperty("miles", miles);
            out.addProperty("distance", String.format(Locale.US, "%.1f mi", miles));
        }
        out.addProperty("geo_id", text(location, "geo_id"));
        // Only stores with offers in the store lists can be favourites: 1 or 0.
        boolean listed = offers(merchant, text(data, "mobile_type"), host).size() + offers(merchant, text(data, "online_type"), host).size() > 0;
        out.addProperty("can_favorite", listed ? 1 : 0);
        for (String key : new String[]{"address", "address2", "city", "state", "zip", "phone"}) {
            out.add(key, location.get(key));
        }
        return out;
    }

    /** Promotions and sections; the favourites' merchants come first. */
    private JsonObject featured(Map<String, String> q, String host) {
        number(q, "latitude");
        number(q, "longitude");
        Set<String> favoriteIds = new HashSet<>(Arrays.asList(q.getOrDefault("favorites", "").split(",")));
        Comparator<JsonObject> favoritesFirst = Comparator.comparing(o -> !favoriteIds.contains(text(o, "merchant_id")));

        List<JsonObject> promotions = new ArrayList<>();
        data.getAsJsonArray("promotions").forEach(p -> promotions.add(p.getAsJsonObject()));
        promotions.sort(favoritesFirst);
        JsonArray top = new JsonArray();
        for (JsonObject p : promotions) {
            JsonObject merchant = merchant(text(p, "merchant_id"));
            JsonObject offer = findOffer(text(p, "offer_id"));
            JsonObject out = new JsonObject();
            out.addProperty("image", url(host, text(p, "image")));
            out.addProperty("merchant_id", text(merchant, "merchant_id"));
            out.addProperty("merchant_logo", url(host, text(merchant, "logo")));
            out.addProperty("name", text(merchant, "name"));
            out.addProperty("offer_id", text(offer, "offer_id"));
            out.addProperty("offer_image", url(host, text(offer, "image")));
            out.addProperty("offer_source", url(host, offer.has("source") ? text(offer, "source") : text(offer, "page_link")));
            out.addProperty("text", text(p, "text"));
            out.addProperty("type", text(offer, "type"));
            out.entrySet().removeIf(entry -> entry.getValue().isJsonNull());
            top.add(out);
        }

        JsonArray sections = new JsonArray();
        for (JsonElement s : data.getAsJsonArray("sections")) {
            JsonObject section = s.getAsJsonObject().deepCopy();
            List<JsonObject> merchants = merchants(text(section, "more_category_id"));
            merchants.sort(favoritesFirst);
            JsonArray offers = new JsonArray();
            for (JsonObject merchant : merchants) {
                offers.addAll(offers(merchant, text(section, "more_type"), host));
            }
            JsonArray shown = new JsonArray();
            for (int i = 0; i < Math.min(SECTION_SIZE, offers.size()); i++) {
                shown.add(offers.get(i));
            }
            section.addProperty("more_icon", url(host, text(section, "more_icon")));
            section.addProperty("has_more", offers.size() > SECTION_SIZE ? "1" : "0");
            section.add("offers", shown);
            sections.add(section);
        }
        JsonObject out = new JsonObject();
        out.add("top_promotion", top);
        out.add("sections", sections);
        return out;
    }

    /** A merchant's offers of a type, each with its merchant's fields. */
    private JsonArray offers(JsonObject merchant, String type, String host) {
        JsonArray list = new JsonArray();
        for (JsonElement e : merchant.getAsJsonArray("offers")) {
            JsonObject o = e.getAsJsonObject();
            if (text(o, "type").equals(type)) {
                JsonObject offer = new JsonObject();
                for (String key : new String[]{"offer_id", "type", "offer", "blurb", "date_end", "code"}) {
                    offer.add(key, o.get(key));
                }
                for (String key : new String[]{"image", "source", "page_link"}) {
                    offer.addProperty(key, url(host, text(o, key)));
                }
                offer.addProperty("merchant_id", text(merchant, "merchant_id"));
                offer.addProperty("merchant_name", text(merchant, "name"));
                offer.addProperty("name", text(merchant, "name"));
                offer.addProperty("merchant_image", url(host, text(merchant, "logo")));
                offer.addProperty("logo", url(host, text(merchant, "logo")));
                offer.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue().isJsonNull());
                list.add(offer);
            }
        }
        return list;
    }

    /** The merchants of a category, "0" for all, in data order. */
    private List<JsonObject> merchants(String categoryId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement m : data.getAsJsonArray("merchants")) {
            JsonArray categories = m.getAsJsonObject().getAsJsonArray("categories");
            if (categoryId.equals("0") || categories.toString().contains("\"" + categoryId + "\"")) {
                list.add(m.getAsJsonObject());
            }
        }
        return list;
    }

    private JsonObject merchant(String merchantId) {
        for (JsonObject merchant : merchants("0")) {
            if (text(merchant, "merchant_id").equals(merchantId)) {
                return merchant;
            }
        }
        throw new IllegalArgumentException("Unknown merchant_id \"" + merchantId + "\".");
    }

    private JsonObject category(String categoryId) {
        for (JsonElement c : data.getAsJsonArray("categories")) {
            if (text(c.getAsJsonObject(), "category_id").equals(categoryId)) {
                return c.getAsJsonObject();
            }
        }
        throw new IllegalArgumentException("Unknown category_id \"" + categoryId + "\".");
    }

    private JsonObject findOffer(String offerId) {
        for (JsonObject merchant : merchants("0")) {
            for (JsonElement offer : merchant.getAsJsonArray("offers")) {
                if (text(offer.getAsJsonObject(), "offer_id").equals(offerId)) {
                    return offer.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private String type(Map<String, String> q) {
        String type = require(q, "type");
        if (!type.equals(text(data, "mobile_type")) && !type.equals(text(data, "online_type"))) {
            throw new IllegalArgumentException("Unknown type \"" + type + "\".");
        }
        return type;
    }

    private static String require(Map<String, String> q, String name) {
        String value = q.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing parameter \"" + name + "\".");
        }
        return value;
    }

    private static double number(Map<String, String> q, String name) {
        try {
            return Double.parseDouble(require(q, name));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Parameter \"" + name + "\" must be a number.");
        }
    }

    /** Great-circle distance in miles. */
    private static double miles(Search search, JsonObject location) {
        double lat1 = Math.toRadians(search.latitude), lat2 = Math.toRadians(location.get("latitude").getAsDouble());
        double dLat = lat2 - lat1, dLng = Math.toRadians(location.get("longitude").getAsDouble() - search.longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    /** An image name or a path of the data as a URL of this server; null stays null. */
    private static String url(String host, String name) {
        if (name == null) {
            return null;
        }
        return "https://" + host + (name.startsWith("/") ? name : "/img/" + name);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static JsonObject errors(String message) {
        JsonArray list = new JsonArray();
        list.add(message);
        JsonObject out = new JsonObject();
        out.add("errors", list);
        return out;
    }
}
