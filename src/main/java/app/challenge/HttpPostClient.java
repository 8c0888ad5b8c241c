/*
 * Sends HTTPS POST requests on a thread pool and hands the result to overridable hooks.
 * configure() must run before send(), cancel() or isClosed(), because the executor is only
 * assigned there. Each send() queues a worker that opens the connection, writes either raw bytes
 * or a string body, and logs a correlation header if one is present. It then reads a 200 reply
 * into onResponseBody, passes any other status to logStatus, and routes caught exceptions to
 * handleError. Each worker uses its own connection, streams and response headers; it also stores
 * them on the instance fields, which keep the values of the latest request.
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
        HttpsURLConnection connection = null;
        OutputStreamWriter writer = null;
        DataOutputStream dataOutput = null;
        try {
          URL url = new URL(getUrl(HttpPostClient.this));
          // The cast requires an https URL.
          connection = setConnection(HttpPostClient.this, ((HttpsURLConnection) url.openConnection()));

          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", ((String) getHeaders(HttpPostClient.this).get("Content-Type")));
          connection.setRequestProperty("Accept", ((String) getHeaders(HttpPostClient.this).get("Accept")));
          connection.setReadTimeout(getTimeout(HttpPostClient.this));
          connection.setConnectTimeout(getTimeout(HttpPostClient.this));

          if (getHeaders(HttpPostClient.this).containsKey("charset"))
          {
            connection.setRequestProperty("charset", ((String) getHeaders(HttpPostClient.this).get("charset")));
          }

          if (getFormat(HttpPostClient.this) == PayloadFormat.JOSE) {
            // The bytes are written unchanged, while the other branch encodes body with the
            // platform default charset.
            dataOutput = setDataOutput(HttpPostClient.this, new DataOutputStream(connection.getOutputStream()));
            dataOutput.write(getPayloadBytes(HttpPostClient.this));
            dataOutput.flush();
          } else {
            writer = setWriter(HttpPostClient.this, new OutputStreamWriter(connection.getOutputStream()));
            writer.write(getBody(HttpPostClient.this));
            writer.flush();
          }

          // getHeaderFields makes the connection send the request and read the response status and
          // headers.
          Map responseHeaders = setResponseHeaders(HttpPostClient.this, connection.getHeaderFields());

          if (responseHeaders != null && !responseHeaders.isEmpty() && responseHeaders.containsKey("v-c-correlation-id") && responseHeaders.get("v-c-correlation-id") != null)
          {
            // Header values are lists, so a single value "abc" is logged as "[abc]".
            getLogger().log("v-c-correlation-id", String.valueOf(responseHeaders.get("v-c-correlation-id")), null);
          }

          // Any status other than exactly 200, including 201 or 204, goes to logStatus and the
          // body is never read.
          if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
          {
            logStatus("ACS not reachable", connection.getResponseCode());
          }
          else {
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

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
          if (connection != null) {
            connection.disconnect();
          }

          if (reader != null) {
            try {
              reader.close();
            } catch (IOException e) {
              handleError(e, ErrorType.IO_EXCEPTION);
            }
          }

          if (writer != null) {
            try {
              writer.close();
            } catch (IOException e) {
              handleError(e, ErrorType.IO_EXCEPTION);
            }
          }

          if (dataOutput != null) {
            try {
              dataOutput.close();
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
   * created by an earlier call is shut down, and the requests already queued on it still run.
   */
  public final void configure(String url, String body, int timeout) {
    this.url = url;
    this.format = PayloadFormat.JSON;
    this.timeout = timeout;
    this.body = body;
    this.headers.put("Content-Type","application/json");
    this.headers.put("Accept", "application/json");

    if (executor != null) {
      executor.shutdown();
    }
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
