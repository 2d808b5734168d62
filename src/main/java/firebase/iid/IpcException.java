/*
 * Exception carrying a numeric code; the code shown uses 3 for timeouts and 4 for unsupported
 * requests.
 */
package firebase.iid;

public final class IpcException extends Exception {
    public final int errorCode;

    public IpcException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
