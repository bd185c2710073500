/*
 * Picks the restore mode, device-resume when a trusted credential exists and activate otherwise,
 * and passes it to the caller's request.
 */
package za.co.norravia.app;

public final class TrustedSessionRestore {
    public static final int TIMEOUT_MS = 45000;

    private TrustedSessionRestore() {
    }

    public static String restore(boolean hasTrustedCredential, Request request) throws Exception {
        return request.run(hasTrustedCredential ? "device-resume" : "activate");
    }

    public interface Request {
        String run(String mode) throws Exception;
    }
}
