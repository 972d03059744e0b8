/*
 * Builds the forum HTTP API on embedded Jetty. connect reads the JDBC URL, user and password from
 * system properties, with defaults. start opens one Connection, gives that same connection to each
 * of the three servlets, binds Jetty to the port and starts it. main passes the port from args or
 * 8080 and then joins.
 */
package API;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import API.post.PostCreate;
import API.thread.ThreadCreate;
import API.user.UserFollow;

/**
 * Открывает соединение с базой и запускает три сервлета на встроенном Jetty.
 *
 * args[0] (optional)
 *      HTTP порт, по умолчанию 8080
 * -Ddb.url, -Ddb.user, -Ddb.password (optional)
 *      База, по умолчанию jdbc:mariadb://localhost:3306/forum, forum, forum
 */
public class Main {

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection(
                System.getProperty("db.url", "jdbc:mariadb://localhost:3306/forum"),
                System.getProperty("db.user", "forum"),
                System.getProperty("db.password", "forum"));
    }

    public static Server start(int port) throws Exception {
        // The connection is opened before any servlet or server exists, so a database failure
        // throws before a port is bound; all three servlets share this one object.
        Connection myConn = connect();
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ThreadCreate(myConn)), "/db/api/thread/create/");
        context.addServlet(new ServletHolder(new PostCreate(myConn)), "/db/api/post/create/");
        context.addServlet(new ServletHolder(new UserFollow(myConn)), "/db/api/user/follow/");
        // Port 0 lets the system choose a free port, which the test reads back through getURI.
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // A non-numeric argument makes parseInt throw before anything starts; join blocks until
        // the server stops.
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
    }
}
