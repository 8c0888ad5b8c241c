/*
 * Builds a ChallengeView by checking ChallengeParams for absent or empty fields.
 * buildChallengeView checks the completion indicator and, when it is N, dispatches on the
 * two-character ACS UI type to one of five per-type builders. Each per-type builder starts from
 * buildCommonFields and adds the checks its type needs. Every method also advances the shared
 * static counters flowState and pendingState, and some flags and branches follow their parity.
 * Results can therefore depend on which calls ran earlier in the process.
 */
package app.challenge;

public final class ChallengeViewBuilder {

    // Opaque-predicate counters, updated throughout the class.
    public static int flowState = 0;
    /**
     * Paired with flowState. Each step reads one counter, adds a constant through bit identities
     * and stores the result modulo 128 in the other, starting from 0 and 1.
     */
    public static int pendingState = 1;

    /**
     * Adds checks for ChallengeInfoText, SubmitAuthenticationLabel and a non-empty
     * ChallengeSelectInfo list to the common checks. UI type "02" is routed here, and so is "03"
     * when its counter sum is even. Every check runs even if an earlier one failed.
     */
    public static ChallengeView buildChallengeViewOne(ChallengeParams params) {
        int flow = flowState;
        // (flow | 0x64) * 2 - (flow ^ 0x64) equals flow + 100, and -2 - ~x equals x - 1, so
        // pendingState becomes (flowState + 99) % 128; from 0 it becomes 99.
        pendingState = (-2 - ~(((flow | 0x64) << 1) - (flow ^ 0x64))) % 128;
        ChallengeView view = buildCommonFields(params);
        if (!ValueUtils.hasText(params.getChallengeInfoText())) {
            int pending = pendingState;
            int both = pending & 0x41;
            int doubled = (pending ^ 0x41 | both) << 1;
            int negated = -((pending | 0x41) & ~both);
            // doubled + negated reduces to pending + 65, so with pendingState 99 flowState becomes
            // 164 % 128 = 36.
            int sum = ((doubled | negated) << 1) - (negated ^ doubled);
            flowState = sum % 128;
            int parity = sum % 2;
            view.setResult(false, "ChallengeInfoText");
            int shifted = pendingState + 68;
            // ~s + 2s is s - 1, which gives pendingState + 67.
            flowState = (~shifted + (shifted << 1)) % 128;
        }
        if (!ValueUtils.hasText(params.getSubmitAuthenticationLabel())) {
            int current = flowState;
            int xored = current & ~0xd | ~current & 0xd;
            int carry = (current & 0xd) << 1;
            // xored and carry are the sum and carry halves of current + 13, so pendingState
            // becomes (flowState + 13) % 128.
            int sum = ((xored | carry) << 1) - (carry ^ xored);
            pendingState = sum % 128;
            // The flag passed for the missing label follows this parity: flowState 36 gives 49,
            // which is odd, so false is passed.
            if (sum % 2 == 0) {
                view.setResult(true, "SubmitAuthenticationLabel");
            } else {
                view.setResult(false, "SubmitAuthenticationLabel");
            }
            int next = flowState;
            int both = next & 0x2d;
            // Reduces to (flowState + 45) % 128.
            pendingState = (((next | 0x2d) & ~both) - ~-(-(both << 1)) - 1) % 128;
        }

        // size() is never negative, so this flags the list only when it holds no elements.
        if (params.getChallengeSelectInfo().size() <= 0) {
            int pending = pendingState;
            int xored = pending ^ 0x1f;
            int doubled = (pending & 0x1f | xored) << 1;
            int negated = -xored;
            // (doubled & negated) + (doubled | negated) equals doubled + negated, which is pending
            // + 31.
            int sum = (doubled & negated) + (doubled | negated);
            flowState = sum % 128;
            int parity = sum % 2;
            view.setResult(false, "ChallengeSelectInfo");
            int current = flowState;
            int shifted = ((current | 0x56) << 1) - (current ^ 0x56);
            // shifted is current + 86, and the final step subtracts one, giving flowState + 85.
            pendingState = (~shifted + (shifted << 1)) % 128;
        }

        int pending = pendingState;
        int both = pending & 0x51;
        int either = pending ^ 0x51 | both;
        // both | either is just either, so this is 2 * (pending | 0x51) - (pending ^ 0x51), which
        // equals pending + 81.
        flowState = (((both | either) << 1) - (either ^ both)) % 128;
        return view;
    }

