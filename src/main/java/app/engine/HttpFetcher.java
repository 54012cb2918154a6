/*
 * Fetches one URL on a background thread and retries, follows redirects and can go through a
 * gateway proxy. The caller builds it, calls startFetch(), then polls getStatus() until the value
 * is no longer 0 and reads getResponse(). A body turns the request into a POST. A 200 answer is
 * kept unless it contains the marker text. Any exception flips the game's fetchMode between
 * proxied and direct, so the next try uses the other route. The static fields are shared by every
 * fetcher, so a new instance resets the retry limit for all of them.
 */
package app.engine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** Background thread for blocking HTTP GET/POST (usually redirect-following). */
public final class HttpFetcher extends Thread {
  public static String lastLocation;
  public static boolean followRedirects;
  /**
   * Upper bound for tries; it rises by one on each redirect so redirects don't use up retries, and
   * the loop stops once it reaches 10.
   */
  public static byte attempts;
  /**
   * 0 while running, 1 when a response was stored, 2 when every try failed.
   */
  private byte status;
  private String url;
  private byte[] response;
  private byte[] requestBody;
  private byte mode;
  private HttpConnection connection;
  /**
   * Starts at 0, so the loop runs at most attempts times unless release() raises it to the limit.
   */
  public byte tries;
  private String headerName;
  private String headerValue;
  private String marker;
  static {
    HttpFetcher.attempts = 3;
    HttpFetcher.followRedirects = true;
  }
  private HttpFetcher(String url, byte[] requestBody, byte mode, String marker) {
    this.status = 0;
    this.response = null;
    this.requestBody = null;
    this.url = null;
    this.mode = 0;
    this.marker = "<wml>";
    this.connection = null;
    // Shared static: building any fetcher puts the limit back to 3 for all running fetchers.
    HttpFetcher.attempts = 3;
    this.status = 0;
    this.url = url;
    this.mode = mode;
    // Values above 1 are treated as direct mode; 0 alone selects the gateway route.
    if (this.mode > 1) {
      this.mode = 1;
    }
    this.requestBody = requestBody;
    this.marker = marker;
    // Cleared so callers see only the Location of this fetch.
    HttpFetcher.lastLocation = null;
  }
  public HttpFetcher(String url, byte[] requestBody, byte mode) {
    this(url, requestBody, mode, "<wml>");
    // The public constructor always uses the default marker and turns redirect-following back on.
    HttpFetcher.followRedirects = true;
  }
  public final byte getStatus() {
    return this.status;
  }
  public final byte[] getResponse() {
    return this.response;
  }
  public final void startFetch() {
    this.start();
  }
  public final void release() {
    try {
      HttpFetcher.attempts = 3;
      // Setting tries to the limit makes the while condition fail after the current try, so the
      // thread ends.
      this.tries = HttpFetcher.attempts;
      this.connection.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  @Override
  public final void run() {
    // Stops on the first stored response, when tries reach the limit, or when redirects have
    // raised the limit to 10.
    while (
      this.tries < HttpFetcher.attempts
      && HttpFetcher.attempts < 10
      && this.response == null
    ) {
      try {
        ++this.tries;
        String url = this.url;
        InputStream inputStream = null;
        try {
          StringBuffer sb = new StringBuffer();
          if (this.mode == 0) {
            // go through the gateway proxy and pass the real host in X-Online-Host
            sb.append("http://").append("10.0.0.172");
            url = url.substring(7);
            String server = (url.indexOf('/') < 0)
              ? url
              : url.substring(0, url.indexOf('/'));
            if (url.indexOf('/') >= 0) {
              url = url.substring(url.indexOf('/'));
            } else {
              url = "/";
            }
            this.connection = (HttpConnection) Connector.open(sb.append(url).toString());
            this.connection.setRequestProperty("X-Online-Host", server);
          } else {
            this.connection = (HttpConnection) Connector.open(url);
          }
          if (this.headerName != null) {
            this.connection.setRequestProperty(this.headerName, this.headerValue);
          }
          if (this.requestBody != null) {
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-Type", "application/octet-stream");
            this.connection.setRequestProperty(
              "Content-Length", "" + this.requestBody.length
            );
            final OutputStream outputStream =
              this.connection.openOutputStream();
            outputStream.write(this.requestBody);
            outputStream.close();
          }
          // Codes other than 200, 301 and 302 store nothing, so the loop simply tries again while
          // tries remain.
          final int code = this.connection.getResponseCode();
          if (code == 200) {
            inputStream = this.connection.openInputStream();
            final ByteArrayOutputStream outputStream =
              new ByteArrayOutputStream();
            int index;
            while ((index = inputStream.read()) != -1) {
              outputStream.write(index);
            }
            final byte[] bytes = outputStream.toByteArray();
            outputStream.close();
            // a response that contains the marker is discarded and fetched again
            boolean match;
            if (this.marker != null) {
              match = false;
              final int bytesLen = bytes.length;
              // Checks the marker at every offset, comparing each byte with the matching char; a
              // marker found anywhere sets match.
              for (int i = 0; i < bytesLen; i++) {
                final int markerLen = this.marker.length();
                index = 0;
                while (index < markerLen) {
                  if (
                    index + i >= bytesLen
                  ) {
                    break;
                  }
                  if (
                    (bytes[index + i])
                    != this.marker.charAt(index)
                  ) {
                    break;
                  }
                  ++index;
                }
                if (index == markerLen) {
                  match = true;
                }
              }
            } else {
              match = false;
            }
            if (!match) {
              this.response = bytes;
            }
          } else if (code == 302 || code == 301) {
            // A redirect raises the limit by one so that the next request to the new location
            // still gets a try.
            ++HttpFetcher.attempts;
            HttpFetcher.lastLocation = this.connection
              .getHeaderField("Location");
            // With redirects off, a one-byte array stands for success and the target is left in
            // lastLocation for the caller.
            if (!HttpFetcher.followRedirects) {
              this.response = new byte[1];
            } else {
              this.url = HttpFetcher.lastLocation;
            }
          }
        } finally {
          if (inputStream != null) {
            inputStream.close();
          }
          if (this.connection != null) {
            this.connection.close();
          }
        }
      } catch (Exception e) {
        // switch between proxied and direct connection for the next attempt
        this.mode = PacketHandler.getGame().fetchMode = (byte)
          (1 - PacketHandler.getGame().fetchMode);
        e.printStackTrace();
      }
    }
    // Only a stored response counts as success; the contents are not checked.
    if (this.response == null) {
      this.status = 2;
    } else {
      this.status = 1;
    }
  }
}
