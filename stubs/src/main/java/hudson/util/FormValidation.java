// Stand-in for Jenkins' hudson.util.FormValidation: the answer to a form check, shown beside the field.
package hudson.util;

import java.io.IOException;

public class FormValidation extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * There is no WARNING kind here, unlike Jenkins' FormValidation.Kind, which has one.
     */
    public enum Kind { OK, ERROR }

    public final Kind kind;

    private FormValidation(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public static FormValidation ok() {
        return new FormValidation(Kind.OK, null);
    }

    public static FormValidation ok(String message) {
        return new FormValidation(Kind.OK, message);
    }

    public static FormValidation error(String message) {
        return new FormValidation(Kind.ERROR, message);
    }

    @Override
    public String toString() {
        return kind + (getMessage() == null ? "" : ": " + getMessage());
    }
}
