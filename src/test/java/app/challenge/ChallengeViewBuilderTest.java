/*
 * Builds a complete challenge message for a UI type, breaks one or more fields, and checks that
 * ChallengeViewBuilder marks the view invalid and names the expected field. The cases cover the
 * indicator choosing between UI-type checks and the transStatus check, the field each UI type
 * requires, and which field is named when several fail.
 */
package app.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class ChallengeViewBuilderTest {

    /**
     * Every type-specific field is filled, so each UI type from 01 to 05 passes until a test
     * clears its own field.
     */
    private static ChallengeParams message(String uiType) {
        ChallengeParams params = new ChallengeParams();
        params.setThreeDSServerTransId("8a880dc0-d2d2-4067-bcb1-b08d1690b26e");
        params.setAcsCounterAtoS("001");
        params.setAcsTransId("d7c1ee99-9478-44a6-b1f2-391e29c6b340");
        params.setChallengeCompletionInd("N");
        params.setMessageVersion("2.2.0");
        params.setSdkTransId("b2385523-a66c-4907-ac3c-91848e8c0067");
        params.setAcsUiType(uiType);
        params.setChallengeInfoText("Enter the code sent to your phone");
        params.setSubmitAuthenticationLabel("Submit");
        params.getChallengeSelectInfo().add(Map.of("phone", "**** 1234"));
        params.setOobContinueLabel("Continue");
        params.setAcsHtml("<html><body>Challenge</body></html>");
        return params;
    }

    /**
     * The field name doubles as the failure message, so a failing case shows which field was
     * expected.
     */
    private static void assertInvalid(String fieldName, ChallengeParams params) {
        ChallengeView view = ChallengeViewBuilder.buildChallengeView(params);
        assertFalse(fieldName, view.isValid());
        assertEquals(fieldName, view.getFieldName());
    }

    @Test
    public void completeMessageOfEachUiTypeIsValid() {
        for (String uiType : new String[] {"01", "02", "03", "04", "05"}) {
            assertTrue(uiType, ChallengeViewBuilder.buildChallengeView(message(uiType)).isValid());
        }
        ChallengeParams lowerCase = message("01");
        // A lower-case indicator is still accepted.
        lowerCase.setChallengeCompletionInd("n");
        assertTrue(ChallengeViewBuilder.buildChallengeView(lowerCase).isValid());
    }

    @Test
    public void uiTypeSpecificFieldIsNamed() {
        ChallengeParams text = message("01");
        text.setChallengeInfoText("  ");
        assertInvalid("ChallengeInfoText", text);

        ChallengeParams single = message("02");
        single.getChallengeSelectInfo().clear();
        assertInvalid("ChallengeSelectInfo", single);

        ChallengeParams multi = message("03");
        multi.setSubmitAuthenticationLabel(null);
        assertInvalid("SubmitAuthenticationLabel", multi);

        ChallengeParams oob = message("04");
        oob.setOobContinueLabel("");
        assertInvalid("OobContinueLabel", oob);
        // The OOB label needs only a non-empty value, unlike the challenge text, where blanks
        // fail.
        oob.setOobContinueLabel(" ");
        assertTrue(ChallengeViewBuilder.buildChallengeView(oob).isValid());

        ChallengeParams html = message("05");
        html.setAcsHtml(null);
        assertInvalid("AcsHTML", html);
    }

    @Test
    public void uiTypeOfWrongLengthOrUnknownCode() {
        assertInvalid("AcsUiType", message("1"));
        // Code "06" has the right length but no type-specific check, so the null text and HTML
        // pass, while the common message version is still checked.
        ChallengeParams other = message("06");
        other.setChallengeInfoText(null);
        other.setAcsHtml(null);
        assertTrue(ChallengeViewBuilder.buildChallengeView(other).isValid());
        other.setMessageVersion("");
        assertInvalid("MessageVersion", other);
    }

    @Test
    public void indicatorDecidesTheChecks() {
        ChallengeParams missing = message("01");
        missing.setChallengeCompletionInd(null);
        assertInvalid("ChallengeCompletionInd", missing);

        // A null UI type does not fail with indicator "Y"; only the transStatus length does.
        ChallengeParams last = message(null);
        last.setChallengeCompletionInd("Y");
        last.setTransStatus("YY");
        assertInvalid("TransStatus", last);
        last.setTransStatus("Y");
        assertTrue(ChallengeViewBuilder.buildChallengeView(last).isValid());
    }

    @Test
    public void lastFailingCommonFieldIsNamed() {
        // Checking does not stop at the first failure: with four common fields and the challenge
        // text broken, the text is named, so the UI-type check runs last. Once the text is
        // restored, "SdkTransID" is named again, which shows it is checked after the other common
        // fields.
        ChallengeParams params = message("01");
        params.setSdkTransId(null);
        assertInvalid("SdkTransID", params);
        params.setThreeDSServerTransId(null);
        params.setAcsCounterAtoS("");
        params.setAcsTransId(null);
        params.setChallengeInfoText(null);
        assertInvalid("ChallengeInfoText", params);
        params.setChallengeInfoText("Enter the code");
        assertInvalid("SdkTransID", params);
    }
}
