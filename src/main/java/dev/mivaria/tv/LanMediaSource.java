/*
 * Streams one home-server media file to the Media3 player over a connection opened by LanTls. open
 * accepts only a GET for the single address this source was built with. It sends a Range header
 * when a position or length is set, validates the status, Content-Length and Content-Range, and
 * records how many bytes remain. read hands out at most that many bytes. close releases the
 * connection and reports the end of the transfer only if open succeeded.
 */
package dev.mivaria.tv;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

final class LanMediaSource extends BaseDataSource {
  private static final Pattern RANGE = Pattern.compile(
    "bytes ([0-9]{1,19})-([0-9]{1,19})/([0-9]{1,19})"
  );
  private final LanTls tls;
  private final String address;
  private final String asset;
  private HttpsURLConnection request;
  private InputStream input;
  private Uri uri;
  private long remaining;
  private boolean started;

  LanMediaSource(LanTls tls, String asset, String address) {
    // true marks this as a network source for transfer listeners.
    super(true);
    this.tls = tls;
    this.asset = asset;
    this.address = address;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    if (
      dataSpec.httpMethod != DataSpec.HTTP_METHOD_GET ||
      !address.equals(dataSpec.uri.toString())
    ) {
      throw new IOException("Unexpected home server media request.");
    }
    transferInitializing(dataSpec);
    try {
      // Any nonzero position or bounded length turns this into a Range request.
      boolean ranged = dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET;
      request = tls.openMedia(address, asset);
      if (ranged) {
        // Rejects a range whose last byte, position + length - 1, would overflow a long.
        if (
          dataSpec.length != C.LENGTH_UNSET &&
          dataSpec.position > Long.MAX_VALUE - (dataSpec.length - 1)
        ) {
          throw new IOException("Invalid home server byte range.");
        }
        // Position 1000 with length 500 sends bytes=1000-1499; with unbounded length it sends
        // bytes=1000-.
        request.setRequestProperty(
          "Range",
          "bytes=" + dataSpec.position + "-" +
            (dataSpec.length == C.LENGTH_UNSET ? "" : dataSpec.position + dataSpec.length - 1)
        );
      }
      int status = request.getResponseCode();
      String length = request.getHeaderField("Content-Length");
      if (
        status == 416 && ranged &&
        ("bytes */" + dataSpec.position).equals(
          request.getHeaderField("Content-Range")
        )
      ) {
        remaining = 0;
      } else if (status != (ranged ? 206 : 200) || length == null) {
        throw new IOException("Home server media is unavailable.");
      } else {
        remaining = Long.parseLong(length);
        if (remaining <= 0) {
          throw new IOException("Invalid home server response.");
        }
        if (ranged) {
          String header = request.getHeaderField("Content-Range");
          Matcher range = RANGE.matcher(header == null ? "" : header);
          if (!range.matches()) {
            throw new IOException("Missing home server byte range.");
          }
          long start = Long.parseLong(range.group(1));
          long end = Long.parseLong(range.group(2));
          long total = Long.parseLong(range.group(3));
          // For bytes 1000-1499/5000 the start must equal the position, 1499 must be below the
          // total, and 1499 - 1000 must equal Content-Length - 1; the server may send fewer bytes
          // than requested but never more.
          if (
            start != dataSpec.position || end < start || end >= total ||
            end - start != remaining - 1 ||
            (dataSpec.length != C.LENGTH_UNSET && remaining > dataSpec.length)
          ) {
            throw new IOException("Invalid home server byte range.");
          }
        }
        input = request.getInputStream();
      }
      uri = dataSpec.uri;
      started = true;
      transferStarted(dataSpec);
      return remaining;
    } catch (IOException | IllegalArgumentException error) {
      if (request != null) request.disconnect();
      request = null;
      if (error instanceof IOException) throw (IOException) error;
      throw new IOException("Invalid home server response.", error);
    }
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) return 0;
    // This also covers the empty 416 case, where input is null.
    if (remaining == 0) return C.RESULT_END_OF_INPUT;
    // Never asks for more than the validated remaining length.
    int read = input.read(
      buffer,
      offset,
      (int) Math.min(length, remaining)
    );
    // An early end of stream is an error because open already reported the full byte count to the
    // player.
    if (read < 0) {
      throw new EOFException(
        "Home server connection closed before the end of the file."
      );
    }
    remaining -= read;
    bytesTransferred(read);
    return read;
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public Map<String, List<String>> getResponseHeaders() {
    return request == null ? Collections.emptyMap() : request.getHeaderFields();
  }

  @Override
  public void close() throws IOException {
    try {
      if (input != null) input.close();
    } finally {
      input = null;
      uri = null;
      remaining = 0;
      if (request != null) request.disconnect();
      request = null;
      // transferEnded runs only to match a transferStarted from a successful open.
      if (started) {
        started = false;
        transferEnded();
      }
    }
  }
}