    /**
     * Adds the SubmitAuthenticationLabel and ChallengeInfoText checks to the common ones, and UI
     * type "01" is routed here. Unlike buildChallengeViewOne, missing fields are always flagged
     * false and ChallengeSelectInfo is not checked.
     */
    public static ChallengeView buildChallengeViewTwo(ChallengeParams params) {
        int flow = flowState;
        // -~-x - 1 equals -x, so this is flowState + 93 modulo 128.
        pendingState = (((flow | 0x5d) << 1) - ~-(flow ^ 0x5d) - 1) % 128;
        ChallengeView view = buildCommonFields(params);
        if (!ValueUtils.hasText(params.getSubmitAuthenticationLabel())) {
            int pending = pendingState;
            int xored = pending ^ 9;
            int carry = -(-((pending & 9) << 1));
            // xored + carry gives pending + 9; the double negation leaves carry unchanged.
            flowState = ((xored & carry) + (carry | xored)) % 128;
            view.setResult(false, "SubmitAuthenticationLabel");
            int current = flowState;
            // (a & b) + (a | b) equals a + b, so pendingState becomes flowState + 59.
            pendingState = ((current & 0x3b) + (current | 0x3b)) % 128;
        }

        if (!ValueUtils.hasText(params.getChallengeInfoText())) {
            int current = flowState;
            // Sets pendingState to flowState + 73; flowState itself is not updated in this branch.
            pendingState = ((current ^ 0x49) + ((current & 0x49) << 1)) % 128;
            view.setResult(false, "ChallengeInfoText");
            int next = flowState;
            int either = next | 0x21;
            // Reduces to flowState + 33 and overwrites the value written before setResult.
            pendingState = ((either << 1) - ~-(~(next & 0x21) & either) - 1) % 128;
        }
        int current = flowState;
        // Reduces to current + 85.
        int sum = (current ^ 0x55) + ((current & 0x55) << 1);
        pendingState = sum % 128;
        if (sum % 2 == 0) {
            throw null;
        }
        return view;
    }

    /**
     * Runs the same checks as buildChallengeViewOne: info text, submit label and a non-empty
     * select list. UI type "03" is routed here when its counter sum is odd.
     */
    public static ChallengeView buildChallengeViewThree(ChallengeParams params) {
        pendingState = (flowState + 85) % 128;
        ChallengeView view = buildCommonFields(params);
        if (!ValueUtils.hasText(params.getChallengeInfoText())) {
            int current = flowState;
            int both = current & 1;
            int xored = (current | 1) & ~both;
            int carry = -(-(both << 1));
            // Reduces to flowState + 1; with flowState 0 the result is 1.
            pendingState = (((xored | carry) << 1) - (xored ^ carry)) % 128;
            view.setResult(false, "ChallengeInfoText");
            int next = flowState;
            int bothNext = next & 3;
            // (n & 3) + (n | 3) equals n + 3, and it overwrites the value stored above.
            pendingState = (bothNext + (next ^ 3 | bothNext)) % 128;
        }
        if (!ValueUtils.hasText(params.getSubmitAuthenticationLabel())) {
            int current = flowState;
            int both = current & 0x15;
            // sum is flowState + 21, and its parity picks the flag for the missing label:
            // flowState 0 gives 21, which is odd, so false is passed.
            int sum = both + (current ^ 0x15 | both);
            pendingState = sum % 128;
            if (sum % 2 == 0) {
                view.setResult(true, "SubmitAuthenticationLabel");
            } else {
                view.setResult(false, "SubmitAuthenticationLabel");
            }
            int pending = pendingState;
            int xored = pending ^ 0x19;
            int carry = (pending & 0x19) << 1;
            // x ^ c plus (c & x) << 1 is the bitwise form of x + c, so flowState becomes
            // pendingState + 25.
            flowState = ((xored ^ carry) + ((carry & xored) << 1)) % 128;
        }
        if (params.getChallengeSelectInfo().size() <= 0) {
            int pending = pendingState;
            int both = pending & 0x13;
            int either = pending | 0x13;
            // both + either equals pending + 19.
            flowState = ((both & either) + (either | both)) % 128;
            view.setResult(false, "ChallengeSelectInfo");
            int next = pendingState;
            // -~(n | 0x13) - 1 equals n | 0x13, so this is again pendingState + 19 and overwrites
            // the same value.
            flowState = ((next & 0x13) - ~(next | 0x13) - 1) % 128;
        }
        int shifted = flowState + 78;
        // Adds 78 and subtracts one, giving flowState + 77.
        int sum = ~shifted + (shifted << 1);
        pendingState = sum % 128;
        if (sum % 2 == 0) {
            throw null;
        }
        return view;
    }

