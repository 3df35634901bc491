/*
 * Talks to the approval backend for this device. The device id is a random id kept in
 * SharedPreferences; the backend's address is the "backend_url" setting there, read at each call.
 * Every backend reply is recorded in state and its approval handed to the native core. The calls
 * never throw: a failure is a reply with approved false and an error, and leaves state as it was.
 */
package app.platform;

import android.content.Context;
import android.content.SharedPreferences;

import com.renlebex.player.RustCore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public final class DeviceAuthClient {
   /**
    * Names the SharedPreferences file that holds both the generated device id and the backend
    * address. Tests and the app host write KEY_BACKEND_URL into this file to redirect every later
    * call.
    */
   public static final String PREFS = "bh_auth";
   public static final String KEY_BACKEND_URL = "backend_url";
   /**
    * Used only while no backend_url is stored. Because call() appends a slash only when one is
    * missing, a stored base with or without a trailing slash builds the same address.
    */
   public static final String DEFAULT_BACKEND_URL = "https://backend.example/";

   public final SharedPreferences prefs;
   /**
    * Holds the last reply that came back with HTTP 200 and parsed as JSON. It starts as an empty
    * object, so statusJson reports approved false until a call succeeds. Failed calls never
    * replace it.
    */
   public final AtomicReference<JSONObject> state = new AtomicReference<>(new JSONObject());

   public DeviceAuthClient(Context context) {
      // Taking the application context means the client keeps no reference to the Activity or
      // Service that created it.
      this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
   }

   /**
    * Always returns an object. approved is false when state is null or lacks the key, name is
    * copied only when present, and error only when non-null. A JSON failure is swallowed and
    * leaves a partial object.
    */
   public static JSONObject statusJson(JSONObject state, String error) {
      JSONObject status = new JSONObject();
      try {
         status.put("approved", state != null && state.optBoolean("approved", false));
         if (state != null && state.has("name")) status.put("name", state.optString("name"));
         if (error != null) status.put("error", error);
      } catch (Throwable ignored) {
      }
      return status;
   }

   public final JSONObject register(String inviteCode, String name) {
      try {
         JSONObject request = new JSONObject();
         request.put("inviteCode", inviteCode);
         request.put("name", name);
         return call("register", request);
      } catch (Throwable t) {
         // getMessage() may be null, and String.valueOf turns that into the text "null". The reply
         // therefore still carries an error key.
         return statusJson(null, String.valueOf(t.getMessage()));
      }
   }

   public final JSONObject authenticate() {
      // The request body ends up holding only the deviceId that call() adds.
      return call("auth", new JSONObject());
   }

   public final String deviceId() {
      String id = prefs.getString("device_id", null);
      // The id is created on first use as a UUID with its four dashes removed, giving 32 hex
      // characters. apply() writes to disk later, but the in-memory preferences already return the
      // id to the next caller.
      if (id == null) {
         id = UUID.randomUUID().toString().replace("-", "");
         prefs.edit().putString("device_id", id).apply();
      }
      return id;
   }

   private JSONObject call(String route, JSONObject request) {
      HttpURLConnection con = null;
      try {
         // Added to every request, after the caller's own keys, so it replaces any deviceId the
         // caller put in.
         request.put("deviceId", deviceId());
         String base = prefs.getString(KEY_BACKEND_URL, DEFAULT_BACKEND_URL);
         con = (HttpURLConnection) new URL(base + (base.endsWith("/") ? "" : "/") + "api/" + route).openConnection();
         con.setConnectTimeout(10000);
         con.setReadTimeout(10000);
         con.setDoOutput(true);
         con.setRequestMethod("POST");
         con.setRequestProperty("Content-Type", "application/json");
         try (OutputStream out = con.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
         }
         int code = con.getResponseCode();
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         // Statuses of 400 and up must be read from the error stream. That stream can be null,
         // which the loop's null check covers by leaving the body empty.
         try (InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream()) {
            byte[] buf = new byte[4096];
            int r;
            while (in != null && (r = in.read(buf)) > 0) body.write(buf, 0, r);
         }
         // Any status other than 200, for example 204 or 500, gives "Backend answered 500". Both
         // state and the native approval flag stay as they were.
         if (code != 200) return statusJson(null, "Backend answered " + code);
         // A body that is not a JSON object throws here. The catch below turns that into an error
         // reply before state or the native flag are touched.
         JSONObject reply = new JSONObject(body.toString("UTF-8"));
         state.set(reply);
         // The native core gets the same approved value that state now holds. If the key is
         // missing, that value is false.
         RustCore.nativeSetApproved(reply.optBoolean("approved", false));
         // approved and name come from the reply, and an error field in the reply is passed
         // through unchanged.
         return statusJson(reply, reply.has("error") ? reply.optString("error") : null);
      } catch (Throwable t) {
         return statusJson(null, String.valueOf(t.getMessage()));
      } finally {
         // Runs on every path, including the early non-200 return and exceptions. A connection
         // that failed before opening stays null and is skipped.
         if (con != null) con.disconnect();
      }
   }
}
