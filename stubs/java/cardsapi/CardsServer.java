/*
 * Serves HTTPS on the loopback address, port 443, with a key store read from target/stub.jks.
 * Queries to /api.php get JSON or plain-number answers built from the fixed decks in DECKS. Every
 * other path is read as a class-path resource, except that "/?p=intuition" maps to
 * /intuition.html, and a resource that is missing gives 404. While a server runs, start() returns
 * at once. stop() clears the server so that a later start() builds a new one. For each deal_cards
 * call, a fresh index list is shuffled and the first num entries are taken, so no card repeats
 * within one deal.
 */
package cardsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's cards server (Constants.HOST_URL), which can't be had here. It serves
 * only what the app calls: /api.php (max_cards, get_decks, deal_cards), the card images and the
 * intuition page, over HTTPS on 127.0.0.1:443 with target/stub.jks, and deals for real from two
 * small oracle decks and two small tarot decks. The tests start it; pom.xml gives their JVM a hosts
 * file that maps cards-api.example here and a trust store that holds its certificate.
 */
public class CardsServer {
    /**
     * Each card is {name, meaning, reversed meaning, general meaning}; oracle cards use the first two.
     */
    private static class Deck {
        final String shortName;
        final String longName;
        final boolean reversible;
        final String[][] cards;

        Deck(String shortName, String longName, boolean reversible, String[][] cards) {
            this.shortName = shortName;
            this.longName = longName;
            this.reversible = reversible;
            this.cards = cards;
        }
    }

    private static final Map<String, Deck[]> DECKS = Map.of(
        "oracle", new Deck[] {
            new Deck("angels", "Angel Messages", false, new String[][] {
                {"Guidance", "Help is near; ask for it."},
                {"Patience", "What you wait for is on its way."},
                {"Release", "Let go of what no longer serves you."},
                {"Joy", "Make room for play today."},
            }),
            new Deck("animals", "Animal Spirits", false, new String[][] {
                {"Owl", "See what others miss."},
                {"Wolf", "Trust your instincts and your pack."},
                {"Bear", "Rest now to gather strength."},
            }),
        },
        "tarot", new Deck[] {
            new Deck("classic", "Classic Tarot", true, new String[][] {
                {"The Fool", "A leap into something new.", "Recklessness holds you back.", "Beginnings and innocence."},
                {"The Magician", "You have the tools you need.", "Talents left unused.", "Skill and will."},
                {"The Tower", "Sudden change clears the way.", "A change you resist.", "Upheaval."},
                {"The Star", "Hope returns.", "Faith is shaken.", "Hope and renewal."},
            }),
            new Deck("pocket", "Pocket Tarot", false, new String[][] {
                {"The Sun", "Success and warmth ahead.", "", ""},
                {"The Moon", "Not all is as it seems.", "", ""},
                {"The World", "A cycle completes.", "", ""},
            }),
        });

    /**
     * Every request served, counted so a test can tell that a screen made none.
     */
    public static final AtomicInteger requests = new AtomicInteger();

    private static HttpsServer server;
    private static final Random random = new Random();

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("target/stub.jks")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", CardsServer::handle);
        server.start();
    }

    /**
     * Stops serving, as when the server is down; start() serves again.
     */
    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    /**
     * Synchronized, so a test that holds the class's lock keeps every reply back until it lets go.
     */
    private static synchronized void handle(HttpExchange exchange) {
        requests.incrementAndGet();
        try (exchange) {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }

            String path = exchange.getRequestURI().getPath();
            byte[] body;
            if (path.equals("/api.php")) {
                body = api(query).getBytes(StandardCharsets.UTF_8);
            } else {
                String resource = path.equals("/") && "intuition".equals(query.get("p")) ? "/intuition.html" : path;
                try (InputStream in = CardsServer.class.getResourceAsStream(resource)) {
                    if (in == null) {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    body = in.readAllBytes();
                }
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String api(Map<String, String> query) throws JSONException {
        String tool = query.get("f");
        Deck[] decks = DECKS.get(String.valueOf(tool));
        if (decks == null) {
            return error("unknown f: " + tool);
        }

        switch (String.valueOf(query.get("a"))) {
            case "max_cards":
                int maxCards = Integer.MAX_VALUE;
                for (Deck deck : decks) {
                    maxCards = Math.min(maxCards, deck.cards.length);
                }
                return String.valueOf(maxCards);
            case "get_decks":
                JSONArray deckList = new JSONArray();
                for (Deck deck : decks) {
                    deckList.put(new JSONObject().put("ShortName", deck.shortName).put("LongName", deck.longName)
                        .put("TotalCards", deck.cards.length).put("Reversible", deck.reversible).put("Enabled", true));
                }
                return deckList.toString();
            case "deal_cards":
                return dealCards(tool, decks, query);
            default:
                return error("unknown a: " + query.get("a"));
        }
    }

    private static String dealCards(String tool, Deck[] decks, Map<String, String> query) throws JSONException {
        Deck deck = null;
        for (Deck candidate : decks) {
            if (candidate.shortName.equals(query.get("deck"))) {
                deck = candidate;
            }
        }
        if (deck == null) {
            return error("unknown deck: " + query.get("deck"));
        }
        int num;
        try {
            num = Integer.parseInt(query.get("num"));
        } catch (NumberFormatException e) {
            num = 0;
        }
        if (num < 1 || num > deck.cards.length) {
            return error("num must be from 1 to " + deck.cards.length);
        }
        boolean reversals = "true".equals(query.get("reversals")) && deck.reversible;

        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < deck.cards.length; i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);

        JSONArray dealt = new JSONArray();
        for (int position = 1; position <= num; position++) {
            int number = order.get(position - 1);
            String[] card = deck.cards[number];
            JSONObject json = new JSONObject().put("Deck", deck.shortName).put("Number", number + 1)
                .put("Position", position).put("Name", card[0]).put("Path", "/cards/" + deck.shortName + ".png");
            if (tool.equals("tarot")) {
                boolean reversed = reversals && random.nextBoolean();
                json.put("Reversed", reversed).put("GeneralMeaning", card[3])
                    .put("SpecificMeaning", reversed ? card[2] : card[1]);
            } else {
                json.put("Meaning", card[1]);
            }
            dealt.put(json);
        }
        return dealt.toString();
    }

    private static String error(String message) throws JSONException {
        return new JSONObject().put("error", message).toString();
    }
}
