/*
 * Drives the engine's media routes over real HTTP, after @Before approves the device through the
 * backend process. A local HttpServer acts as the audio host and answers byte ranges from one of
 * two seeded random bodies. Tests plant ResolvedUrl entries in engine.streamCache that point at
 * that host, so no yt-dlp lookup is needed. Covered cases include ranges served from a cache file,
 * proxying with a background download and trimming of old cache files, the info, warm and playlist
 * replies, and the collectTracks page parser. Background work is awaited by polling.
 */
package app.platform;

import static app.platform.EngineSupport.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's media routes over HTTP, on a device approved through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EngineMediaTest {
    private StreamServer engine;
    private Process backend;
    private HttpServer audio;
    /**
     * Two sizes, 20000 and 9000 bytes, so each test can tell which body was served. The big body
     * ends up kept as a cache file and the small one does not.
     */
    private final byte[] big = bytes(20000);
    private final byte[] small = bytes(9000);

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding Random with the size makes each size always produce the same bytes. For example,
        // bytes(8192) gives identical data on every call.
        new Random(size).nextBytes(data);
        return data;
    }

    @Before
    public void approve() throws Exception {
        engine = EngineSupport.engine();
        backend = EngineSupport.startBackend(engine);
        // The media routes answer 403 until the device is approved, so each test registers first.
        assertTrue(new JSONObject(call(engine, "POST", "/auth/register", engine.token,
            "{\"inviteCode\":\"" + EngineSupport.INVITE_CODE + "\",\"name\":\"Phone\"}").text()).getBoolean("approved"));
        // A small audio host on this machine, answering byte ranges as a stream host does.
        audio = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        audio.createContext("/", exchange -> {
            // Path /big serves the big body, and every other path serves the small one.
            byte[] body = exchange.getRequestURI().getPath().equals("/big") ? big : small;
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Example: "bytes=5-9" gives from 5 and to 9, so 5 bytes are sent. With no Range
            // header, or a form the pattern does not match such as "bytes=-100", the whole body is
            // sent from 0 to length-1.
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
            int from = m.matches() ? Integer.parseInt(m.group(1)) : 0;
            int to = m.matches() && !m.group(2).isEmpty() ? Integer.parseInt(m.group(2)) : body.length - 1;
            exchange.getResponseHeaders().set("Content-Type", "audio/mp4");
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            // The host always answers 206, even for a whole body.
            exchange.sendResponseHeaders(206, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body, from, to - from + 1); }
        });
        audio.start();
    }

    @After
    public void stop() {
        // Stops at once, without waiting for open exchanges.
        audio.stop(0);
        backend.destroy();
    }

    private void resolved(String id, String path) {
        // Planting the URL lets /stream and /info use it without resolving the id. Resolving
        // cannot succeed here, as the 502 case shows.
        engine.streamCache.put(id, new ResolvedUrl("http://127.0.0.1:" + audio.getAddress().getPort() + path, System.currentTimeMillis()));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds. It then asserts once more, so a
        // timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void streamServesCachedFileWithRangesAndRejectsTheRest() throws Exception {
        assertTrue(engine.started.get());
        // Every id these tests expect to be accepted is 11 characters long. "abc" is rejected with
        // 400.
        assertEquals(400, call(engine, "GET", "/stream?id=abc", engine.token, null).code);
        byte[] data = bytes(8192);
        File file = engine.cacheFile("cachedTrack");
        // Writing the file straight into the cache lets /stream serve it without any network
        // request.
        Files.write(file.toPath(), data);

        EngineSupport.Reply whole = call(engine, "GET", "/stream?id=cachedTrack", engine.token, null);
        assertEquals(200, whole.code);
        assertEquals("audio/mp4", whole.connection.getContentType());
        assertEquals("bytes", whole.connection.getHeaderField("Accept-Ranges"));
        assertArrayEquals(data, whole.body);
        EngineSupport.Reply part = call(engine, "GET", "/stream?id=cachedTrack", engine.token, null, "Range", "bytes=100-199");
        assertEquals(206, part.code);
        // The range 100-199 is inclusive, so it covers 100 bytes. copyOfRange takes an exclusive
        // end, hence 200.
        assertEquals("bytes 100-199/8192", part.connection.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 100, 200), part.body);
        EngineSupport.Reply tail = call(engine, "GET", "/stream?id=cachedTrack", engine.token, null, "Range", "bytes=-100");
        // A suffix range of 100 on an 8192-byte file covers bytes 8092 to 8191.
        assertEquals("bytes 8092-8191/8192", tail.connection.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(data, 8092, 8192), tail.body);

        // Resolving an unknown id needs yt-dlp, whose Python runs on devices only.
        assertEquals(502, call(engine, "GET", "/stream?id=noUrlTrack1", engine.token, null).code);
        assertEquals(404, call(engine, "GET", "/nope", engine.token, null).code);
        // GET /warm is 404, while POST /warm answers in another test, so the route depends on the
        // method.
        assertEquals(404, call(engine, "GET", "/warm", engine.token, null).code);
        // Confirms that none of the requests above created the ytdl.updated marker in the files
        // directory.
        assertFalse(new File(engine.appContext.getFilesDir(), "ytdl.updated").exists());
    }

    @Test
    public void streamProxiesResolvedUrlAndPrefetchesWithTrim() throws Exception {
        File dir = engine.audioCacheDir();
        File oldest = new File(dir, "oldTrack001.m4a");
        File older = new File(dir, "oldTrack002.m4a");
        for (File f : new File[] {oldest, older}) {
            // setLength sets each file to 200L << 20 bytes, which is 209,715,200, without writing
            // data. That makes 400 MiB of old cache.
            try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(200L << 20); }
        }
        // The dates make oldest the first one trimming picks. older is expected to survive.
        oldest.setLastModified(1000000L);
        older.setLastModified(2000000L);
        try {
            resolved("bigBodyTrk1", "/big");
            // Only five bytes are requested, yet the engine goes on to download the whole body
            // into the cache. The next lines wait for that download.
            EngineSupport.Reply part = call(engine, "GET", "/stream?id=bigBodyTrk1", engine.token, null, "Range", "bytes=5-9");
            assertEquals(206, part.code);
            assertArrayEquals(Arrays.copyOfRange(big, 5, 10), part.body);
            File kept = engine.cacheFile("bigBodyTrk1");
            // The kept file must reach the full 20000 bytes.
            await(() -> kept.length() == big.length);
            // Trimming after the new download removes only the file with the oldest modification
            // time.
            await(() -> !oldest.exists());
            assertTrue(older.exists());

            resolved("smallBody01", "/small");
            // Without a Range header, the whole small body is streamed through.
            assertArrayEquals(small, call(engine, "GET", "/stream?id=smallBody01", engine.token, null).body);
            // Its .part file disappears and no cache file is left behind.
            await(() -> !new File(dir, "smallBody01.part").exists());
            assertFalse(engine.cacheFile("smallBody01").exists());
        } finally {
            // The 200 MiB files are deleted even when an assertion fails.
            oldest.delete();
            older.delete();
        }
    }

    @Test
    public void infoReportsCachedResolvedAndFailed() throws Exception {
        assertEquals(400, call(engine, "GET", "/info?id=bad", engine.token, null).code);
        Files.write(engine.cacheFile("infoCached1").toPath(), small);
        // A cached id reports cached true, and a planted URL reports plain ok true. The planted id
        // then gets downloaded, as the next await shows. An unknown id reports ok false.
        assertEquals("{\"ok\":true,\"cached\":true}", call(engine, "GET", "/info?id=infoCached1", engine.token, null).text());
        resolved("infoFresh01", "/big");
        assertEquals("{\"ok\":true}", call(engine, "GET", "/info?id=infoFresh01", engine.token, null).text());
        await(() -> engine.cacheFile("infoFresh01").length() == big.length);
        assertEquals("{\"ok\":false}", call(engine, "GET", "/info?id=noUrlTrack2", engine.token, null).text());
    }

    @Test
    public void warmAndPlaylistAnswerTheirFailureReplies() throws Exception {
        Files.write(engine.cacheFile("warmCached1").toPath(), small);
        resolved("warmFresh01", "/big");
        // The reply is warmed 0 for a cached id and a planted id, and also for a malformed body
        // such as "{ids:".
        assertEquals("{\"ok\":true,\"warmed\":0}", call(engine, "POST", "/warm", engine.token, "{\"ids\":[\"warmCached1\",\"warmFresh01\"]}").text());
        assertEquals("{\"ok\":true,\"warmed\":0}", call(engine, "POST", "/warm", engine.token, "{ids:").text());

        EngineSupport.Reply missing = call(engine, "GET", "/playlist", engine.token, null);
        // A missing url parameter is rejected with 400 "Invalid URL".
        assertEquals(400, missing.code);
        assertEquals("Invalid URL", new JSONObject(missing.text()).getString("error"));
        // An ftp URL is also 400. An https URL passes the check but fails resolution with 502.
        assertEquals(400, call(engine, "GET", "/playlist?url=ftp%3A%2F%2Fexample.org%2Flist", engine.token, null).code);
        assertEquals(502, call(engine, "GET", "/playlist?url=https%3A%2F%2Fexample.org%2Fwatch", engine.token, null).code);
    }

    @Test
    public void collectTracksReadsBothRenderersOnce() throws Exception {
        // The first entry uses the playlistVideoRenderer layout, with the title and byline in runs
        // and the duration in lengthSeconds.
        JSONObject first = new JSONObject().put("playlistVideoRenderer", new JSONObject()
            .put("videoId", "AAAAAAAAAA1").put("lengthSeconds", 200)
            .put("title", new JSONObject().put("runs", new JSONArray().put(new JSONObject().put("text", "First"))))
            .put("shortBylineText", new JSONObject().put("runs", new JSONArray().put(new JSONObject().put("text", "Singer - Topic")))));
        // The duration badge "3:05" should parse to 3*60+5 = 185 seconds.
        JSONObject badge = new JSONObject().put("thumbnailBottomOverlayViewModel", new JSONObject().put("badges",
            new JSONArray().put(new JSONObject().put("thumbnailBadgeViewModel", new JSONObject().put("text", "3:05")))));
        JSONObject artist = new JSONObject().put("metadataRows", new JSONArray().put(new JSONObject().put("metadataParts",
            new JSONArray().put(new JSONObject().put("text", new JSONObject().put("content", "Band"))))));
        // The second entry uses the lockupViewModel layout, with the id in contentId and the
        // artist in metadata rows.
        JSONObject second = new JSONObject().put("lockupViewModel", new JSONObject()
            .put("contentId", "BBBBBBBBBB2")
            .put("contentImage", new JSONObject().put("thumbnailViewModel", new JSONObject().put("overlays", new JSONArray().put(badge))))
            .put("metadata", new JSONObject().put("lockupMetadataViewModel", new JSONObject()
                .put("title", new JSONObject().put("content", "Second"))
                .put("metadata", new JSONObject().put("contentMetadataViewModel", artist)))));
        // A 5-character videoId, which should be skipped.
        JSONObject bad = new JSONObject().put("playlistVideoRenderer", new JSONObject().put("videoId", "short")
            .put("title", new JSONObject().put("simpleText", "Bad")));
        // The third entry is a deep copy of the first, parsed from its text. It is a different
        // object with the same videoId, so dropping it means duplicates are found by id.
        JSONObject page = new JSONObject().put("contents", new JSONArray().put(first).put(second).put(new JSONObject(first.toString())).put(bad));

        JSONArray tracks = new JSONArray();
        StreamServer.collectTracks(page, "Mix", new HashSet<>(), tracks);
        // Of the four entries, the duplicate and the short id are dropped. The other two keep page
        // order.
        assertEquals(2, tracks.length());
        JSONObject a = tracks.getJSONObject(0);
        JSONObject b = tracks.getJSONObject(1);
        // The byline "Singer - Topic" yields the artist "Singer".
        assertEquals(Arrays.asList("AAAAAAAAAA1", "First", "Singer", 200L),
            Arrays.asList(a.getString("videoId"), a.getString("title"), a.getString("artist"), a.getLong("duration")));
        assertEquals(Arrays.asList("BBBBBBBBBB2", "Second", "Band", 185L),
            Arrays.asList(b.getString("videoId"), b.getString("title"), b.getString("artist"), b.getLong("duration")));
    }
}
