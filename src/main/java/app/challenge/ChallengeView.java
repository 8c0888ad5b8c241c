/*
 * The result of checking a challenge message: whether it is valid and, when it is not, the name
 * of the field that failed. A new view is valid with no field name.
 */
package app.challenge;

public class ChallengeView {

    private boolean valid = true;
    private String fieldName;

    public void setResult(boolean valid, String fieldName) {
        this.valid = valid;
        this.fieldName = fieldName;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
