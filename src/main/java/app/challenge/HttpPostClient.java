/*
 * Sends HTTPS POST requests on a thread pool and hands the result to overridable hooks.
 * configure() must run before send(), cancel() or isClosed(), because the executor is only
 * assigned there. Each send() queues a worker that opens the connection, writes either raw bytes
 * or a string body, and logs a correlation header if one is present. It then reads a 200 reply
 * into onResponseBody, passes any other status to logStatus, and routes caught exceptions to
 * handleError. The worker keeps its connection, streams and response headers on shared instance
 * fields, so each request replaces the values the previous one left there.
 */
package app.challenge;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

public class HttpPostClient {

  public String url;
  public String body;
  /**
   * Only PayloadFormat.JOSE changes behaviour: it makes send write payloadBytes instead of body;
   * configure always sets JSON.
   */
  public PayloadFormat format;
  public ExecutorService executor;
  public byte[] payloadBytes;
  /**
   * send reads "Content-Type" and "Accept" unconditionally and "charset" only when that key is
   * present; configure fills the first two.
   */
  public HashMap headers = new HashMap();
  public OutputStreamWriter writer;
  public DataOutputStream dataOutput;
  public HttpsURLConnection connection;
  /**
   * Used as both connect and read timeout on the connection, in milliseconds.
   */
  public int timeout;
  public Map responseHeaders;

  public static final Logger logger = Logger.getInstance();


  /**
   * The static accessors take the instance explicitly; each setter stores the value and returns
   * that same value.
   */
  public static OutputStreamWriter setWriter(HttpPostClient client, OutputStreamWriter writer)
  {
    client.writer = writer;
    return writer;
  }

  public static HashMap getHeaders(HttpPostClient client)
  {
    return client.headers;
  }

  public static PayloadFormat getFormat(HttpPostClient client)
  {
    return client.format;
  }

  public static Map getResponseHeaders(HttpPostClient client)
  {
    return client.responseHeaders;
  }

  public static String getUrl(HttpPostClient client)
  {
    return client.url;
  }

  public static Map setResponseHeaders(HttpPostClient client, Map responseHeaders)
  {
    client.responseHeaders = responseHeaders;
    return responseHeaders;
  }

  public static int getTimeout(HttpPostClient client)
  {
    return client.timeout;
  }

  public static DataOutputStream setDataOutput(HttpPostClient client, DataOutputStream dataOutput)
  {
    client.dataOutput = dataOutput;
    return dataOutput;
  }

  public static HttpsURLConnection setConnection(HttpPostClient client, HttpsURLConnection connection)
  {
    client.connection = connection;
    return connection;
  }

  public static String getBody(HttpPostClient client)
  {
    return client.body;
  }

  public static DataOutputStream getDataOutput(HttpPostClient client)
  {
    return client.dataOutput;
  }

  public static HttpsURLConnection getConnection(HttpPostClient client)
  {
    return client.connection;
  }

  public static OutputStreamWriter getWriter(HttpPostClient client)
  {
    return client.writer;
  }

  public static Logger getLogger()
  {
    return logger;
  }

  public static byte[] getPayloadBytes(HttpPostClient client)
  {
    return client.payloadBytes;
  }

  /**
   * Interrupts running workers and discards queued ones; afterwards send's execute call is
   * rejected with RejectedExecutionException by the pool's default handler.
   */
  public final void cancel() {
    executor.shutdownNow();
  }

