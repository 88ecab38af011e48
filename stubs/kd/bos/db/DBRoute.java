/* Stand-in for the platform's database route: the stand-in has one store, whatever the route. */
package kd.bos.db;

public class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
