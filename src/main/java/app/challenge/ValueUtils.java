/*
 * String checks used by ChallengeViewBuilder. hasText rejects blank strings, while isNotEmpty
 * accepts any string that is not null and not "".
 */
package app.challenge;

public final class ValueUtils {

    public static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static boolean hasLength(String value, int length) {
        return value != null && value.length() == length;
    }
}
