/*
 * Runs one deferred job chosen by kind on whatever thread executes it. Kind 0 evaluates a script
 * in the launcher activity, kind 1 opens a link through a VIEW intent, kind 2 serves one HTTP
 * request from the local stream server, and any other kind applies a typeface to a callback
 * holder. For kind 2 it reads the request line, query and headers from the accepted socket and
 * answers OPTIONS with 204. It then checks the server's shared token before the /auth routes, and
 * native approval before the media routes. The media routes share the server's file cache, its
 * resolved-URL cache and its executor with BatchUrlResolver and prefetching.
 */
package app.platform;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;

import com.renlebex.player.LauncherActivity;
import com.renlebex.player.RustCore;

import font.CallbackHolder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * target and payload are cast in run according to kind, so the constructor arguments must match
 * the kind they are used with.
 */
public final class ActionTask implements Runnable {
   public final int kind;
   public final Object target;
   public final Object payload;

   public ActionTask(int kind, Object target, Object payload) {
      this.kind = kind;
      this.target = target;
      this.payload = payload;
   }

   @Override
   public final void run() {
      // Only 0, 1 and 2 have cases; every other value reaches default.
      switch(this.kind) {
         case 0:
            LauncherActivity.runScript((LauncherActivity)this.target, (String)this.payload);
            return;
         case 1:
            LauncherActivity.NativeBridge bridge = (LauncherActivity.NativeBridge)this.target;
            String link = (String)this.payload;

            try {
               // Failures to start a viewer, such as no matching app, are dropped silently.
               bridge.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (Throwable ignored) {
            }

            return;
         case 2:
            StreamServer server = (StreamServer)this.target;
            Socket socket = (Socket)this.payload;

            // Every request ends with the connection closed; failures are not reported further.
            try {
               // A client that sends nothing for 30 seconds makes the next read throw, which ends
               // the request.
               socket.setSoTimeout(30000);
               BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
               OutputStream output = socket.getOutputStream();
               String requestLine = StreamServer.readLine(input);
               if (requestLine == null || requestLine.isEmpty()) {
                  return;
               }

               // The line is split on single spaces, so "GET /stream?id=x HTTP/1.1" gives method
               // GET and target /stream?id=x; the protocol part is ignored.
               String[] parts = requestLine.split(" ");
               if (parts.length < 2) {
                  return;
               }

               String method = parts[0].toUpperCase(Locale.US);
               String requestTarget = parts[1];
               // Split at the first '?': for /info?id=abc the path is /info and parseQuery gets
               // "id=abc"; with no '?' it gets an empty string.
               int queryStart = requestTarget.indexOf('?');
               String path;
               if (queryStart >= 0) {
                  path = requestTarget.substring(0, queryStart);
               } else {
                  path = requestTarget;
               }

               HashMap<String, String> query = StreamServer.parseQuery(queryStart >= 0 ? requestTarget.substring(queryStart + 1) : "");
               HashMap<String, String> headers = new HashMap<>();
               int contentLength = 0;

               // Headers are read until a blank line or the end of the stream. Names are
               // lower-cased, so the lookups below use lower-case keys, and a repeated header
               // keeps only its last value.
               while(true) {
                  String line = StreamServer.readLine(input);
                  if (line == null || line.isEmpty()) {
                     break;
                  }

                  int colon = line.indexOf(':');
                  if (colon > 0) {
                     String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
                     String value = line.substring(colon + 1).trim();
                     headers.put(name, value);
                     if ("content-length".equals(name)) {
                        try {
                           // A non-numeric Content-Length leaves any earlier value in place, 0 if
                           // there was none.
                           contentLength = Integer.parseInt(value);
                        } catch (NumberFormatException ignored) {
                        }
                     }
                  }
               }

               String origin = headers.get("origin");
               if ("OPTIONS".equals(method)) {
                  StreamServer.writeJson(output, 204, "No Content", "", origin);
                  return;
               }

               String body;
               // A body is read only when the declared length is 1 to 65535 bytes; any other
               // length gives an empty body. If the stream ends early, the loop stops and only the
               // bytes that arrived are decoded.
               if (contentLength > 0 && contentLength < 65536) {
                  byte[] buffer = new byte[contentLength];
                  int offset;
                  int read;
                  for(offset = 0; offset < contentLength; offset += read) {
                     read = input.read(buffer, offset, contentLength - offset);
                     if (read <= 0) {
                        break;
                     }
                  }

                  body = new String(buffer, 0, offset, StandardCharsets.UTF_8);
               } else {
                  body = "";
               }

               // /pair is answered before the token check and always reports failure.
               if ("/pair".equals(path)) {
                  StreamServer.writeJson(output, 200, "OK", "{\"ok\":false}", origin);
                  return;
               }

               String headerToken = headers.get("x-bh-token");
               String token = server.token;
               // Either the x-bh-token header or the k query parameter may carry the token. If
               // both are absent the request is refused, because equals(null) is false.
               if (!token.equals(headerToken) && !token.equals(query.get("k"))) {
                  StreamServer.writeJson(output, 403, "Forbidden", "{\"ok\":false}", origin);
                  return;
               }

               // The three /auth routes need only the token, not approval, so an unapproved device
               // can still register or poll. Any reply that reports approved also starts the
               // server's workers.
               if ("/auth/status".equals(path)) {
                  JSONObject status = DeviceAuthClient.statusJson(server.authClient.state.get(), null);
                  if (status.optBoolean("approved", false)) {
                     server.startWorkers();
                  }

                  StreamServer.writeJson(output, 200, "OK", status.toString(), origin);
                  return;
               }

               if ("/auth/register".equals(path) && "POST".equals(method)) {
                  // An empty body counts as {}, so missing fields become empty strings; malformed
                  // JSON throws and the socket closes with no reply.
                  JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
                  JSONObject result = server.authClient.register(request.optString("inviteCode", ""), request.optString("name", ""));
                  if (result.optBoolean("approved", false)) {
                     server.startWorkers();
                  }

                  StreamServer.writeJson(output, 200, "OK", result.toString(), origin);
                  return;
               }

               if ("/auth/refresh".equals(path) && "POST".equals(method)) {
                  JSONObject result = server.authClient.authenticate();
                  if (result.optBoolean("approved", false)) {
                     server.startWorkers();
                  }

                  StreamServer.writeJson(output, 200, "OK", result.toString(), origin);
                  return;
               }

               // Every route from here on also needs the native core to report the device as
               // approved.
               if (!RustCore.nativeIsApproved()) {
                  StreamServer.writeJson(output, 403, "Forbidden", "{\"ok\":false,\"error\":\"Device not approved\"}", origin);
                  return;
               }

               if ("/health".equals(path)) {
                  StreamServer.writeJson(output, 200, "OK", "{\"ok\":true,\"engine\":\"android-ytdlp\"}", origin);
                  return;
               }

               if ("/info".equals(path)) {
                  String id = query.get("id");
                  if (!StreamServer.isVideoId(id)) {
                     StreamServer.writeJson(output, 400, "Bad Request", "{\"ok\":false}", origin);
                     return;
                  }

                  // If a cached file exists there is nothing to fetch. Otherwise ok reports only
                  // whether resolving the URL and calling prefetchAudio completed without
                  // throwing.
                  if (server.cacheFile(id).exists()) {
                     StreamServer.writeJson(output, 200, "OK", "{\"ok\":true,\"cached\":true}", origin);
                     return;
                  }

                  boolean prefetched;
                  try {
                     server.prefetchAudio(id, server.resolveStreamUrl(id).url);
                     prefetched = true;
                  } catch (Throwable e) {
                     prefetched = false;
                  }

                  StreamServer.writeJson(output, 200, "OK", "{\"ok\":" + prefetched + "}", origin);
                  return;
               }

               if ("/warm".equals(path) && "POST".equals(method)) {
                  int warmed = 0;

                  try {
                     // At most 24 ids are examined; ids that already have a cached file or a fresh
                     // resolved URL are skipped.
                     JSONArray ids = new JSONObject(body.isEmpty() ? "{}" : body).optJSONArray("ids");
                     if (ids != null) {
                        ArrayList pending = new ArrayList();
                        int limit = Math.min(ids.length(), 24);

                        for(int index = 0; index < limit; ++index) {
                           String id = ids.optString(index, "");
                           if (StreamServer.isVideoId(id) && !server.cacheFile(id).exists()) {
                              ResolvedUrl cached = server.streamCache.get(id);
                              // Entries resolved within the last 40 minutes are still usable.
                              if (cached == null || System.currentTimeMillis() - cached.timestamp >= 2400000L) {
                                 pending.add(id);
                              }
                           }
                        }

                        ArrayList futures = new ArrayList();
                        int end;
                        // Pending ids go out in batches of three to the server executor, so 7 ids
                        // become batches of 3, 3 and 1. Each batch is a subList view of pending.
                        for(int start = 0; start < pending.size(); start = end) {
                           end = start + 3;
                           List batch = pending.subList(start, Math.min(end, pending.size()));
                           futures.add(server.executor.submit(new BatchUrlResolver(server, batch)));
                        }

                        // The request blocks until every batch finishes. warmed adds up the number
                        // of URLs each batch stored, and a batch that fails or returns null adds
                        // nothing.
                        Iterator iterator = futures.iterator();

                        while(iterator.hasNext()) {
                           Future future = (Future)iterator.next();

                           try {
                              Integer count = (Integer)future.get();
                              if (count != null) {
                                 warmed += count;
                              }
                           } catch (Throwable ignored) {
                           }
                        }
                     }
                  } catch (Throwable ignored) {
                  }

                  // A malformed body still gets ok true, with warmed at 0.
                  StreamServer.writeJson(output, 200, "OK", "{\"ok\":true,\"warmed\":" + warmed + "}", origin);
                  return;
               }

               if ("/stream".equals(path)) {
                  String id = query.get("id");
                  if (!StreamServer.isVideoId(id)) {
                     StreamServer.writeJson(output, 400, "Bad Request", "{\"ok\":false}", origin);
                     return;
                  }

                  File file = server.cacheFile(id);
                  // A cached file is served using the client's Range header; if serveFileRange
                  // returns false, the request falls through to the remote URL.
                  if (file.exists() && StreamServer.serveFileRange(file, headers.get("range"), origin, output)) {
                     return;
                  }

                  ResolvedUrl resolved;
                  try {
                     resolved = server.resolveStreamUrl(id);
                  } catch (Throwable e) {
                     StreamServer.writeJson(output, 502, "Bad Gateway", "{\"ok\":false}", origin);
                     return;
                  }

                  // nc=1 skips prefetchAudio, but the audio is still proxied from the resolved URL
                  // with the same Range header.
                  boolean noCache = "1".equals(query.get("nc"));
                  String url = resolved.url;
                  if (!noCache) {
                     server.prefetchAudio(id, url);
                  }

                  StreamServer.proxyRemote(url, headers.get("range"), origin, output);
                  return;
               }

               if ("/playlist".equals(path)) {
                  String url = query.get("url");
                  // Only absolute http or https URLs are passed on; a missing or other URL gets
                  // 400.
                  if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                     server.servePlaylist(url, origin, output);
                     return;
                  }

                  StreamServer.writeJson(output, 400, "Bad Request", "{\"ok\":false,\"error\":\"Invalid URL\"}", origin);
                  return;
               }

               // Unknown paths end here, and so do /warm, /auth/register and /auth/refresh called
               // with a method other than POST once the device is approved.
               StreamServer.writeJson(output, 404, "Not Found", "{\"ok\":false}", origin);
            } catch (Throwable ignored) {
            } finally {
               try {
                  socket.close();
               } catch (IOException ignored) {
               }
            }

            return;
         default:
            ((CallbackHolder)this.target).setTypeface((Typeface)this.payload);
      }
   }
}
