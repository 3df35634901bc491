/*
 * Holds a resolved stream URL and the epoch-millisecond time it was resolved, which callers use to
 * judge its age.
 */
package app.platform;

public final class ResolvedUrl {
   public final String url;
   public final long timestamp;

   public ResolvedUrl(String url, long timestamp) {
      this.url = url;
      this.timestamp = timestamp;
   }
}
