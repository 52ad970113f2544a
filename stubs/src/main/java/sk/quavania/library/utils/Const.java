/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README). Both addresses come from settings (Java system properties), so that the code's
 * requests reach the backend stand-in in stubs/server.
 */
package sk.quavania.library.utils;

public class Const {
    /**
     * The backend's base URL, ending with a slash: setting "quavania.server".
     */
    public static final String SERVER = System.getProperty("quavania.server", "http://127.0.0.1:8080/");

    /**
     * Maps a URL on one of the fixed https hosts that the code names to the base URL given by the
     * setting "quavania.hosts" (the host becomes the first path segment). Without the setting the
     * URL stays as it is.
     */
    public static String mapHost(String url) {
        String hosts = System.getProperty("quavania.hosts");
        if (hosts == null || !url.startsWith("https://")) {
            return url;
        }
        return hosts + url.substring("https://".length());
    }
}
