package app.platform;

import android.content.Context;

import com.renlebex.player.Application;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLException;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import util.Strings;

public final class StreamServer {

    /**
     * The application context is kept so that this long-lived server does not hold on to an
     * Activity.
     */
    public final Context appContext;
    /**
     * A cached pool, so worker and download tasks each get a thread without a fixed limit.
     */
    public final ExecutorService executor;
    /**
     * Both are set only by start(), and port stays 0 until then.
     */
    public ServerSocket serverSocket;
    public int port;

    /**
     * Maps a video ID to its resolved URL and resolve time. An entry is reused for 40 minutes, and
     * the whole map is emptied once it reaches 512 entries.
     */
    public final ConcurrentHashMap<String, ResolvedUrl> streamCache = new ConcurrentHashMap<>();
    public final DeviceAuthClient authClient;
    public final String token;
    /**
     * Lets startWorkers queue its extra worker only once, even when several threads call it at the
     * same time.
     */
    public final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Volatile so that pool threads see the value written by start().
     */
    public volatile boolean running;

    /**
     * Only stores dependencies. Nothing is bound until start() runs.
     */
    public StreamServer(Context context, DeviceAuthClient authClient, String token) {
        this.appContext = context.getApplicationContext();
        this.executor = Executors.newCachedThreadPool();
        this.running = false;
        this.port = 0;
        this.authClient = authClient;
        this.token = token;
    }

