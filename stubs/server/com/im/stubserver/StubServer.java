/*
 * Stand-in for the app's web API and web host, for use on this machine only.
 * It serves http://localhost/api/... (guide data), https://localhost/api/... (members, preferences,
 * watchlists, recording) and the web pages and images under http://localhost. All guide data comes
 * from stubs/server/data.json: programmes repeat daily at their UTC times, and episode ids are
 * "<programme id>-<yyyyMMdd>". Members live in memory and are reset when the JVM restarts.
 */
package com.im.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.im.model.Broadcast;
import com.im.model.CarouselItem;
import com.im.model.Catchup;
import com.im.model.Category;
import com.im.model.Channel;
import com.im.model.ChannelListings;
import com.im.model.Choice;
import com.im.model.Clip;
import com.im.model.CommonEpisodeInfo;
import com.im.model.DiscoveryContent;
import com.im.model.Episode;
import com.im.model.FilmDetails;
import com.im.model.Listing;
import com.im.model.ListingsPeriod;
import com.im.model.Member;
import com.im.model.Person;
import com.im.model.Platform;
import com.im.model.Regions;
import com.im.model.SkyRecordResult;
import com.im.model.SkyRemoteRecordParameters;
import com.im.model.TileDTO;
import com.im.model.UserContext;
import com.im.model.UserPreferences;
import com.im.model.WatchlistId;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class StubServer {

    static final String WEB = "http://localhost";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.PRIVATE).create();

    // ---- data.json shapes ----
    static class Data {
        List<PlatformData> Platforms;
        Regions Regions;
        List<ChannelData> Channels;
        List<Programme> Programmes;
        List<MemberData> Members;
    }
    static class PlatformData { String Name; List<Integer> Defaults; }
    static class ChannelData { int ID; String Name; String Type; Map<String, String> Numbers; Map<String, String> Regional; }
    static class Programme {
        String Id, Title, Genre, Kind, Description, Start, Catchup;
        int Channel, Minutes, Score, Series, Episodes;
        boolean Downloadable, Clip;
        List<String> Flags;
        Person[] Crew;
        Choice Review;
        FilmDetails Film;
    }
    static class MemberData {
        String MemberId, Forename, Surname, EmailAddress, Password, JoinDate, Platform, BbcRegion, ItvRegion;
        boolean Admin;
        List<WatchlistId> Watchlist;
    }
    static class Account {
        Member member = new Member();
        String password, watchlistId;
        boolean anonymous;
        UserPreferences prefs;
        List<WatchlistId> watchlist = new ArrayList<>();
    }
    /** One airing of a programme on a given UTC day. */
    static class Airing {
        final Programme p; final LocalDate day; final LocalDateTime start, end;
        Airing(Programme p, LocalDate day) {
            this.p = p; this.day = day;
            start = day.atTime(LocalTime.parse(p.Start));
            end = start.plusMinutes(p.Minutes);
        }
        String episodeId() { return p.Id + "-" + day.format(DAY); }
        /** The programme's web page: the app reads the episode id from the second-to-last segment. */
        String webUrl() { return "/programme/" + episodeId() + "/" + p.Title.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]+", "-"); }
    }
    static class HttpError extends RuntimeException {
        final int status;
        final List<String[]> failures = new ArrayList<>();
        HttpError(int status, String message) { super(message); this.status = status; }
        HttpError fail(String property, String message) { failures.add(new String[]{property, message}); return this; }
    }

    static Data data;
    static File dir;
    static final Map<String, Account> byEmail = new HashMap<>();
    static final Map<String, Account> byToken = new HashMap<>();
    static final Map<String, Account> byWatchlistId = new HashMap<>();
    static final Map<String, Account> byMemberId = new HashMap<>();
    private static boolean started;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server listening on http://127.0.0.1:80 and https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    public static synchronized void start() {
        if (started) return;
        started = true;
        try {
            load();
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            HttpServer http;
            try {
                http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            } catch (BindException e) {
                return; // a server is already running there
            }
            http.createContext("/", StubServer::handle);
            http.setExecutor(pool);
            http.start();
            HttpsServer https;
            try {
                https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException e) {
                return;
            }
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            https.createContext("/", StubServer::handle);
            https.setExecutor(pool);
            https.start();
        } catch (Exception e) {
            throw new IllegalStateException("stub server failed to start", e);
        }
    }

    /** The PaIds of the sky/record and sky/download requests received, oldest first. */
    public static final List<String> skyRequests = Collections.synchronizedList(new ArrayList<>());

    /** API paths (such as "schedule/mobile") whose requests are dropped unanswered, as a network failure would. */
    public static final Set<String> dropped = ConcurrentHashMap.newKeySet();

    /** The followed list of the member with this email, or null if there is no such member. */
    public static List<WatchlistId> watchlistOf(String email) {
        synchronized (byEmail) {
            Account a = byEmail.get(email.toLowerCase(Locale.ROOT));
            return a == null ? null : new ArrayList<>(a.watchlist);
        }
    }

    // ---- start-up ----

    static void load() throws IOException {
        dir = new File(System.getProperty("stubserver.dir", "stubs/server"));
        if (!new File(dir, "data.json").exists()) {
            // Fall back to a stubs/server folder above wherever this class was loaded from.
            File f = new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().getPath());
            while (f != null && !new File(f, "stubs/server/data.json").exists()) f = f.getParentFile();
            if (f != null) dir = new File(f, "stubs/server");
        }
        data = GSON.fromJson(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8), Data.class);
        for (Programme p : data.Programmes)
            if (p.Review != null) p.Review.Image = WEB + "/images/programmes/" + p.Id + ".jpg";
        for (MemberData m : data.Members) {
            Account a = newAccount(m.MemberId, m.Forename + " " + m.Surname, m.EmailAddress, m.Password, m.Admin, m.JoinDate,
                    m.Platform, m.BbcRegion, m.ItvRegion);
            for (WatchlistId w : m.Watchlist) a.watchlist.add(new WatchlistId(w.episodeId, w.programmeId));
        }
    }

    static SSLContext sslContext() throws Exception {
        char[] pass = "stubpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(dir, "stub.jks"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- request dispatch ----

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            boolean secure = ex instanceof com.sun.net.httpserver.HttpsExchange;
            if (path.startsWith("/api/")) {
                String api = path.substring(5).replaceAll("/+$", "");
                if (dropped.contains(api)) return;
                Object result = api(api, q, ex, secure);
                if (result instanceof String) send(ex, 200, "application/json", ((String) result).getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/json", GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
            } else {
                web(path, q, ex);
            }
        } catch (HttpError e) {
            JsonObject body = new JsonObject();
            JsonArray messages = new JsonArray();
            messages.add(e.getMessage());
            JsonArray failures = new JsonArray();
            for (String[] f : e.failures) {
                JsonObject o = new JsonObject();
                o.addProperty("PropertyName", f[0]);
                o.addProperty("ErrorMessage", f[1]);
                failures.add(o);
            }
            body.add("ErrorMessages", messages);
            body.add("ValidationFailures", failures);
            body.addProperty("Message", e.getMessage());
            send(ex, e.status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    static Object api(String api, Map<String, String> q, HttpExchange ex, boolean secure) throws IOException {
        String method = ex.getRequestMethod();
        boolean needsHttps = api.startsWith("user/") || api.startsWith("userpreferences") || api.startsWith("watchlist/")
                || api.equals("sky/record") || api.equals("sky/download");
        if (needsHttps && !secure) throw new HttpError(403, "This request must use https.");
        switch (method + " " + api) {
            case "GET platform/list":
                return data.Platforms.stream().map(p -> { Platform o = new Platform(); o.Name = p.Name; return o; }).collect(Collectors.toList());
            case "GET region/list":
                return data.Regions;
            case "GET channel/search":
                return channels(q.get("specialisation"), platform(q.get("platform")), q.get("bbcregion"), q.get("itvregion"),
                        "true".equalsIgnoreCase(q.get("allchannels")));
            case "GET schedule/mobile":
                return schedule(q);
            case "GET episode/get":
                return episode(airing(q.get("episodeId")));
            case "GET promotion/discoverycontent":
                return discovery(discoveryDay(q));
            case "GET sky/IsDownloadable": {
                Airing a = airingForPaId(q.get("paid"));
                return a != null && a.p.Downloadable ? "true" : "false";
            }
            case "POST user/logon": return logon(parseForm(body(ex)));
            case "POST user/register": return register(parseForm(body(ex)));
            case "POST user/registeranonymous": return registerAnonymous(parseForm(body(ex)));
            case "GET user/resetpassword": {
                String email = q.getOrDefault("emailaddress", "").trim().toLowerCase(Locale.ROOT);
                synchronized (byEmail) {
                    if (!byEmail.containsKey(email))
                        throw new HttpError(404, "No account uses that email address.").fail("EmailAddress", "No account uses that email address.");
                }
                return "true";
            }
            case "GET userpreferences":
                synchronized (byEmail) { return caller(ex, false).prefs; }
            case "POST userpreferences": {
                UserPreferences prefs = GSON.fromJson(body(ex), UserPreferences.class);
                if (prefs == null || prefs.Platform == null || platform(prefs.Platform.Name) == null)
                    throw new HttpError(400, "The preferences could not be saved.").fail("Platform", "Choose a known platform.");
                synchronized (byEmail) {
                    Account a = caller(ex, false);
                    a.prefs = prefs;
                    return a.prefs;
                }
            }
            case "GET watchlist/MyWatchlistIds":
                synchronized (byEmail) { return new ArrayList<>(caller(ex, false).watchlist); }
            case "POST watchlist/add":
            case "POST watchlist/delete": {
                WatchlistId w = GSON.fromJson(body(ex), WatchlistId.class);
                if (w == null || (w.episodeId == null && w.programmeId == null))
                    throw new HttpError(400, "Nothing to follow.").fail("episodeId", "An episode or programme id is required.");
                synchronized (byEmail) {
                    Account a = caller(ex, true);
                    boolean followed = a.watchlist.stream().anyMatch(matches(w));
                    if (api.endsWith("add") && !followed) a.watchlist.add(w);
                    if (api.endsWith("delete")) a.watchlist.removeIf(matches(w));
                    return new ArrayList<>(a.watchlist);
                }
            }
            case "POST sky/record":
            case "POST sky/download":
                return sky(api.endsWith("record"), GSON.fromJson(body(ex), SkyRemoteRecordParameters.class), ex);
            default:
                throw new HttpError(404, "Unknown request: " + method + " /api/" + api);
        }
    }

    // ---- channels and guide ----

    static PlatformData platform(String name) {
        return data.Platforms.stream().filter(p -> p.Name.equalsIgnoreCase(String.valueOf(name))).findFirst().orElse(null);
    }

    static ChannelData channelData(int id) {
        return data.Channels.stream().filter(c -> c.ID == id).findFirst().orElse(null);
    }

    /** The channels of one kind on a platform, numbered for it and named for the regions, in number order. */
    static List<Channel> channels(String specialisation, PlatformData platform, String bbc, String itv, boolean all) {
        if (platform == null) throw new HttpError(400, "Unknown platform.").fail("platform", "Choose a known platform.");
        if (!"TV".equalsIgnoreCase(specialisation) && !"Radio".equalsIgnoreCase(specialisation))
            throw new HttpError(400, "Unknown specialisation.").fail("specialisation", "Use TV or Radio.");
        return data.Channels.stream()
                .filter(c -> c.Type.equalsIgnoreCase(specialisation) && c.Numbers.containsKey(platform.Name))
                .filter(c -> all || platform.Defaults.contains(c.ID))
                .sorted(Comparator.comparingInt(c -> Integer.parseInt(c.Numbers.get(platform.Name))))
                .map(c -> channel(c, platform.Name, bbc, itv))
                .collect(Collectors.toList());
    }

    static Channel channel(ChannelData c, String platform, String bbc, String itv) {
        Channel ch = new Channel();
        ch.ID = c.ID;
        ch.Name = c.Name;
        ch.EpgChannel = platform == null ? null : c.Numbers.get(platform);
        ch.Image = WEB + "/images/channels/" + slug(c.Name) + ".png";
        ch.RegionalName = new ArrayList<>();
        if (c.Regional != null) {
            if (c.Regional.containsKey(bbc)) ch.RegionalName.add(c.Regional.get(bbc));
            else if (c.Regional.containsKey(itv)) ch.RegionalName.add(c.Regional.get(itv));
        }
        return ch;
    }

    /** Airings on a channel that overlap [from, to), in start order. */
    static List<Airing> airings(int channelId, LocalDateTime from, LocalDateTime to) {
        List<Airing> out = new ArrayList<>();
        for (LocalDate d = from.toLocalDate().minusDays(1); !d.isAfter(to.toLocalDate()); d = d.plusDays(1))
            for (Programme p : data.Programmes)
                if (p.Channel == channelId) {
                    Airing a = new Airing(p, d);
                    if (a.start.isBefore(to) && a.end.isAfter(from)) out.add(a);
                }
        out.sort(Comparator.comparing(a -> a.start));
        return out;
    }

    static ListingsPeriod schedule(Map<String, String> q) {
        LocalDateTime from, to;
        try {
            from = LocalDateTime.parse(q.get("starttime"));
            to = LocalDateTime.parse(q.get("endtime"));
        } catch (Exception e) {
            throw new HttpError(400, "starttime and endtime must look like 2016-01-31T18:00:00.");
        }
        if (!to.isAfter(from) || to.isAfter(from.plusDays(7)))
            throw new HttpError(400, "endtime must be after starttime and at most 7 days later.");
        String ids = q.getOrDefault("channels", "");
        List<ChannelListings> result = new ArrayList<>();
        for (String id : ids.isEmpty() ? new String[0] : ids.split(",")) {
            ChannelListings cl = new ChannelListings();
            cl.Listings = new ArrayList<>();
            ChannelData c = id.trim().matches("\\d+") ? channelData(Integer.parseInt(id.trim())) : null;
            if (c != null) {
                LocalDateTime cursor = from;
                for (Airing a : airings(c.ID, from, to)) {
                    if (a.start.isAfter(cursor)) cl.Listings.add(padding(cursor, a.start, c.Name));
                    Listing l = new Listing(a.episodeId());
                    fill(l, a);
                    cl.Listings.add(l);
                    if (a.end.isAfter(cursor)) cursor = a.end;
                }
                if (cursor.isBefore(to)) cl.Listings.add(padding(cursor, to, c.Name));
            }
            result.add(cl);
        }
        ListingsPeriod period = new ListingsPeriod();
        period.Channels = result.toArray(new ChannelListings[0]);
        return period;
    }

    static Listing padding(LocalDateTime from, LocalDateTime to, String channel) {
        Listing l = new Listing((String) null);
        l.T = "No programme information";
        l.Broadcast = new Broadcast(from.format(TIME), to.format(TIME), channel);
        l.Broadcast.Flags = 0x4;
        return l;
    }

    static final List<String> FLAG_NAMES = Arrays.asList("repeat", "choice", "padding", "new_series", "hd", "subtitled",
            "widescreen", "audio_described", "black_and_white", "signed", "surround", "live");

    /** Broadcast.Flags bits: bit n is FLAG_NAMES[n]; programmes with a review are choices. */
    static long flags(Programme p) {
        long f = p.Review != null ? 0x2 : 0;
        if (p.Flags != null) for (String name : p.Flags) f |= 1L << FLAG_NAMES.indexOf(name);
        return f;
    }

    static String paId(Airing a) { return "radio".equals(a.p.Kind) ? null : "PA" + a.episodeId(); }

    /** Fields shared by listings, episodes and the guide's tiles. */
    static void fill(CommonEpisodeInfo e, Airing a) {
        Programme p = a.p;
        ChannelData c = channelData(p.Channel);
        e.Id = a.episodeId();
        e.PID = p.Id;
        e.PaId = paId(a);
        e.T = p.Title;
        e.BrandTitle = p.Series > 0 ? p.Title : null;
        e.D = p.Description;
        e.Genres = p.Genre;
        e.SPZ = p.Kind;
        if (p.Series > 0) {
            e.SN = Integer.toString(p.Series);
            e.EN = Long.toString(a.day.toEpochDay() % p.Episodes + 1);
            e.EpisodesInSeries = p.Episodes;
        }
        e.Image = WEB + "/images/programmes/" + p.Id + ".jpg";
        e.WebUrl = a.webUrl();
        e.BroadcastId = "b" + c.ID + "-" + a.episodeId();
        e.Broadcast = new Broadcast(a.start.format(TIME), a.end.format(TIME), c.Name);
        e.Broadcast.Flags = flags(p);
    }

    static Airing airing(String episodeId) {
        Airing a = null;
        if (episodeId != null && episodeId.matches("[^-]+-\\d{8}")) {
            String[] parts = episodeId.split("-");
            Programme p = data.Programmes.stream().filter(x -> x.Id.equals(parts[0])).findFirst().orElse(null);
            try {
                if (p != null) a = new Airing(p, LocalDate.parse(parts[1], DAY));
            } catch (Exception ignored) { }
        }
        if (a == null) throw new HttpError(404, "No such episode: " + episodeId);
        return a;
    }

    static Airing airingForPaId(String paId) {
        if (paId == null || !paId.startsWith("PA")) return null;
        try {
            Airing a = airing(paId.substring(2));
            return paId.equals(paId(a)) ? a : null;
        } catch (HttpError e) {
            return null;
        }
    }

    static Episode episode(Airing a) {
        Episode e = new Episode();
        fill(e, a);
        Programme p = a.p;
        ChannelData c = channelData(p.Channel);
        e.Broadcast.Channels = new ArrayList<>(List.of(channel(c, null, null, null)));
        e.Broadcasts = new ArrayList<>(List.of(e.Broadcast));
        e.Crew = p.Crew;
        e.Choice = p.Review;
        e.FilmDetails = p.Film;
        if (p.Clip) { e.Clip = new Clip(); e.Clip.Uri = WEB + "/clips/" + p.Id; }
        if (p.Catchup != null) {
            e.Catchup = new Catchup();
            e.Catchup.Provider = p.Catchup;
            e.Catchup.Url = WEB + "/catchup/" + a.episodeId();
        }
        return e;
    }

    // ---- discovery guide ----

    static LocalDate discoveryDay(Map<String, String> q) {
        try { return LocalDate.parse(q.get("cacheBust2"), DateTimeFormatter.ofPattern("MM/dd/yyyy")); } catch (Exception ignored) { }
        try { return LocalDate.parse(q.get("when"), DateTimeFormatter.ofPattern("dd/MMM/yyyy", Locale.ENGLISH)); } catch (Exception ignored) { }
        throw new HttpError(400, "when must look like 31/Jan/2016.");
    }

    static List<Airing> dayAirings(LocalDate day, Predicate<Programme> filter) {
        return data.Programmes.stream().filter(filter).map(p -> new Airing(p, day))
                .sorted(Comparator.comparingInt((Airing a) -> -a.p.Score).thenComparing(a -> a.start))
                .collect(Collectors.toList());
    }

    static DiscoveryContent discovery(LocalDate day) {
        List<Airing> best = dayAirings(day, p -> !"radio".equals(p.Kind));
        DiscoveryContent dc = new DiscoveryContent();
        dc.Homepage = new ArrayList<>();
        dc.Homepage.add(category("10 Best Today", 1, "#e4003b", tiles(best, 10, 1)));
        dc.Homepage.add(category("5 Best Free Films", 1, "#f7a600", tiles(dayAirings(day, p -> "film".equals(p.Kind)), 5, 1)));
        dc.Homepage.add(category("10 Best Catch-up", 2, "#00a3e0", tiles(dayAirings(day, p -> p.Catchup != null), 10, 2)));
        dc.Homepage.add(category("10 On Demand", 0, "#7ab800", features("10 On Demand", "Watch when you like",
                dayAirings(day, p -> p.Catchup != null || p.Downloadable), a -> a.p.Catchup == null ? null : WEB + "/catchup/" + a.episodeId())));
        dc.Homepage.add(category("Coming Soon", 0, "#8e44ad", features("Coming Soon", "Tonight's highlights",
                dayAirings(day, p -> p.Review != null && !LocalTime.parse(p.Start).isBefore(LocalTime.of(18, 0))), a -> WEB + a.webUrl())));
        dc.Carousel = new ArrayList<>();
        for (Airing a : best.subList(0, Math.min(3, best.size()))) {
            CarouselItem ci = new CarouselItem();
            Listing l = new Listing(a.episodeId());
            fill(l, a);
            ci.Listing = l;
            ci.Id = l.Id;
            ci.Title = a.p.Title;
            ci.Subtitle = a.p.Description;
            ci.Time = l.Broadcast.S;
            ci.Image = l.Image;
            ci.ChannelNames = l.Broadcast.Channel;
            ci.Channels = new ArrayList<>(List.of(channel(channelData(a.p.Channel), null, null, null)));
            dc.Carousel.add(ci);
        }
        return dc;
    }

    static Category category(String title, int type, String colour, List<TileDTO> tiles) {
        Category c = new Category();
        c.Type = type;
        c.Title = title;
        c.TitleMarkup = title;
        c.HasNumbering = type != 0;
        c.VisibleTo = "All";
        c.PrimaryColour = colour;
        c.SecondaryColour = "#ffffff";
        c.WheelTextColour = "#ffffff";
        c.WheelTextFontSize = 14;
        c.WireTiles = tiles;
        return c;
    }

    /** Numbered episode (type 1) or catch-up (type 2) tiles. */
    static List<TileDTO> tiles(List<Airing> airings, int max, int type) {
        List<TileDTO> out = new ArrayList<>();
        for (Airing a : airings.subList(0, Math.min(max, airings.size()))) {
            TileDTO t = tile(a, type);
            t.Number = out.size() + 1;
            t.IsHero = t.Number == 1;
            if (type == 2) {
                t.Provider = t.Outlet = a.p.Catchup;
                t.Inline = link(t, "Watch now", WEB + "/catchup/" + a.episodeId());
            }
            out.add(t);
        }
        return out;
    }

    static TileDTO tile(Airing a, int type) {
        ChannelData c = channelData(a.p.Channel);
        TileDTO t = new TileDTO();
        t.Type = type;
        t.Title = a.p.Title;
        t.Subtitle = a.p.Review != null ? a.p.Review.Quote : a.p.Description;
        t.Label = a.p.Genre;
        t.Channel = c.Name;
        t.Channels = new ArrayList<>(List.of(channel(c, null, null, null)));
        t.Time = a.start.format(TIME);
        t.PaId = paId(a);
        t.ProgrammeId = a.p.Id;
        t.EpisodeId = a.episodeId();
        t.ImageUrl = WEB + "/images/programmes/" + a.p.Id + ".jpg";
        return t;
    }

    /**
     * Feature (type 0) tiles as the app pairs them: a header tile, then for each programme an image
     * tile followed by a text tile carrying the link (none when linkOf gives null).
     */
    static List<TileDTO> features(String title, String subtitle, List<Airing> airings, java.util.function.Function<Airing, String> linkOf) {
        List<TileDTO> out = new ArrayList<>();
        TileDTO head = new TileDTO();
        head.Title = subtitle;
        head.Subtitle = title;
        head.ImageUrl = WEB + "/images/features/" + slug(title) + ".jpg";
        out.add(head);
        int n = 0;
        for (Airing a : airings.subList(0, Math.min(5, airings.size()))) {
            TileDTO image = tile(a, 0);
            image.Number = ++n;
            TileDTO text = tile(a, 0);
            text.Title = a.p.Description;
            text.Subtitle = a.p.Title;
            text.Number = n;
            text.Inline = link(text, a.p.Genre, linkOf.apply(a));
            out.add(image);
            out.add(text);
        }
        return out;
    }

    static TileDTO.Behaviour link(TileDTO t, String label, String url) {
        TileDTO.Behaviour b = t.new Behaviour();
        b.Label = label;
        b.Link = url;
        b.Action = url == null ? 0 : 4; // TileDTO.Action: None or Link
        return b;
    }

    // ---- members ----

    static Account newAccount(String memberId, String name, String email, String password, boolean admin, String joined,
                              String platform, String bbc, String itv) {
        Account a = new Account();
        a.member.MemberId = memberId;
        a.member.DisplayName = name;
        a.member.EmailAddress = email;
        a.member.Admin = admin;
        a.member.JoinDate = joined;
        a.password = password;
        a.watchlistId = "wl-" + memberId;
        a.anonymous = email == null;
        a.prefs = new UserPreferences();
        a.prefs.Platform = new Platform();
        a.prefs.Platform.Name = platform;
        a.prefs.BbcRegion = bbc;
        a.prefs.ItvRegion = itv;
        a.prefs.TvChannels = channels("TV", platform(platform), bbc, itv, false);
        a.prefs.RadioChannels = channels("Radio", platform(platform), bbc, itv, false);
        if (email != null) byEmail.put(email.toLowerCase(Locale.ROOT), a);
        byWatchlistId.put(a.watchlistId, a);
        byMemberId.put(memberId, a);
        return a;
    }

    static UserContext context(Account a) {
        UserContext uc = new UserContext();
        if (!a.anonymous) {
            uc.AuthToken = UUID.randomUUID().toString().replace("-", "");
            byToken.put(uc.AuthToken, a);
        }
        uc.WatchlistId = a.watchlistId;
        uc.FollowedWatchlistIds = a.watchlist;
        uc.Member = a.member;
        uc.UserPreferences = a.prefs;
        return uc;
    }

    static UserContext logon(Map<String, String> f) {
        String email = f.getOrDefault("EmailAddress", "").trim().toLowerCase(Locale.ROOT);
        synchronized (byEmail) {
            Account a = byEmail.get(email);
            if (a == null || !a.password.equals(f.get("Password")))
                throw new HttpError(401, "The email address or password is incorrect.");
            return context(a);
        }
    }

    static UserContext register(Map<String, String> f) {
        HttpError err = new HttpError(400, "Please correct the highlighted details.");
        String email = f.getOrDefault("EmailAddress", "").trim();
        if (f.getOrDefault("Forename", "").isBlank()) err.fail("Forename", "Please enter your first name.");
        if (f.getOrDefault("Surname", "").isBlank()) err.fail("Surname", "Please enter your last name.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) err.fail("EmailAddress", "Please enter a valid email address.");
        if (f.getOrDefault("Password", "").length() < 6) err.fail("Password", "Passwords must have at least 6 characters.");
        synchronized (byEmail) {
            if (byEmail.containsKey(email.toLowerCase(Locale.ROOT)))
                err.fail("EmailAddress", "An account with this email address already exists.");
            if (!err.failures.isEmpty()) throw err;
            int n = byMemberId.size() + 1;
            while (byMemberId.containsKey("m" + n)) n++;
            Account a = newAccount("m" + n, f.get("Forename").trim() + " " + f.get("Surname").trim(), email,
                    f.get("Password"), false, LocalDateTime.now(java.time.ZoneOffset.UTC).withNano(0).format(TIME),
                    "Popular Channels", "BBC London", "ITV London");
            return context(a);
        }
    }

    static UserContext registerAnonymous(Map<String, String> f) {
        String id = f.getOrDefault("MemberId", "");
        if (id.isBlank()) throw new HttpError(400, "A member id is required.").fail("MemberId", "A member id is required.");
        synchronized (byEmail) {
            Account a = byMemberId.get(id);
            if (a == null) a = newAccount(id, "Guest", null, null, false, null, "Popular Channels", "BBC London", "ITV London");
            if (!a.anonymous) throw new HttpError(400, "That member id is taken.").fail("MemberId", "That member id is taken.");
            return context(a);
        }
    }

    /** The member named by the Cookie: its AuthToken, or for guests (unless registered is required) its WatchlistId. */
    static Account caller(HttpExchange ex, boolean registered) {
        Map<String, String> cookie = cookies(ex);
        Account a = byToken.get(cookie.get("AuthToken"));
        if (a == null && !registered) a = byWatchlistId.get(cookie.get("WatchlistId"));
        if (a == null) throw new HttpError(401, "Please sign in first.");
        return a;
    }

    static Predicate<WatchlistId> matches(WatchlistId w) {
        return t -> (t.episodeId != null && t.episodeId.equals(w.episodeId)) || (t.programmeId != null && t.programmeId.equals(w.programmeId));
    }

    // ---- recording ----

    static SkyRecordResult sky(boolean record, SkyRemoteRecordParameters params, HttpExchange ex) {
        if (params != null) skyRequests.add(params.PaId);
        SkyRecordResult r = new SkyRecordResult();
        String clientId = cookies(ex).get("SkyClientId");
        if (clientId == null || clientId.isEmpty()) {
            String success = params != null && params.SuccessUrl != null ? params.SuccessUrl : "//discovertvapp";
            r.status = 401;
            r.redirect = WEB + "/sky/signin?successUrl=" + URLEncoder.encode(success, StandardCharsets.UTF_8);
            return r;
        }
        Airing a = params == null ? null : airingForPaId(params.PaId);
        if (a == null) throw new HttpError(404, "That programme cannot be recorded.").fail("PaId", "Unknown programme.");
        if (record) {
            try {
                LocalDateTime.parse(String.valueOf(params.Start), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            } catch (Exception e) {
                throw new HttpError(400, "The start time is missing or invalid.").fail("Start", "Use yyyy-MM-dd HH:mm:ss.");
            }
        } else if (!a.p.Downloadable) {
            throw new HttpError(400, "That programme cannot be downloaded.");
        }
        r.status = 200;
        return r;
    }

    // ---- web host ----

    static void web(String path, Map<String, String> q, HttpExchange ex) throws IOException {
        if (path.startsWith("/namedimage/") || path.startsWith("/images/")) {
            int w = clamp(q.get("width"), 100), h = clamp(q.get("height"), 100);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int rgb = 0x404040 | (path.substring(path.lastIndexOf('/')).hashCode() & 0x7f7f7f);
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            send(ex, 200, "image/png", out.toByteArray());
        } else if (path.equals("/privacy-policy")) {
            page(ex, 200, "Privacy policy", "<p>This test server keeps member details in memory only and shares them with no one.</p>");
        } else if (path.startsWith("/programme/") || path.startsWith("/catchup/")) {
            Airing a;
            try {
                a = airing(path.split("/", -1)[2]);
            } catch (HttpError e) {
                page(ex, 404, "Not found", "<p>There is no such programme.</p>");
                return;
            }
            String when = a.start.format(DateTimeFormatter.ofPattern("EEEE d MMMM, HH:mm 'UTC'", Locale.ENGLISH));
            if (path.startsWith("/catchup/") && a.p.Catchup != null)
                page(ex, 200, a.p.Title, "<p>Watch on " + a.p.Catchup + ": first shown " + when + " on " + channelData(a.p.Channel).Name + ".</p>");
            else if (path.startsWith("/programme/"))
                page(ex, 200, a.p.Title, "<p>" + when + " on " + channelData(a.p.Channel).Name + "</p><p>" + a.p.Description + "</p>");
            else
                page(ex, 404, "Not found", "<p>This programme is not available to watch again.</p>");
        } else if (path.startsWith("/clips/")) {
            String id = path.substring(7);
            Programme p = data.Programmes.stream().filter(x -> x.Id.equals(id)).findFirst().orElse(null);
            if (p == null) page(ex, 404, "Not found", "<p>There is no such clip.</p>");
            else page(ex, 200, p.Title + " - clip", "<p>A clip from " + p.Title + ".</p>");
        } else if (path.equals("/sky/signin")) {
            String success = q.getOrDefault("successUrl", "//discovertvapp");
            page(ex, 200, "Sign in to record", "<form method=\"get\" action=\"/sky/authorise\">"
                    + "<input type=\"hidden\" name=\"successUrl\" value=\"" + success.replace("\"", "&quot;") + "\">"
                    + "<p><label>Email <input name=\"email\"></label></p><p><label>Password <input type=\"password\" name=\"password\"></label></p>"
                    + "<p><button type=\"submit\">Allow recording</button></p></form>");
        } else if (path.equals("/sky/authorise")) {
            String success = q.getOrDefault("successUrl", "//discovertvapp");
            if (!success.startsWith("//")) success = "//discovertvapp";
            ex.getResponseHeaders().set("Location", "https:" + success + "/?clientId=" + UUID.randomUUID().toString().replace("-", ""));
            send(ex, 302, "text/plain", new byte[0]);
        } else {
            page(ex, 404, "Not found", "<p>Nothing here.</p>");
        }
    }

    static void page(HttpExchange ex, int status, String title, String body) throws IOException {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
        send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Cookie values; the app writes the text "null" for a missing value, which counts as absent. */
    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String part : header.split(";")) {
                int i = part.indexOf('=');
                String v = i < 0 ? "" : part.substring(i + 1).trim();
                if (i > 0 && !v.isEmpty() && !v.equals("null")) m.put(part.substring(0, i).trim(), v);
            }
        return m;
    }

    static int clamp(String s, int def) {
        try { return Math.max(1, Math.min(1000, Integer.parseInt(s))); } catch (Exception e) { return def; }
    }

    static String slug(String s) { return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-"); }
}