    /**
     * Handles UI type "04" by checking ChallengeInfoText and OobContinueLabel on top of the common
     * fields. The info-text flag follows the parity of pendingState + 37. OobContinueLabel is
     * tested with isNotEmpty rather than hasText and is always flagged false.
     */
    public static ChallengeView buildOobChallengeView(ChallengeParams params) {
        // The parity of pendingState + 113 decides the path. With pendingState 1 the sum is 114,
        // which is even, so the main path below runs.
        int sum = pendingState + 113;
        flowState = sum % 128;
        if (sum % 2 != 0) {
            buildCommonFields(params);
            ValueUtils.hasText(params.getChallengeInfoText());
            throw null;
        }
        ChallengeView view = buildCommonFields(params);
        if (!ValueUtils.hasText(params.getChallengeInfoText())) {
            int pending = pendingState;
            int both = pending & 0x25;
            int doubled = (pending ^ 0x25 | both) << 1;
            int negated = -((pending | 0x25) & ~both);
            // mixed reduces to pending + 37; odd passes true, even passes false.
            int mixed = (doubled ^ negated) + ((negated & doubled) << 1);
            flowState = mixed % 128;
            if (mixed % 2 != 0) {
                view.setResult(true, "ChallengeInfoText");
            } else {
                view.setResult(false, "ChallengeInfoText");
            }
        }
        if (!ValueUtils.isNotEmpty(params.getOobContinueLabel())) {
            int current = flowState;
            // (current | 0x74) * 2 - (current ^ 0x74) is current + 116, and the minus one gives
            // current + 115.
            int shifted = ((current | 0x74) << 1) - (current ^ 0x74) - 1;
            pendingState = shifted % 128;
            int parity = shifted % 2;
            view.setResult(false, "OobContinueLabel");
        }
        int pending = pendingState;
        // Reduces to pendingState + 65.
        flowState = ((pending & 0x41) + (pending | 0x41)) % 128;
        return view;
    }

    /**
     * Handles UI type "05" by adding only the AcsHtml check. Unlike the other builders, it calls
     * setValid and setFieldName separately instead of setResult.
     */
    public static ChallengeView buildAcsHtmlView(ChallengeParams params) {
        int pending = pendingState;
        // Reduces to pendingState + 45.
        flowState = (((pending | 0x2e) << 1) - (pending ^ 0x2e) - 1) % 128;
        ChallengeView view = buildCommonFields(params);
        if (!ValueUtils.isNotEmpty(params.getAcsHtml())) {
            flowState = (pendingState + 121) % 128;
            view.setValid(false);
            view.setFieldName("AcsHTML");
            int current = flowState;
            int both = current & 0x27;
            // Reduces to flowState + 39.
            pendingState = (both - ~-(-(current ^ 0x27 | both)) - 1) % 128;
        }
        int current = flowState;
        int doubled = (current ^ 0x6f | current & 0x6f) << 1;
        int negated = -(~current & 0x6f | current & ~0x6f);
        // Reduces to flowState + 111; the returned view does not depend on it.
        pendingState = (((doubled | negated) << 1) - (negated ^ doubled)) % 128;
        return view;
    }

