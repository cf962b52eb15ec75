/*
 * Holds a named server entry with a port and optional credentials, and exposes it as an item whose
 * group key is the name and whose line number is the port.
 */
package unnamed;

import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.util.Strings;

public class ServerEntry implements Item {

    /**
     * The category is fixed at creation and nothing here changes it.
     */
    private Category state = Category.LINECHECK_STATE_DELETE_WITH_EQUIPMENT;

    private String name;
    private int port;
    private int priority = -1;
    private String user = "";
    private String password = "";
    private String token = "";

    public ServerEntry(final String name, final int port, final String user, final String password, final String token) {
        this.name = name;
        this.port = port;
        // A null or empty user, password or token leaves the field at its empty default, so later
        // string calls never see null.
        if (Strings.isNotEmpty(user)) {
            this.user = user;
        }
        if (Strings.isNotEmpty(password)) {
            this.password = password;
        }
        if (Strings.isNotEmpty(token)) {
            this.token = token;
        }
    }

    @Override
    public Category getCategory() {
        return state;
    }

    @Override
    public boolean isSkipped() {
        // shouldSkip holds only when the user equals the placeholder and at least one of password
        // or token is set.
        boolean shouldSkip = user.equals(placeholder) && (Strings.isNotEmpty(password) || Strings.isNotEmpty(token));
        // The entry is skipped when the user is empty, or whenever shouldSkip is false.
        return Strings.isEmpty(user) || !shouldSkip;
    }

    @Override
    public Map<String, EventListener> getListeners() {
        // Each call returns a new empty map, so callers can never register listeners through it.
        return new HashMap<>();
    }

    @Override
    public String getGroupKey() {
        return name;
    }

    @Override
    public int getLineNumber() {
        return port;
    }

    private static final String placeholder = "";
}
