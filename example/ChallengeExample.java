/*
 * Checks a challenge message, then sends a challenge request (CReq) to the ACS and prints its
 * answer. Run from the repo root while the ACS stand-in runs; the README gives the commands.
 */
import java.util.concurrent.CountDownLatch;

import app.challenge.ChallengeParams;
import app.challenge.ChallengeView;
import app.challenge.ChallengeViewBuilder;
import app.challenge.ErrorType;
import app.challenge.HttpPostClient;

/**
 * Runs one message through ChallengeViewBuilder, then posts a CReq with HttpPostClient and waits
 * for whichever hook answers.
 */
public class ChallengeExample {

  public static void main(String[] args) throws InterruptedException {
    ChallengeParams params = new ChallengeParams();
    params.setThreeDSServerTransId("8a880dc0-d2d2-4067-bcb1-b08d1690b26e");
    params.setAcsCounterAtoS("001");
    params.setAcsTransId("d7c1ee99-9478-44a6-b1f2-391e29c6b340");
    params.setChallengeCompletionInd("N");
    params.setMessageVersion("2.2.0");
    params.setSdkTransId("b2385523-a66c-4907-ac3c-91848e8c0067");
    params.setAcsUiType("01");
    params.setChallengeInfoText("Enter the code sent to your phone");
    params.setSubmitAuthenticationLabel("Submit");
    ChallengeView view = ChallengeViewBuilder.buildChallengeView(params);
    System.out.println("challenge message valid: " + view.isValid() + ", failing field: " + view.getFieldName());

    // A count of one lets the first hook to run, whether it reports a body, a status or an error,
    // release main; later count-downs change nothing.
    CountDownLatch answered = new CountDownLatch(1);
    HttpPostClient client = new HttpPostClient() {
      @Override
      public void onResponseBody(String responseBody)
      {
        System.out.print("ACS answered: " + responseBody);
        answered.countDown();
      }

      @Override
      public void logStatus(String message, int statusCode)
      {
        System.out.println(message + ": " + statusCode);
        answered.countDown();
      }

      @Override
      public void handleError(Exception e, ErrorType errorType)
      {
        System.out.println(errorType + ": " + e);
        answered.countDown();
      }
    };
    // args[0] is the ACS URL that AcsServer prints; the JSON string becomes the request body and
    // 5000 is the timeout.
    client.configure(args[0], "{\"messageType\":\"CReq\",\"messageVersion\":\"2.2.0\",\"acsTransID\":\"d7c1ee99-9478-44a6-b1f2-391e29c6b340\"}", 5000);
    client.send();
    // send returns before the reply arrives, so main blocks here, with no time limit, until a hook
    // counts down.
    answered.await();
    // A cancelled client rejects any later send with RejectedExecutionException, as
    // HttpPostClientTest shows, so cancel comes only after the wait.
    client.cancel();
  }
}
