// Stand-in for the model licence server (com.galreza.cv.impl.ServiceImpl's server, normally at
// https://ai-licence.service.example/api/): endpoints model/authenticate and model/info. No app key
// has been issued for this app, so every request is refused; it never hands out a security code,
// a model address or a model MD5. Part of BackendServer (point "galreza.cv.server.url" at its
// baseUrl()).
package stub.backend;

/** Refuses every licence request; a request missing a signed field is refused as malformed. */
public final class LicenceServer {
    public static final int UNAUTHORISED = 1001;

    LicenceServer(BackendServer server) {
        server.route("model/authenticate", c -> {
            throw refusal(c);
        });
        server.route("model/info", c -> {
            c.str("accessToken");
            throw refusal(c);
        });
    }

    private static BackendServer.ApiException refusal(BackendServer.Call c) {
        c.str("packageName");
        c.str("modelType");
        c.str("aiModelId");
        c.str("signature");
        c.str("timestamp");
        return new BackendServer.ApiException(UNAUTHORISED, "应用未授权，模型不可用");
    }
}
