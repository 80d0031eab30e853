package ice;

/**
 * Stand-in for the calling SDK's ICE server entry.
 */
public class IceServer {
    public final String urls;
    public final String username;
    public final String credential;

    public IceServer(String urls, String username, String credential) {
        this.urls = urls;
        this.username = username;
        this.credential = credential;
    }
}