  public final void send() {
    // Runs on the caller's thread before queuing, so an exception thrown here stops the request
    // before any network work starts.
    validate();

    executor.execute(new Runnable() {

      @Override
      public void run() {
        BufferedReader reader = null;
        try {
          URL url = new URL(getUrl(HttpPostClient.this));
          // The cast requires an https URL.
          setConnection(HttpPostClient.this, ((HttpsURLConnection) url.openConnection()));

          getConnection(HttpPostClient.this).setRequestMethod("POST");
          getConnection(HttpPostClient.this).setDoOutput(true);
          getConnection(HttpPostClient.this).setRequestProperty("Content-Type", ((String) getHeaders(HttpPostClient.this).get("Content-Type")));
          getConnection(HttpPostClient.this).setRequestProperty("Accept", ((String) getHeaders(HttpPostClient.this).get("Accept")));
          getConnection(HttpPostClient.this).setReadTimeout(getTimeout(HttpPostClient.this));
          getConnection(HttpPostClient.this).setConnectTimeout(getTimeout(HttpPostClient.this));

          if (getHeaders(HttpPostClient.this).containsKey("charset"))
          {
            getConnection(HttpPostClient.this).setRequestProperty("charset", ((String) getHeaders(HttpPostClient.this).get("charset")));
          }

          if (getFormat(HttpPostClient.this) == PayloadFormat.JOSE) {
            // The bytes are written unchanged, while the other branch encodes body with the
            // platform default charset.
            setDataOutput(HttpPostClient.this, new DataOutputStream(getConnection(HttpPostClient.this).getOutputStream()));
            getDataOutput(HttpPostClient.this).write(getPayloadBytes(HttpPostClient.this));
            getDataOutput(HttpPostClient.this).flush();
          } else {
            setWriter(HttpPostClient.this, new OutputStreamWriter(getConnection(HttpPostClient.this).getOutputStream()));
            getWriter(HttpPostClient.this).write(getBody(HttpPostClient.this));
            getWriter(HttpPostClient.this).flush();
          }

          // getHeaderFields makes the connection send the request and read the response status and
          // headers.
          setResponseHeaders(HttpPostClient.this, getConnection(HttpPostClient.this).getHeaderFields());

          if (getResponseHeaders(HttpPostClient.this) != null && !getResponseHeaders(HttpPostClient.this).isEmpty() && getResponseHeaders(HttpPostClient.this).containsKey("v-c-correlation-id") && getResponseHeaders(HttpPostClient.this).get("v-c-correlation-id") != null)
          {
            // Header values are lists, so a single value "abc" is logged as "[abc]".
            getLogger().log("v-c-correlation-id", String.valueOf(getResponseHeaders(HttpPostClient.this).get("v-c-correlation-id")), null);
          }

          // Any status other than exactly 200, including 201 or 204, goes to logStatus and the
          // body is never read.
          if (getConnection(HttpPostClient.this).getResponseCode() != 200)
          {
            logStatus("ACS not reachable", getConnection(HttpPostClient.this).getResponseCode());
          }
          else {
            reader = new BufferedReader(new InputStreamReader(getConnection(HttpPostClient.this).getInputStream()));

            StringBuilder builder = new StringBuilder();
            String line;

            // readLine strips line terminators and a "\n" is re-added after each line, so a reply
            // of "a\r\nb" reaches onResponseBody as "a\nb\n".
            while ((line = reader.readLine()) != null) {
              builder.append(line).append("\n");
            }

            onResponseBody(builder.toString());
          }
        } catch (ProtocolException e) {
          handleError(e, ErrorType.PROTOCOL_EXCEPTION);
        } catch (MalformedURLException e) {
          handleError(e, ErrorType.MALFORMED_URL_EXCEPTION);
        } catch (SocketTimeoutException e) {
          handleError(e, ErrorType.SOCKET_TIMEOUT_EXCEPTION);
        } catch (IOException e) {
          handleError(e, ErrorType.IO_EXCEPTION);
        } finally {
          // Runs after both success and failure; a failure while closing is reported through
          // handleError, which can therefore follow an onResponseBody call.
          if (getConnection(HttpPostClient.this) != null) {
            getConnection(HttpPostClient.this).disconnect();
          }

          if (reader != null) {
            try {
              reader.close();
            } catch (IOException e) {
              handleError(e, ErrorType.IO_EXCEPTION);
            }
          }

          // writer and dataOutput keep their values from earlier sends, so this block can close a
          // stream left over from a previous request.
          if (getWriter(HttpPostClient.this) != null) {
            try {
              getWriter(HttpPostClient.this).close();
            } catch (IOException e) {
              handleError(e, ErrorType.IO_EXCEPTION);
            }
          }

          if (getDataOutput(HttpPostClient.this) != null) {
            try {
              getDataOutput(HttpPostClient.this).close();
            } catch (IOException e) {
              handleError(e, ErrorType.IO_EXCEPTION);
            }
          }
        }
      }
    });
  }

  // Hook for subclasses; does nothing by default.
  public void handleError(Exception e, ErrorType errorType)
  {
  }

  // Hook for subclasses; does nothing by default.
  public void onResponseBody(String responseBody)
  {
  }
  /**
   * Resets the format to JSON and replaces the executor with a new five-thread pool; a pool
   * created by an earlier call is not shut down here.
   */
  public final void configure(String url, String body, int timeout) {
    this.url = url;
    this.format = PayloadFormat.JSON;
    this.timeout = timeout;
    this.body = body;
    this.headers.put("Content-Type","application/json");
    this.headers.put("Accept", "application/json");

    executor = Executors.newFixedThreadPool(5);
  }

  public final boolean isClosed() {
    // Becomes true as soon as cancel() runs, even while interrupted workers are still finishing.
    return executor.isShutdown();
  }

  // Hook called before a request is queued; does nothing by default.
  public void validate()
  {
  }

  // Hook for subclasses; does nothing by default.
  public void logStatus(String message, int statusCode)
  {
  }
}
