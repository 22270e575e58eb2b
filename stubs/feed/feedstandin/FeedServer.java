// Stand-in for the agency's public XML feed server (webservices.nextbus.com, which can't be reached
// here). It answers GET /service/publicXMLFeed for the commands the app sends (routeList,
// routeConfig, predictions, vehicleLocations) from its data file <agency>.xml beside this class;
// predictions are computed from the clock and each direction's headway. It listens on a free port
// of this machine, and start() points the JVM's HTTP proxy setting at it, so the app's requests for
// the feed's host reach it unchanged (a proxy gets absolute-URI requests; the path still matches).
package feedstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class FeedServer {
    private static final int PREDICTION_COUNT = 3;
    private static final long MINUTES_BETWEEN_STOPS = 2;

    private final HttpServer server;
    private final Clock clock;

    private FeedServer(HttpServer server, Clock clock) {
        this.server = server;
        this.clock = clock;
    }

    /** Starts the stand-in and sets http.proxyHost / http.proxyPort to it. */
    public static FeedServer start(Clock clock) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        FeedServer feed = new FeedServer(server, clock);
        server.createContext("/service/publicXMLFeed", feed::handle);
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getAddress().getHostAddress());
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return feed;
    }

    /** Stops the stand-in and clears the proxy setting. */
    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try {
            body = answer(query(exchange.getRequestURI().getRawQuery()));
        } catch (IllegalArgumentException e) {
            body = "<Error shouldRetry=\"false\">" + escape(e.getMessage()) + "</Error>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\" ?><body copyright=\"Feed stand-in data\">"
                + body + "</body>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private String answer(Map<String, String> query) {
        Element agency = agency(query.get("a"));
        String command = String.valueOf(query.get("command"));
        StringBuilder out = new StringBuilder();
        if (command.equals("routeList")) {
            for (Element route : children(agency, "route")) {
                out.append("<route").append(attributes(route, "tag", "title")).append("/>");
            }
            return out.toString();
        }
        if (!List.of("routeConfig", "predictions", "vehicleLocations").contains(command)) {
            throw new IllegalArgumentException("Command \"" + command + "\" is not valid.");
        }
        Element route = route(agency, query.get(command.equals("predictions") ? "routeTag" : "r"));
        if (command.equals("routeConfig")) {
            // Only tag and title go on the route, and the terse parameter is never read. The
            // public feed's routeConfig also gives the route's colours and lat/lon bounds, plus
            // path elements unless terse is set.
            out.append("<route").append(attributes(route, "tag", "title")).append(">");
            for (Element stop : children(route, "stop")) {
                out.append("<stop").append(attributes(stop, "tag", "title", "lat", "lon", "stopId")).append("/>");
            }
            for (Element direction : children(route, "direction")) {
                out.append("<direction").append(attributes(direction, "tag", "title", "name"))
                        .append(" useForUI=\"true\">");
                for (Element stop : children(direction, "stop")) {
                    out.append("<stop").append(attributes(stop, "tag")).append("/>");
                }
                out.append("</direction>");
            }
            return out.append("</route>").toString();
        }
        if (command.equals("vehicleLocations")) {
            for (Element vehicle : children(route, "vehicle")) {
                // Every vehicle comes back with secsSinceReport 0, and lastTime is the clock, with
                // any t parameter ignored. The public feed reports each position's age and, given
                // t, only vehicles reported since then.
                out.append("<vehicle").append(attributes(vehicle, "id")).append(" routeTag=\"")
                        .append(escape(route.getAttribute("tag"))).append("\"")
                        .append(attributes(vehicle, "dirTag", "lat", "lon", "predictable", "heading"))
                        .append(" secsSinceReport=\"0\"/>");
            }
            return out.append("<lastTime time=\"").append(clock.millis()).append("\"/>").toString();
        }
        return predictions(agency, route, query.get("stopId"));
    }

    /**
     * Buses leave a direction's first stop every headway minutes, counted from the epoch, and reach
     * each next stop MINUTES_BETWEEN_STOPS later; the next few arrivals at the stop are listed for
     * each direction that serves it.
     */
    private String predictions(Element agency, Element route, String stopId) {
        Element stop = null;
        for (Element candidate : children(route, "stop")) {
            if (candidate.getAttribute("stopId").equals(stopId)) {
                stop = candidate;
            }
        }
        if (stop == null) {
            throw new IllegalArgumentException("Stop \"" + stopId + "\" is not on route " + route.getAttribute("tag") + ".");
        }
        String head = "<predictions agencyTitle=\"" + escape(agency.getAttribute("title")) + "\" routeTitle=\""
                + escape(route.getAttribute("title")) + "\" routeTag=\"" + escape(route.getAttribute("tag"))
                + "\" stopTitle=\"" + escape(stop.getAttribute("title")) + "\" stopTag=\"" + escape(stop.getAttribute("tag")) + "\"";
        StringBuilder out = new StringBuilder();
        String noService = null;
        for (Element direction : children(route, "direction")) {
            List<Element> stops = children(direction, "stop");
            int index = 0;
            while (index < stops.size() && !stops.get(index).getAttribute("tag").equals(stop.getAttribute("tag"))) {
                index++;
            }
            if (index == stops.size()) {
                continue;
            }
            long headway = Long.parseLong(direction.getAttribute("headway")) * 60000L;
            if (headway == 0) {
                noService = noService == null ? direction.getAttribute("title") : noService;
                continue;
            }
            List<String> vehicles = new ArrayList<>();
            for (Element vehicle : children(route, "vehicle")) {
                if (vehicle.getAttribute("dirTag").equals(direction.getAttribute("tag"))) {
                    vehicles.add(vehicle.getAttribute("id"));
                }
            }
            // Arrivals come from headway arithmetic alone, so vehicle positions never move them,
            // unlike the public feed's predictions.
            long now = clock.millis();
            long offset = index * MINUTES_BETWEEN_STOPS * 60000L;
            long trip = Math.floorDiv(now - offset, headway) + 1;
            out.append("<direction title=\"")
                    .append(escape(direction.getAttribute("title"))).append("\">");
            for (int i = 0; i < PREDICTION_COUNT; i++, trip++) {
                long epochTime = trip * headway + offset;
                long seconds = (epochTime - now) / 1000;
                out.append("<prediction epochTime=\"").append(epochTime).append("\" seconds=\"").append(seconds)
                        .append("\" minutes=\"").append(seconds / 60).append("\" isDeparture=\"false\" dirTag=\"")
                        .append(escape(direction.getAttribute("tag"))).append("\" vehicle=\"")
                        .append(vehicles.isEmpty() ? "" : vehicles.get((int) Math.floorMod(trip, (long) vehicles.size())))
                        .append("\" tripTag=\"").append(trip).append("\"/>");
            }
            out.append("</direction>");
        }
        if (out.length() > 0) {
            return head + ">" + out + "</predictions>";
        }
        if (noService != null) {
            return head + " dirTitleBecauseNoPredictions=\"" + escape(noService) + "\"/>";
        }
        throw new IllegalArgumentException("Stop \"" + stopId + "\" is in no direction of route " + route.getAttribute("tag") + ".");
    }

    private static Element agency(String tag) {
        InputStream data = tag == null ? null : FeedServer.class.getResourceAsStream(tag + ".xml");
        if (data == null) {
            throw new IllegalArgumentException("Agency parameter \"a=" + tag + "\" is not valid.");
        }
        try (InputStream in = data) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable data file " + tag + ".xml", e);
        }
    }

    private static Element route(Element agency, String tag) {
        for (Element route : children(agency, "route")) {
            if (route.getAttribute("tag").equals(tag)) {
                return route;
            }
        }
        throw new IllegalArgumentException("Could not get route \"" + tag + "\".");
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                found.add((Element) node);
            }
        }
        return found;
    }

    /** The named attributes that the element has, as ' name="value"' each. */
    private static String attributes(Element element, String... names) {
        StringBuilder out = new StringBuilder();
        for (String name : names) {
            if (element.hasAttribute(name)) {
                out.append(' ').append(name).append("=\"").append(escape(element.getAttribute(name))).append('"');
            }
        }
        return out.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
