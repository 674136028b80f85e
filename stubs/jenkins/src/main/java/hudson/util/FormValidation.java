package hudson.util;

/**
 * Stands in for Jenkins' hudson.util.FormValidation: the outcome of checking one form field, its
 * kind and, for an error, the message shown next to the field.
 */
public class FormValidation {

    public enum Kind {
        OK, ERROR
    }

    public final Kind kind;
    private final String message;

    private FormValidation(Kind kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    public static FormValidation ok() {
        return new FormValidation(Kind.OK, null);
    }

    public static FormValidation error(String message) {
        return new FormValidation(Kind.ERROR, message);
    }

    /**
     * The error text, or null for OK.
     */
    public String getMessage() {
        return message;
    }
}
