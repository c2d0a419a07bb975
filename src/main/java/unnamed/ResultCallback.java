/*
 * Delivers the answers from the executor copy, the orientation listener and the tests.
 */
package unnamed;

/** What a caller hands in to hear an answer: a result, or an error with a code and a message. */
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message);
}
