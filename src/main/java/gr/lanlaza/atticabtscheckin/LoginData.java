/*
 * Holds the ticket office id and the route list that Gson reads inside settings.json. btuId stays
 * an empty string and routes stays null when the JSON omits them.
 */
package gr.lanlaza.atticabtscheckin;

import java.util.List;

/**
 * The logged-in ticket office (btuId) and its routes, one of them flagged selected.
 */
public class LoginData {

    private String btuId = "";
    private List<Trip> routes;

    public String getBtuId() {
        return btuId;
    }

    public List<Trip> getRoutes() {
        return routes;
    }
}
