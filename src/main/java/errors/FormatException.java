package errors;

/**
 * A checked exception for input that breaks the rules of its format.
 */
public class FormatException extends Exception {
  private static final long serialVersionUID = 1L;

  public FormatException() {
    super();
  }

  public FormatException(String msg) {
    super(msg);
  }
}
