/*
 * Stand-in replacement of the maker's base library sk.quavania.library, which can't be had
 * (see README): the localities the library serves.
 */
package sk.quavania.library;

import sk.quavania.library.utils.Const;

public enum Locality {
    SK("sk"),
    CZ("cz");

    private final String serverParam;

    Locality(String serverParam) {
        this.serverParam = serverParam;
    }

    public static Locality[] getAvailableLocalities() {
        return values();
    }

    /**
     * The value the backend takes as its "locality" parameter and that names the locality's hosts.
     */
    public String getServerParam() {
        return serverParam;
    }

    /**
     * The locality's web site, without a trailing slash.
     */
    public String getServerUrl() {
        return Const.mapHost("https://www.quavania." + serverParam);
    }
}