    /**
     * The folder is checked and created on every call, so it comes back even if it was deleted
     * while the app is running.
     */
    public final File audioCacheDir() {
        File dir = new File(appContext.getFilesDir(), "audio_cache");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Final cache path for a video, for example "abc123" becomes audio_cache/abc123.m4a.
     */
    public final File cacheFile(String videoId) {
        return new File(audioCacheDir(), videoId + ".m4a");
    }

    /**
     * The page scrape is tried first, and yt-dlp runs only when the scrape returns null. Any
     * exception in the yt-dlp path becomes a single 502 JSON reply.
     */
    public final void servePlaylist(String url, String cors, OutputStream out) throws IOException {
        try {
            JSONObject playlist = fetchPlaylist(url);
            if (playlist != null) {
                writeJson(out, 200, "OK", playlist.toString(), cors);
                return;
            }
            // If yt-dlp cannot be prepared, the request ends with 502 before any extraction is
            // attempted.
            if (!Application.ensureYtdl(appContext)) {
                writeJson(out, 502, "Bad Gateway", "{\"ok\":false,\"error\":\"yt-dlp unavailable\"}", cors);
                return;
            }
            YoutubeDLRequest request = new YoutubeDLRequest(url);
            // --flat-playlist lists the entries without resolving each video, and -J prints one
            // JSON document to stdout, which is parsed below.
            request.addOption("--flat-playlist");
            request.addOption("-J");
            request.addOption("--no-warnings");
            YoutubeDLResponse response = YoutubeDL.getInstance().execute(request);
            JSONObject json = new JSONObject(response.getOut());
            String name = json.optString("title", "Imported Playlist");
            JSONArray entries = json.optJSONArray("entries");
            JSONArray tracks = new JSONArray();
            if (entries != null) {
                // The cap is on entry indexes, not on kept tracks. If 3 of the first 100 of 150
                // entries are deleted videos, the result holds 97 tracks.
                int max = Math.min(entries.length(), 100);
                for (int i = 0; i < max; i++) {
                    JSONObject e = entries.optJSONObject(i);
                    if (e == null) continue;
                    String id = e.optString("id", "");
                    String title = e.optString("title", "Track");
                    // Entries with no id, and deleted or private placeholders, are dropped.
                    if (id.isEmpty() || "[Deleted video]".equals(title) || "[Private video]".equals(title)) continue;
                    // Uses the uploader, then the channel, then "YouTube".
                    String uploader = e.optString("uploader", e.optString("channel", "YouTube"));
                    // Rounds to whole seconds with a 30-second floor and 180 when the value is
                    // missing. For example, 12.6 becomes 13 and then 30.
                    long duration = Math.max(30, Math.round(e.optDouble("duration", 180)));
                    // The thumbnail URL is built from the id and used for both the artwork and the
                    // artist photo.
                    String art = "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
                    JSONObject t = new JSONObject();
                    // Uses the same "ytdlp-" id prefix and field set as collectTracks, so both
                    // sources give the client the same track shape.
                    t.put("id", "ytdlp-" + id);
                    t.put("videoId", id);
                    t.put("title", title);
                    t.put("artist", uploader);
                    t.put("album", name);
                    t.put("duration", duration);
                    t.put("format", "FULL");
                    t.put("bitrate", "Local yt-dlp");
                    t.put("sampleRate", "48 kHz");
                    t.put("provider", "ytdlp");
                    t.put("isFullTrack", true);
                    t.put("artwork", art);
                    t.put("artistPhoto", art);
                    tracks.put(t);
                }
            }
            JSONObject result = new JSONObject();
            result.put("ok", true);
            result.put("source", "Local yt-dlp");
            result.put("name", name);
            result.put("tracks", tracks);
            writeJson(out, 200, "OK", result.toString(), cors);
        } catch (Throwable t) {
            writeJson(out, 502, "Bad Gateway", "{\"ok\":false,\"error\":\"Playlist extraction failed\"}", cors);
        }
    }

    /**
     * Returns null on any failure or when nothing is found, which makes servePlaylist fall back to
     * yt-dlp. Only the "list" query parameter of the given URL is used.
     */
    public static JSONObject fetchPlaylist(String url) {
        HttpURLConnection con = null;
        try {
            HashMap<String, String> q = parseQuery(new URL(url).getQuery());
            String id = q.get("list");
            if (id == null || id.isEmpty()) return null;
            // The playlist ID is encoded again because parseQuery has already decoded it.
            String target = "https://www.youtube.com/playlist?list=" + URLEncoder.encode(id, "UTF-8");
            con = (HttpURLConnection) new URL(target).openConnection();
            // Short timeouts limit how long a failed scrape delays the yt-dlp fallback.
            con.setConnectTimeout(6000);
            con.setReadTimeout(6000);
            // Requests the page as a desktop browser in English.
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36");
            con.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            if (con.getResponseCode() != 200) return null;
            String html;
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                int r;
                while ((r = in.read(buf)) > 0) baos.write(buf, 0, r);
                html = baos.toString("UTF-8");
            }
            // Pulls out the JSON literal assigned to ytInitialData. Start skips the 20-character
            // prefix "var ytInitialData = ", and end is the first ";</script>" after it.
            int start = html.indexOf("var ytInitialData = ");
            if (start < 0) return null;
            start += 20;
            int end = html.indexOf(";</script>", start);
            if (end < 0) return null;
            JSONObject data = new JSONObject(html.substring(start, end));
            String name = "YouTube Playlist";
            // The playlist title is optional. If that path is missing, the default name is kept.
            try {
                JSONObject meta = data.getJSONObject("metadata").getJSONObject("playlistMetadataRenderer");
                name = meta.optString("title", name);
            } catch (Throwable ignored) { }
            JSONArray tracks = new JSONArray();
            // A fresh seen set per page removes duplicate video IDs across the whole recursive
            // walk.
            collectTracks(data, name, new HashSet<>(), tracks);
            // An empty result returns null so the yt-dlp path gets a chance.
            if (tracks.length() == 0) return null;
            JSONObject result = new JSONObject();
            result.put("ok", true);
            result.put("source", "YouTube");
            result.put("name", name);
            result.put("tracks", tracks);
            return result;
        } catch (Throwable t) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    // Walks the page's initial data recursively and collects up to 100 unique tracks.
    public static void collectTracks(Object node, String fallbackName, HashSet<String> seen, JSONArray tracks) {
        // The 100-track limit is checked here and in both loops below, so the walk stops early
        // once the list is full.
        if (node == null || tracks.length() >= 100) return;
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // Older layout, where the title is either a list of text runs joined together or a
            // single simpleText.
            JSONObject video = object.optJSONObject("playlistVideoRenderer");
            if (video != null) {
                String videoId = video.optString("videoId", "");
                String title = "";
                JSONObject titleObj = video.optJSONObject("title");
                if (titleObj != null) {
                    JSONArray runs = titleObj.optJSONArray("runs");
                    if (runs != null) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < runs.length(); i++) {
                            // A run that is not an object adds nothing to the title.
                            sb.append(runs.optJSONObject(i) != null ? runs.optJSONObject(i).optString("text", "") : "");
                        }
                        title = sb.toString();
                    } else {
                        title = titleObj.optString("simpleText", "");
                    }
                }
                // seen.add comes last, so an ID is marked seen only once it is valid and has a
                // title. A later titled copy is not blocked by an earlier untitled one.
                if (isVideoId(videoId) && !title.isEmpty() && seen.add(videoId)) {
                    String artist = "YouTube";
                    JSONObject by = video.optJSONObject("shortBylineText");
                    // The artist is the first byline run with " - Topic" removed, for example
                    // "Artist - Topic" becomes "Artist".
                    if (by != null && by.optJSONArray("runs") != null && by.optJSONArray("runs").length() > 0) artist = by.optJSONArray("runs").optJSONObject(0).optString("text", artist).replace(" - Topic", "");
                    // Defaults to 180 seconds, with at least 30.
                    long duration = Math.max(30, video.optLong("lengthSeconds", 180));
                    String art = Strings.concat("https://i.ytimg.com/vi/", videoId, "/hqdefault.jpg");
                    try {
                        JSONObject t = new JSONObject();
                        t.put("id", "ytdlp-" + videoId);
                        t.put("videoId", videoId);
                        t.put("title", title);
                        t.put("artist", artist);
                        t.put("album", fallbackName);
                        t.put("duration", duration);
                        t.put("format", "FULL");
                        t.put("bitrate", "YT Music Full");
                        t.put("sampleRate", "48 kHz");
                        t.put("provider", "ytdlp");
                        t.put("isFullTrack", true);
                        t.put("artwork", art);
                        t.put("artistPhoto", art);
                        tracks.put(t);
                    } catch (Throwable ignored) { }
                }
            }
            // Newer layout. It is checked on the same object as the older one, and seen keeps a
            // video from being added twice.
            JSONObject lockup = object.optJSONObject("lockupViewModel");
            if (lockup != null) {
                String videoId = lockup.optString("contentId", "");
                JSONObject md = lockup.optJSONObject("metadata");
                JSONObject mdModel = md != null ? md.optJSONObject("lockupMetadataViewModel") : null;
                String title = "";
                if (mdModel != null && mdModel.optJSONObject("title") != null) title = mdModel.optJSONObject("title").optString("content", "");
                // mdModel cannot be null past this check, because a non-empty title could only
                // have come from it.
                if (isVideoId(videoId) && !title.isEmpty() && seen.add(videoId)) {
                    String artist = "YouTube";
                    try {
                        // Takes the artist from the first part of the first metadata row. A
                        // missing key anywhere throws and keeps "YouTube".
                        JSONObject contentMd = mdModel.getJSONObject("metadata").getJSONObject("contentMetadataViewModel");
                        artist = contentMd.getJSONArray("metadataRows").getJSONObject(0)
                                .getJSONArray("metadataParts").getJSONObject(0)
                                .getJSONObject("text").getString("content").replace(" - Topic", "");
                    } catch (Throwable ignored) { }
                    long duration = 180;
                    try {
                        // Uses the first bottom-overlay badge that parses to a positive time, for
                        // example "3:45" becomes 225. Any broken piece of this path is caught and
                        // leaves 180.
                        JSONArray overlays = lockup.getJSONObject("contentImage").getJSONObject("thumbnailViewModel").getJSONArray("overlays");
                        for (int i = 0; i < overlays.length(); i++) {
                            JSONObject overlay = overlays.optJSONObject(i).optJSONObject("thumbnailBottomOverlayViewModel");
                            if (overlay == null) continue;
                            String txt = overlay.getJSONArray("badges").getJSONObject(0).getJSONObject("thumbnailBadgeViewModel").optString("text", "");
                            long sec = parseDuration(txt);
                            if (sec > 0) {
                                duration = Math.max(30, sec);
                                break;
                            }
                        }
                    } catch (Throwable ignored) { }
                    String art = Strings.concat("https://i.ytimg.com/vi/", videoId, "/hqdefault.jpg");
                    try {
                        JSONObject t = new JSONObject();
                        t.put("id", "ytdlp-" + videoId);
                        t.put("videoId", videoId);
                        t.put("title", title);
                        t.put("artist", artist);
                        t.put("album", fallbackName);
                        t.put("duration", duration);
                        t.put("format", "FULL");
                        t.put("bitrate", "YT Music Full");
                        t.put("sampleRate", "48 kHz");
                        t.put("provider", "ytdlp");
                        t.put("isFullTrack", true);
                        t.put("artwork", art);
                        t.put("artistPhoto", art);
                        tracks.put(t);
                    } catch (Throwable ignored) { }
                }
            }
            // Recurses into every value, so renderers nested at any depth are found.
            Iterator<String> keys = object.keys();
            while (keys.hasNext() && tracks.length() < 100) collectTracks(object.opt(keys.next()), fallbackName, seen, tracks);
        } else if (node instanceof JSONArray) {
            JSONArray arr = (JSONArray) node;
            for (int i = 0; i < arr.length() && tracks.length() < 100; i++) collectTracks(arr.opt(i), fallbackName, seen, tracks);
        }
    }

    /**
     * True only for exactly 11 characters, each a letter, a digit, '-' or '_'.
     */
    public static boolean isVideoId(String value) {
        if (value == null || value.length() != 11) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z') && !(c >= '0' && c <= '9') && c != '-' && c != '_') return false;
        }
        return true;
    }

    public final void startWorkers() {
        // compareAndSet makes only the first caller go on.
        if (!started.compareAndSet(false, true)) return;

        executor.execute(new WorkerTask(this, 2));
    }

    /**
     * Splits on '&' and skips pairs with no '=' or an empty key. Pairs that fail to decode are
     * dropped, and a later key overwrites an earlier one. For example, "a=1&b&=x&a=2" gives {a=2}.
     */
    public static HashMap<String, String> parseQuery(String qry) {
        HashMap<String, String> map = new HashMap<>();
        if (qry == null || qry.isEmpty()) return map;
        for (String pair : qry.split("&")) {
            int idx = pair.indexOf('=');
            if (idx <= 0) continue;
            try {
                String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                String val = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");
                map.put(key, val);
            } catch (Exception ignored) { }
        }
        return map;
    }

    /**
     * Relays a remote response by copying its status, four selected headers and its body onto out.
     */
    public static void proxyRemote(String remoteUrl, String range, String cors, OutputStream out) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(remoteUrl).openConnection();
        con.setConnectTimeout(12000);
        // A read timeout of 0 means no limit, so a long audio stream is not cut off by a pause in
        // the data.
        con.setReadTimeout(0);
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36");
        // Every request carries a Range header. When the caller gives none, it asks for everything
        // from byte 0.
        if (range != null && !range.isEmpty()) {
            con.setRequestProperty("Range", range);
        } else {
            con.setRequestProperty("Range", "bytes=0-");
        }
        int code = con.getResponseCode();
        // Falls back to "OK" when the remote sends no reason phrase.
        String status = con.getResponseMessage() != null ? con.getResponseMessage() : "OK";
        // An empty or missing origin is answered with "*".
        String origin = cors == null || cors.isEmpty() ? "*" : cors;
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ");
        head.append(code)
                .append(" ")
                .append(status)
                .append("\r\n");
        String ct = con.getContentType();
        if (ct != null) head.append("Content-Type: ").append(ct).append("\r\n");
        String cl = con.getHeaderField("Content-Length");
        if (cl != null) head.append("Content-Length: ").append(cl).append("\r\n");
        String cr = con.getHeaderField("Content-Range");
        if (cr != null) head.append("Content-Range: ").append(cr).append("\r\n");
        String ar = con.getHeaderField("Accept-Ranges");
        if (ar != null) head.append("Accept-Ranges: ").append(ar).append("\r\n");
        // Connection: close means the end of the body is also the end of the connection.
        head.append("Access-Control-Allow-Origin: ").append(origin).append("\r\nVary: Origin\r\nAccess-Control-Allow-Private-Network: true\r\nAccess-Control-Expose-Headers: Content-Length, Content-Range, Accept-Ranges, Content-Type\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.US_ASCII));

        try {
            // The body comes from the input stream for 2xx and 3xx codes and from the error stream
            // otherwise. A null error stream sends the header alone.
            try (InputStream input = code >= 200 && code < 400 ? con.getInputStream() : con.getErrorStream()) {
                if (input != null) {
                    byte[] buf = new byte[16384];
                    int r;
                    while ((r = input.read(buf)) > 0) out.write(buf, 0, r);
                }
            }
        } finally {
            // The connection is released even if copying fails, and the flush happens only after a
            // full copy.
            con.disconnect();
        }
        out.flush();
    }

    /**
     * Reads one line byte by byte, stopping at LF and dropping CR, so "GET / HTTP/1.1\r\n" gives
     * "GET / HTTP/1.1". Bytes after 8193 are left for the next call.
     */
    public static String readLine(BufferedInputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') break;
            if (b != '\r') buf.write(b);
            if (buf.size() > 8192) break;
        }
        // Returns null only at end of stream with no bytes read. A blank line gives "".
        if (b == -1 && buf.size() == 0) return null;
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    public static boolean serveFileRange(File file, String range, String cors, OutputStream out) {
        // Files missing or under 4096 bytes are not served, and false tells the caller to get the
        // audio another way.
        if (!file.exists() || file.length() < 4096L) return false;
        try {
            long total = file.length();
            long start = 0, end = total - 1;
            // Only the "bytes=" form is parsed. Anything else gets the whole file with 200.
            boolean hasRange = range != null && range.startsWith("bytes=");
            if (hasRange) {
                String spec = range.substring(6).trim();
                int dash = spec.indexOf('-');
                if (dash >= 0) {
                    String so = spec.substring(0, dash).trim();
                    String eo = spec.substring(dash + 1).trim();
                    // For a 10000-byte file, "bytes=100-" gives 100..9999, "bytes=-500" gives
                    // 9500..9999, and "bytes=0-99999" has its end clamped to 9999.
                    if (!so.isEmpty()) start = Math.min(end, Long.parseLong(so));
                    if (so.isEmpty() && !eo.isEmpty()) start = Math.max(0, total - Long.parseLong(eo));
                    else if (!eo.isEmpty()) end = Math.min(end, Long.parseLong(eo));
                } else hasRange = false;
            }
            // A reversed range such as "bytes=200-100" returns false before anything is written.
            if (start > end) return false;
            long len = end - start + 1;
            String origin = cors == null || cors.isEmpty() ? "*" : cors;
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(hasRange ? "206 Partial Content"
                    : "200 OK");
            // The content type is fixed to audio/mp4 to match the .m4a cache files.
            head.append("\r\nContent-Type: audio/mp4\r\nContent-Length: ").append(len);
            head.append("\r\nAccept-Ranges: bytes\r\n");
            if (hasRange) head.append("Content-Range: bytes ").append(start)
                    .append("-").append(end).append("/").append(total).append("\r\n");
            head.append("Access-Control-Allow-Origin: ").append(origin)
                    .append("\r\nVary: Origin\r\nAccess-Control-Allow-Private-Network: true\r\nAccess-Control-Expose-Headers: Content-Length, Content-Range, Accept-Ranges, Content-Type\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                raf.seek(start);
                byte[] buf = new byte[16384];
                long remaining = len;
                int r;
                // Reads no more than the remaining length, so the body matches Content-Length.
                while (remaining > 0 && (r = raf.read(buf, 0, (int) Math.min(buf.length, remaining))) > 0) {
                    out.write(buf, 0, r);
                    remaining -= r;
                }
            }
            out.flush();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public final ResolvedUrl resolveStreamUrl(String videoId) throws YoutubeDL.CanceledException, YoutubeDLException, IOException, InterruptedException {
        ResolvedUrl cached = streamCache.get(videoId);
        // 2400000 ms is 40 minutes, and a cached URL is reused within that window.
        if (cached != null && (System.currentTimeMillis() - cached.timestamp) < 2400000L) {
            return cached;
        }
        if (!Application.ensureYtdl(appContext)) {
            throw new IOException("yt-dlp init failed");
        }
        YoutubeDLRequest request = new YoutubeDLRequest("https://www.youtube.com/watch?v=" + videoId);

        // Prefers plain-HTTP m4a audio, then any plain-HTTP audio that is not HLS, then any best
        // audio.
        request.addOption("-f", "bestaudio[ext=m4a][protocol^=http][protocol!*=m3u8]/bestaudio[protocol^=http][protocol!*=m3u8]/bestaudio");
        request.addOption("--no-playlist");
        request.addOption("--no-warnings");
        // -g prints the media URL instead of downloading, and the first line that starts with
        // "http" is taken.
        request.addOption("-g");
        YoutubeDLResponse response = YoutubeDL.getInstance().execute(request);
        String stdout = response.getOut() != null ? response.getOut() : "";
        String url = "";
        for (String line : stdout.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("http")) {
                url = trimmed;
                break;
            }
        }
        if (url.isEmpty()) throw new IOException("No stream URL");
        // Once 512 entries exist, the next insert clears the map, so the new entry starts a fresh
        // cache of one.
        if (streamCache.size() >= 512) streamCache.clear();
        ResolvedUrl resolved = new ResolvedUrl(url, System.currentTimeMillis());
        streamCache.put(videoId, resolved);
        return resolved;
    }

    public final void prefetchAudio(String videoId, String streamUrl) {
        File finalFile = cacheFile(videoId);
        // A final file over 16384 bytes counts as complete. A file of 4096 to 16384 bytes is
        // served by serveFileRange but does not stop a new prefetch.
        if (finalFile.exists() && finalFile.length() > 16384L) return;

        File temp = new File(audioCacheDir(), videoId + ".part");
        // An existing .part file also stops a new download from being queued.
        if (temp.exists()) return;

        executor.execute(new DownloadTask(this, streamUrl, temp, finalFile));
    }

    // Parses a "M:SS" or "H:MM:SS" badge into seconds; 0 when it cannot be parsed.
    private static long parseDuration(String value) {
        if (value == null || value.isEmpty()) return 0;
        try {
            // Fewer than two parts gives 0. "1:02:03" gives 3723, and any non-numeric part such as
            // in "LIVE" gives 0.
            String[] parts = value.trim().split(":");
            if (parts.length < 2) return 0;
            long total = 0;
            for (String part : parts) total = total * 60 + Long.parseLong(part.trim());
            return total;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void writeJson(OutputStream out, int code, String status, String body, String cors) throws IOException {
        // Content-Length is the UTF-8 byte count, not the character count, so "é" counts as 2.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String origin = cors == null || cors.isEmpty() ? "*" : cors;
        String header = "HTTP/1.1 " + code + " " + status
                + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: " + bytes.length
                + "\r\nAccess-Control-Allow-Origin: " + origin
                + "\r\nVary: Origin"
                + "\r\nAccess-Control-Allow-Methods: GET, HEAD, POST, OPTIONS"
                + "\r\nAccess-Control-Allow-Headers: Content-Type, Range, X-BH-Token, X-Pinggy-No-Screen"
                + "\r\nAccess-Control-Expose-Headers: Content-Length, Content-Range, Accept-Ranges, Content-Type"
                + "\r\nAccess-Control-Allow-Private-Network: true"
                + "\r\nAccess-Control-Max-Age: 600"
                + "\r\nConnection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    public final int start() throws IOException {
        serverSocket = new ServerSocket(0, 32, InetAddress.getByName("127.0.0.1"));
        port = serverSocket.getLocalPort();
        // running is set before the workers are queued, so they see it as true from their first
        // check.
        running = true;
        executor.execute(new WorkerTask(this, 0));
        executor.execute(new WorkerTask(this, 1));
        return port;
    }
}