    /**
     * Checks ChallengeCompletionInd first. Only when it equals N, in any case, must the UI type
     * pass hasLength(code, 2) before dispatch. Any other indicator returns buildCommonFields
     * directly and drops this method's own view.
     */
    public static ChallengeView buildChallengeView(ChallengeParams params) {
        String code = params.getAcsUiType();
        // Starts empty, so its validity before any setResult is whatever ChallengeView starts
        // with.
        ChallengeView view = new ChallengeView();

        // A missing indicator is flagged false here, which can stop the code below from calling
        // equalsIgnoreCase on it.
        if (!ValueUtils.isNotEmpty(params.getChallengeCompletionInd())) {
            int current = flowState;
            int doubled = (current ^ 0x2f | current & 0x2f) << 1;
            int negated = -(~current & 0x2f | current & ~0x2f);
            // Reduces to flowState + 47 modulo 128.
            pendingState = (((doubled | negated) << 1) - (negated ^ doubled)) % 128;
            view.setResult(false, "ChallengeCompletionInd");
            int next = flowState;
            // Reduces to flowState + 71 and overwrites the value just computed.
            pendingState = ((next & 0x47) + (next | 0x47)) % 128;
        }
        if (view.isValid()) {
            int current = flowState;
            int both = current & 0x15;
            pendingState = (both + (current ^ 0x15 | both)) % 128;
            // The comparison ignores case, so "n" also matches, while buildCommonFields compares
            // "Y" case-sensitively.
            if (params.getChallengeCompletionInd().equalsIgnoreCase("N")) {
                int pending = pendingState;
                flowState = ((pending ^ 0xb) + ((pending & 0xb) << 1)) % 128;
                // The view's validity is replaced by the length check on the UI type, so the
                // earlier result no longer counts.
                view.setValid(ValueUtils.hasLength(code, 2));
                if (view.isValid()) {
                    int pendingNow = pendingState;
                    int doubled = (pendingNow ^ 0x27 | pendingNow & 0x27) << 1;
                    int negated = -(~pendingNow & 0x27 | pendingNow & ~0x27);
                    // Reduces to pendingState + 39.
                    int sum = ((doubled | negated) << 1) - (negated ^ doubled);
                    flowState = sum % 128;
                    if (sum % 2 != 0) {
                        code.hashCode();
                        throw null;
                    }
                    // Maps the UI type code to the builder that handles it.
                    int builderIndex;
                    // String.hashCode of two characters is first * 31 + second, so "01" is 48 * 31
                    // + 49 = 1537, up to "05" at 1541. Each case still checks equals because other
                    // strings can share a hash code, and any mismatch falls to -1.
                    switch (code.hashCode()) {
                        case 1537:
                            if (code.equals("01")) {
                                int flowNow = flowState;
                                int xored = flowNow ^ 0x31;
                                int updated = (((flowNow & 0x31 | xored) << 1) - xored) % 128;
                                pendingState = updated;
                                int overlap = updated & 0x3b;
                                flowState = (overlap - ~-(-(updated ^ 0x3b | overlap)) - 1) % 128;
                                // UI type "01" maps to 1, which buildChallengeViewTwo handles.
                                builderIndex = 1;
                                break;
                            }
                            builderIndex = -1;
                            break;
                        case 1538:
                            if (code.equals("02")) {
                                pendingState = (flowState + 27) % 128;
                                // UI type "02" maps to 4, which buildChallengeViewOne handles.
                                builderIndex = 4;
                                break;
                            }
                            builderIndex = -1;
                            break;
                        case 1539:
                            {
                                if (!code.equals("03")) {
                                    builderIndex = -1;
                                    break;
                                }
                                int flowNow = flowState;
                                int overlap = flowNow & 0x7d;
                                int xored = ~overlap & (flowNow | 0x7d);
                                int carry = overlap << 1;
                                // mixed reduces to flowState + 125. Even selects 4
                                // (buildChallengeViewOne) and odd selects 2
                                // (buildChallengeViewThree). From flowState 0 the sum is 125,
                                // which is odd, so "03" goes to buildChallengeViewThree.
                                int mixed = ((xored | carry) << 1) - (carry ^ xored);
                                pendingState = mixed % 128;
                                if (mixed % 2 == 0) {
                                    builderIndex = 4;
                                } else {
                                    builderIndex = 2;
                                }
                                // Overwrites the value just set with flowState + 11, using the
                                // flowState read before the branch.
                                pendingState = ((flowNow & ~0xb | ~flowNow & 0xb) + ((flowNow & 0xb) << 1)) % 128;
                                break;
                            }
                        case 1540:
                            if (code.equals("04")) {
                                int updated = (pendingState + 99) % 128;
                                flowState = updated;
                                pendingState = ((updated ^ 0xd) + ((updated & 0xd) << 1)) % 128;
                                // UI type "04" maps to 3, which buildOobChallengeView handles.
                                builderIndex = 3;
                                break;
                            }
                            builderIndex = -1;
                            break;
                        case 1541:
                            if (code.equals("05")) {
                                int latest = pendingState;
                                flowState = ((latest & 0x74) + (latest | 0x74) - 1) % 128;
                                // UI type "05" maps to 0, which buildAcsHtmlView handles.
                                builderIndex = 0;
                                break;
                            }
                            builderIndex = -1;
                            break;
                        default:
                            builderIndex = -1;
                            break;
                    }
                    // The nested tests run from 0 upward, so -1 reaches the innermost branch and
                    // gets only the common-field checks.
                    if (builderIndex != 0) {
                        if (builderIndex != 1) {
                            if (builderIndex != 2) {
                                if (builderIndex != 3) {
                                    if (builderIndex != 4) {
                                        ChallengeView typeView = buildCommonFields(params);
                                        flowState = (pendingState + 5) % 128;
                                        return typeView;
                                    }
                                    ChallengeView typeView = buildChallengeViewOne(params);
                                    int latest = pendingState;
                                    flowState = ((latest & 0x15) + (latest | 0x15)) % 128;
                                    return typeView;
                                }
                                ChallengeView typeView = buildOobChallengeView(params);
                                flowState = (pendingState + 25) % 128;
                                return typeView;
                            }
                            ChallengeView typeView = buildChallengeViewThree(params);
                            int latest = pendingState;
                            int overlap = latest & 0x71;
                            // Reduces to pendingState + 113.
                            flowState = (((latest ^ 0x71 | overlap) << 1) - ((latest | 0x71) & ~overlap)) % 128;
                            return typeView;
                        }
                        ChallengeView typeView = buildChallengeViewTwo(params);
                        int flowNow = flowState;
                        int shifted = ((flowNow | 0x26) << 1) - (flowNow ^ 0x26) - 1;
                        pendingState = shifted % 128;
                        if (shifted % 2 == 0) {
                            int trap = 97 / 0;
                        }
                        return typeView;
                    }
                    ChallengeView typeView = buildAcsHtmlView(params);
                    int flowNow = flowState;
                    int mixed = (flowNow & 0x47) + (flowNow | 0x47);
                    pendingState = mixed % 128;
                    if (mixed % 2 == 0) {
                        throw null;
                    }
                    return typeView;
                }
                // Reached when the UI type fails the length check; the view keeps the false
                // validity set from hasLength and names AcsUiType.
                view.setFieldName("AcsUiType");
                int latest = pendingState;
                int xored = latest & ~0x17 | ~latest & 0x17;
                int carry = (latest & 0x17) << 1;
                // Reduces to pendingState + 23.
                flowState = ((xored & carry) + (carry | xored)) % 128;
                return view;
            }
            // Any indicator other than N, including "Y", lands here, and the returned view comes
            // from buildCommonFields rather than the one built above.
            ChallengeView commonView = buildCommonFields(params);
            int flowNow = flowState;
            // Reduces to flowState + 9.
            int mixed = (flowNow & 9) - ~(flowNow | 9) - 1;
            pendingState = mixed % 128;
            if (mixed % 2 == 0) {
                throw null;
            }
            return commonView;
        }
        int current = flowState;
        // Reached only when the view is not valid after the indicator check; sets pendingState to
        // flowState + 53.
        pendingState = ((current & 0x35) + (current | 0x35)) % 128;
        return view;
    }

