// Stand-in for the PLM host's Java API: a connection to the host, with the host variable lookup.
// It keeps no session: user, password and role are taken as given, and host variables are the
// JVM system property of that name, else the process environment variable.
package matrix.db;

import matrix.util.MatrixException;

public class Context {
    private final String host;
    private final String user;
    private final String password;
    private final String role;
    private final String tenant;
    private volatile boolean connected;

    public Context(String host, String user, String password, String role, String tenant) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.role = role;
        this.tenant = tenant;
    }

    public void connect() throws MatrixException {
        if (this.host == null || this.host.isEmpty()) {
            throw new MatrixException("No host to connect to");
        }
        this.connected = true;
    }

    public void disconnect() {
        this.connected = false;
    }

    public String getTenant() {
        return this.tenant;
    }

    public String getVariable(String name) throws MatrixException {
        assertConnected();
        final String value = System.getProperty(name);
        return value != null ? value : System.getenv(name);
    }

    void assertConnected() throws MatrixException {
        if (!this.connected) {
            throw new MatrixException("Not connected");
        }
    }
}
