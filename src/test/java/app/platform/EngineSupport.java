/*
 * Shared helpers for the engine tests. They fetch the engine the app built at start-up from the
 * private static sharedEngine field. They launch stubs/ApprovalBackend.java as a separate Java
 * process and point the engine's DeviceAuthClient at it. They also make plain HttpURLConnection
 * calls that return the status, the raw body and the connection for header checks. For statuses of
 * 400 and up the body is read from the error stream, so failure bodies can be asserted too.
 */
package app.platform;

import com.renlebex.player.Application;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The engine the started app built, the backend stand-in from stubs/, and plain HTTP calls. */
final class EngineSupport {
    /**
     * Passed to the backend process as its accepted invite. Tests send the same value when
     * registering.
     */
    static final String INVITE_CODE = "INVITE-1";

    static final class Reply {
        int code;
        byte[] body;
        HttpURLConnection connection;

        /**
         * Decodes the body as UTF-8 text for JSON and string assertions.
         */
        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    static StreamServer engine() throws Exception {
        // Reflection is needed because the field is private and static. If the app has not built
        // an engine, this returns null.
        Field field = Application.class.getDeclaredField("sharedEngine");
        field.setAccessible(true);
        return (StreamServer) field.get(null);
    }

    /** Starts stubs/ApprovalBackend.java on a free port and points the engine's backend setting at it. */
    static Process startBackend(StreamServer engine) throws Exception {
        // Uses the java binary of the running JVM to run the single source file directly, with
        // port 0 and the invite code as arguments. Merging stderr into stdout means the first line
        // read below is whichever stream printed first.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "stubs/ApprovalBackend.java", "0", INVITE_CODE).redirectErrorStream(true).start();
        // The first output line must have the form "listening on PORT". The substring after that
        // prefix is taken as the port.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // commit() writes synchronously, so the address is in place before the next test call.
        // DeviceAuthClient reads it again at each call.
        engine.authClient.prefs.edit().putString(DeviceAuthClient.KEY_BACKEND_URL, "http://127.0.0.1:" + line.substring("listening on ".length()) + "/").commit();
        return process;
    }

    /** Calls the engine at path with its token (k query parameter), or without when token is null. */
    static Reply call(StreamServer engine, String method, String path, String token, String body, String... headers) throws Exception {
        // Example: "/stream?id=x" with token t becomes "/stream?id=x&k=t", and "/health" becomes
        // "/health?k=t".
        String target = token == null ? path : path + (path.contains("?") ? "&" : "?") + "k=" + token;
        return request(method, "http://127.0.0.1:" + engine.port + target, body, headers);
    }

    static Reply request(String method, String url, String body, String... headers) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        // headers is read as name, value pairs. A trailing name without a value is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) con.setRequestProperty(headers[i], headers[i + 1]);
        // A null body sends no output. An empty string still switches on output and writes zero
        // bytes.
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        Reply reply = new Reply();
        reply.connection = con;
        reply.code = con.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The error stream may be null, which leaves the body empty.
        try (InputStream in = reply.code < 400 ? con.getInputStream() : con.getErrorStream()) {
            if (in != null) in.transferTo(bytes);
        }
        reply.body = bytes.toByteArray();
        return reply;
    }

    private EngineSupport() {}
}
