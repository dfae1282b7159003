/*
 * An unchecked exception that carries only a message.
 */
package mnlk.bandtronome.network;

public class ServerException extends RuntimeException {
    public ServerException(String message) {
        super(message);
    }
}
