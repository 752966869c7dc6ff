package stubserver;

/** The routes of each part of the project, registered in one place. */
final class Routes {

    private Routes() {
    }

    static void register(StubServer server) {
        FeedRoutes.register(server);
        AuraRoutes.register(server);
        EngageRoutes.register(server);
    }
}
