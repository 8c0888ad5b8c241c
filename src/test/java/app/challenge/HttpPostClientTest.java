/*
 * Starts one AcsServer on a free loopback port for the whole class and drives HttpPostClient
 * against it over HTTPS. Each outcome arrives through a hook: onResponseBody for a reply,
 * logStatus for a 404, and handleError for exceptions. RecordingClient turns that callback into a
 * blocking call with a bounded wait. The tests cover the echoed JSON and the logged correlation
 * id, five sends from one configured client, raw JOSE bytes, the mapping of each failure to its
 * hook, and rejection after cancel.
 */
package app.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import acs.AcsServer;

public class HttpPostClientTest {

  private static AcsServer acs;

  // Records the first hook that a send reaches.
  private static class RecordingClient extends HttpPostClient {
    /**
     * A count of one means only the first hook releases the waiting test.
     */
    final CountDownLatch done = new CountDownLatch(1);
    /**
     * Hooks run on the client's thread, so volatile lets the test thread read what they stored.
     */
    volatile String responseBody;
    volatile String statusMessage;
    volatile int statusCode;
    volatile ErrorType errorType;

    @Override
    public void onResponseBody(String responseBody)
    {
      this.responseBody = responseBody;
      done.countDown();
    }

    @Override
    public void logStatus(String message, int statusCode)
    {
      this.statusMessage = message;
      this.statusCode = statusCode;
      done.countDown();
    }

    @Override
    public void handleError(Exception e, ErrorType errorType)
    {
      this.errorType = errorType;
      done.countDown();
    }

    RecordingClient sent(String url, String body, int timeout) throws InterruptedException
    {
      configure(url, body, timeout);
      return sent();
    }

    /**
     * send is asynchronous; the ten-second bound turns a hook that never runs into a failure
     * instead of a hang.
     */
    RecordingClient sent() throws InterruptedException
    {
      send();
      assertTrue("no hook was called", done.await(10, TimeUnit.SECONDS));
      return this;
    }
  }

  @BeforeClass
  public static void startAcs() throws Exception
  {
    // Port 0 takes any free port; acsUrl reads the chosen one back through getPort.
    acs = new AcsServer(0);
    acs.start();
  }

  @AfterClass
  public static void stopAcs() throws Exception
  {
    acs.stop();
  }

  private static String acsUrl(String path)
  {
    return "https://localhost:" + acs.getPort() + path;
  }

  @Test
  public void jsonBodyComesBackAndCorrelationIdIsLogged() throws Exception
  {
    // StringBuffer, because publish is called from the client's thread while the test reads the
    // text.
    StringBuffer logged = new StringBuffer();
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record)
      {
        logged.append(record.getMessage());
      }

      @Override
      public void flush()
      {
      }

      @Override
      public void close()
      {
      }
    };
    // app.challenge.Logger writes through the logger with this name, so the handler sees every
    // record; finally removes it so other tests are unaffected.
    java.util.logging.Logger.getLogger(Logger.class.getName()).addHandler(handler);
    try {
      RecordingClient client = new RecordingClient().sent(acsUrl("/challenge"), "{\n\"messageType\":\"CReq\"}", 5000);
      // AcsServer echoes the body, and the client reports it with a trailing "\n" added, so the
      // inner newline survives and one more follows.
      assertEquals("{\n\"messageType\":\"CReq\"}\n", client.responseBody);
      // The whole log text must be one record, the tag and a UUID from AcsServer's header:
      // "v-c-correlation-id: [" plus 36 hex digits and dashes, then "]".
      assertTrue(logged.toString(), logged.toString().matches("v-c-correlation-id: \\[[0-9a-f-]{36}\\]"));
    } finally {
      java.util.logging.Logger.getLogger(Logger.class.getName()).removeHandler(handler);
    }
  }

  @Test
  public void concurrentSendsEachGetTheirOwnReply() throws Exception
  {
    // Five replies can arrive on different threads, so the list is synchronized.
    List<String> results = Collections.synchronizedList(new ArrayList<>());
    CountDownLatch done = new CountDownLatch(5);
    // logStatus is not overridden because every send here goes to /challenge, which answers 200.
    HttpPostClient client = new HttpPostClient() {
      @Override
      public void onResponseBody(String responseBody)
      {
        results.add(responseBody);
        done.countDown();
      }

      @Override
      public void handleError(Exception e, ErrorType errorType)
      {
        results.add(errorType + ": " + e);
        done.countDown();
      }
    };
    // One configure serves all five sends.
    client.configure(acsUrl("/challenge"), "{}", 5000);
    for (int i = 0; i < 5; i++) {
      client.send();
    }
    assertTrue("no hook was called", done.await(10, TimeUnit.SECONDS));
    client.cancel();
    // Each reply is the echoed "{}" plus "\n"; the copies are identical, so their order does not
    // matter.
    assertEquals(Collections.nCopies(5, "{}\n"), results);
  }

  @Test
  public void joseBytesAreSentUnchanged() throws Exception
  {
    String jose = "eyJhbGciOiJSU0EtT0FFUC0yNTYiLCJlbmMiOiJBMTI4R0NNIn0.OKOawDo13gRp2ojaHV7LFpZcgV7T6DVZKTyKOMTYUmKoTCVJRgckCL9kiMT03JGe.48V1_ALb6US04U3b.5eym8TW_c8SuK0ltJ3rpYIzOeDQz7TALvtu6UG9oMo4vpzs9tX_EFShS8iB7j6ji.XFBoMYUZodetZdvTiFvSkQ";
    RecordingClient client = new RecordingClient();
    // The body string is null because, with format JOSE, the client writes payloadBytes instead.
    client.configure(acsUrl("/challenge"), null, 5000);
    client.format = PayloadFormat.JOSE;
    client.payloadBytes = jose.getBytes(StandardCharsets.US_ASCII);
    // An echo equal to the original string plus "\n" shows the bytes went out unchanged.
    assertEquals(jose + "\n", client.sent().responseBody);
  }

  @Test
  public void failuresReachTheirHooks() throws Exception
  {
    // AcsServer answers 404 to any path other than /challenge, and the client reports that through
    // logStatus.
    RecordingClient notFound = new RecordingClient().sent(acsUrl("/other"), "{}", 5000);
    assertEquals("ACS not reachable", notFound.statusMessage);
    assertEquals(404, notFound.statusCode);

    // A URL without a scheme is reported as MALFORMED_URL_EXCEPTION.
    assertEquals(ErrorType.MALFORMED_URL_EXCEPTION, new RecordingClient().sent("localhost/challenge", "{}", 5000).errorType);

    // This socket accepts connections through its backlog but never reads or answers, so with a
    // timeout of 500 the client times out.
    try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      String url = "https://localhost:" + silent.getLocalPort() + "/challenge";
      assertEquals(ErrorType.SOCKET_TIMEOUT_EXCEPTION, new RecordingClient().sent(url, "{}", 500).errorType);
    }

    // Closing the socket leaves a port with no listener, so the connection is refused and reported
    // as IO_EXCEPTION.
    ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    closed.close();
    String url = "https://localhost:" + closed.getLocalPort() + "/challenge";
    assertEquals(ErrorType.IO_EXCEPTION, new RecordingClient().sent(url, "{}", 5000).errorType);
  }

  @Test(expected = RejectedExecutionException.class)
  public void cancelRejectsLaterSends()
  {
    // A plain client is enough because no request is ever sent, so no hook runs.
    HttpPostClient client = new HttpPostClient();
    client.configure(acsUrl("/challenge"), "{}", 5000);
    client.cancel();
    assertTrue(client.isClosed());
    client.send();
  }
}