    /**
     * Checks the fields every challenge type shares and returns a new view, which every other
     * builder starts from. When the indicator is exactly "Y", TransStatus must also pass
     * hasLength(..., 1).
     */
    public static ChallengeView buildCommonFields(ChallengeParams params) {
        ChallengeView view = new ChallengeView();

        if (!ValueUtils.isNotEmpty(params.getThreeDSServerTransId())) {
            int shifted = pendingState + 2;
            // Adds 2 and subtracts one, giving pendingState + 1.
            flowState = (~shifted + (shifted << 1)) % 128;
            view.setResult(false, "ThreeDSServerTransID");
            int current = flowState;
            // -~-x - 1 cancels to -x, so this is flowState + 19.
            pendingState = (((current ^ 0x13 | current & 0x13) << 1) - ~-(~current & 0x13 | current & ~0x13) - 1) % 128;
        }

        if (!ValueUtils.isNotEmpty(params.getAcsCounterAtoS())) {
            // pendingState becomes flowState + 91.
            int sum = flowState + 91;
            pendingState = sum % 128;
            int parity = sum % 2;
            view.setResult(false, "AcsCounterAtoS");
        }

        if (!ValueUtils.isNotEmpty(params.getAcsTransId())) {
            int pending = pendingState;
            int both = pending & 0x4f;
            int doubled = (pending ^ 0x4f | both) << 1;
            int negated = -((pending | 0x4f) & ~both);
            // sum is pendingState + 79. Odd passes true for the missing AcsTransID, and even
            // passes false.
            int sum = ((doubled | negated) << 1) - (negated ^ doubled);
            flowState = sum % 128;
            if (sum % 2 != 0) {
                view.setResult(true, "AcsTransID");
            } else {
                view.setResult(false, "AcsTransID");
            }
        }

        if (!ValueUtils.isNotEmpty(params.getChallengeCompletionInd())) {
            int pending = pendingState;
            int either = pending | 0x6f;
            int doubled = either << 1;
            int negated = -(~(pending & 0x6f) & either);
            // Reduces to pendingState + 111.
            int sum = (doubled ^ negated) + ((negated & doubled) << 1);
            flowState = sum % 128;
            int parity = sum % 2;
            view.setResult(false, "ChallengeCompletionInd");
        } else if (params.getChallengeCompletionInd().equals("Y")) {
            int current = flowState;
            int xored = current & ~0x63 | ~current & 0x63;
            int carry = -(-((current & 0x63) << 1));
            // Reduces to flowState + 99.
            pendingState = ((xored ^ carry) + ((carry & xored) << 1)) % 128;
            if (!ValueUtils.hasLength(params.getTransStatus(), 1)) {
                int flowNow = flowState;
                int both = flowNow & 0x3b;
                int doubled = (flowNow ^ 0x3b | both) << 1;
                int negated = -((flowNow | 0x3b) & ~both);
                // sum is flowState + 59; even passes true, odd passes false.
                int sum = (doubled & negated) + (negated | doubled);
                pendingState = sum % 128;
                if (sum % 2 == 0) {
                    view.setResult(true, "TransStatus");
                } else {
                    view.setResult(false, "TransStatus");
                }
                int pending = pendingState;
                int overlap = pending & 0x13;
                int rest = -(-(pending ^ 0x13 | overlap));
                // Reduces to pendingState + 19.
                flowState = ((overlap & rest) + (rest | overlap)) % 128;
            }
        }

        if (!ValueUtils.isNotEmpty(params.getMessageVersion())) {
            flowState = (pendingState + 25) % 128;
            view.setResult(false, "MessageVersion");
            int current = flowState;
            int both = current & 0x75;
            // both + (current | 0x75) equals flowState + 117.
            pendingState = (both - ~-(-(current ^ 0x75 | both)) - 1) % 128;
        }

        if (!ValueUtils.isNotEmpty(params.getSdkTransId())) {
            int pending = pendingState;
            int doubled = (pending | 0x75) << 1;
            int negated = -(~pending & 0x75 | pending & ~0x75);
            // Reduces to pendingState + 117.
            int sum = (doubled ^ negated) + ((negated & doubled) << 1);
            flowState = sum % 128;
            int parity = sum % 2;
            view.setResult(false, "SdkTransID");
            int current = flowState;
            int both = current & 5;
            int doubledNext = (current ^ 5 | both) << 1;
            int negatedNext = -((current | 5) & ~both);
            // Reduces to flowState + 5.
            pendingState = (((doubledNext | negatedNext) << 1) - (negatedNext ^ doubledNext)) % 128;
        }

        int pending = pendingState;
        int xored = pending ^ 0xf;
        // Reduces to pendingState + 15.
        int sum = ((pending & 0xf | xored) << 1) - ~-xored - 1;
        flowState = sum % 128;
        if (sum % 2 != 0) {
            int trap = 59 / 0;
        }
        return view;
    }
}
