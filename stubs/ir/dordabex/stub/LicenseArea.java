package ir.dordabex.stub;

/**
 * Licence server stand-in: it knows no licence, so every licence question is refused
 * (404 LICENSE_NOT_FOUND). Nothing here grants a plan.
 */
final class LicenseArea implements StubServer.Area {
    @Override public void register(StubServer s) {
        s.route(StubServer.API, "/licenses/", r -> StubServer.Res.error(404, "LICENSE_NOT_FOUND"));
    }
}
