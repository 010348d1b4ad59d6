// Stand-in for the Crisp chat SDK's entry point (no chat service in this build): configure keeps the website key
// that ChatActivity names.
package im.crisp.client;

public final class Crisp {
    private static volatile String websiteId;

    private Crisp() {}

    public static void configure(String websiteId) { Crisp.websiteId = websiteId; }

    static String getWebsiteId() { return websiteId; }
}
