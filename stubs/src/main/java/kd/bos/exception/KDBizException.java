// Stand-in for the host platform's business exception: its message is what the user is shown.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
