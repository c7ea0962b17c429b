/**
 * Stand-in for the sign-in service's session, which is not part of this program. Nothing creates
 * one here, so GameMIDlet.session stays null and the more-games link carries no token.
 */
public final class Session {
    public String getToken() {
        return null;
    }
}
