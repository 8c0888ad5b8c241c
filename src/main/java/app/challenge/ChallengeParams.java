/*
 * The fields of one challenge message (CRes) that ChallengeViewBuilder checks. Every field is a
 * String but challengeSelectInfo, the select options as name to value maps, which starts empty.
 */
package app.challenge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Setters store values without checking them; ChallengeViewBuilder reads the fields and reports a
 * failure under names such as "SdkTransID" and "AcsHTML", whose case differs from the field names
 * here.
 */
public class ChallengeParams {

    private String threeDSServerTransId;
    private String acsCounterAtoS;
    private String acsTransId;
    /**
     * Selects the checks: with "N" or "n" the UI type and its field are checked, with "Y"
     * transStatus is checked and a null UI type still passes, and null is reported as
     * ChallengeCompletionInd.
     */
    private String challengeCompletionInd;
    /**
     * May stay null with "N"; with "Y" the tests expect one character, so "Y" passes and "YY"
     * fails.
     */
    private String transStatus;
    /**
     * An empty value is rejected as MessageVersion, even when the UI type is unknown.
     */
    private String messageVersion;
    private String sdkTransId;
    /**
     * Two characters are expected, so "1" is rejected as AcsUiType; "06" passes even with the
     * challenge text and HTML null.
     */
    private String acsUiType;
    /**
     * Needs non-blank text for UI type 01; two spaces fail.
     */
    private String challengeInfoText;
    /**
     * A null value fails for UI type 03.
     */
    private String submitAuthenticationLabel;
    /**
     * Starts as an empty mutable list; UI type 02 fails while it is empty.
     */
    private List<Map<String, String>> challengeSelectInfo = new ArrayList<>();
    /**
     * UI type 04 only needs it non-empty: "" fails but " " passes.
     */
    private String oobContinueLabel;
    /**
     * Required for UI type 05.
     */
    private String acsHtml;

    public String getThreeDSServerTransId() {
        return threeDSServerTransId;
    }

    public void setThreeDSServerTransId(String threeDSServerTransId) {
        this.threeDSServerTransId = threeDSServerTransId;
    }

    public String getAcsCounterAtoS() {
        return acsCounterAtoS;
    }

    public void setAcsCounterAtoS(String acsCounterAtoS) {
        this.acsCounterAtoS = acsCounterAtoS;
    }

    public String getAcsTransId() {
        return acsTransId;
    }

    public void setAcsTransId(String acsTransId) {
        this.acsTransId = acsTransId;
    }

    public String getChallengeCompletionInd() {
        return challengeCompletionInd;
    }

    public void setChallengeCompletionInd(String challengeCompletionInd) {
        this.challengeCompletionInd = challengeCompletionInd;
    }

    public String getTransStatus() {
        return transStatus;
    }

    public void setTransStatus(String transStatus) {
        this.transStatus = transStatus;
    }

    public String getMessageVersion() {
        return messageVersion;
    }

    public void setMessageVersion(String messageVersion) {
        this.messageVersion = messageVersion;
    }

    public String getSdkTransId() {
        return sdkTransId;
    }

    public void setSdkTransId(String sdkTransId) {
        this.sdkTransId = sdkTransId;
    }

    public String getAcsUiType() {
        return acsUiType;
    }

    public void setAcsUiType(String acsUiType) {
        this.acsUiType = acsUiType;
    }

    public String getChallengeInfoText() {
        return challengeInfoText;
    }

    public void setChallengeInfoText(String challengeInfoText) {
        this.challengeInfoText = challengeInfoText;
    }

    public String getSubmitAuthenticationLabel() {
        return submitAuthenticationLabel;
    }

    public void setSubmitAuthenticationLabel(String submitAuthenticationLabel) {
        this.submitAuthenticationLabel = submitAuthenticationLabel;
    }

    /**
     * Returns the field itself, so adding to the result, as the tests do, changes this message.
     */
    public List<Map<String, String>> getChallengeSelectInfo() {
        return challengeSelectInfo;
    }

    /**
     * Stores the given list without copying it.
     */
    public void setChallengeSelectInfo(List<Map<String, String>> challengeSelectInfo) {
        this.challengeSelectInfo = challengeSelectInfo;
    }

    public String getOobContinueLabel() {
        return oobContinueLabel;
    }

    public void setOobContinueLabel(String oobContinueLabel) {
        this.oobContinueLabel = oobContinueLabel;
    }

    public String getAcsHtml() {
        return acsHtml;
    }

    public void setAcsHtml(String acsHtml) {
        this.acsHtml = acsHtml;
    }
}
