package util;

/** Session flags shared by the verification screens. */
public final class SessionState {
    /** Set when the server rejected the session; a verification screen clears it once it opens. */
    public static boolean sessionExpired;

    private SessionState() {
    }
}
