import java.io.DataInputStream;

/**
 * Takes every reply NetClient matched, or the count of attempts that found none, and acts on it by
 * the command that was sent.
 */
final class ReplyHandler {
	final void onReply(byte status, DataInputStream in) {
	}
}
