/*
 * Runs end-to-end tests through Main.start on a system-chosen port, with a separate connection
 * from Main.connect for setup and checks. Before each test, the shared statement empties the
 * tables and seeds two users and one forum. post sends JSON over HTTP and parses the JSON reply.
 * row reads back the first column of the first row. Each test checks the reply's code and fields
 * and then what actually reached the database, including how ids stand in for emails and forum
 * names, and that rejected requests store nothing.
 */
package API;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Three jobs through Main's own wiring over HTTP, against the MariaDB that .ci/run starts.
 */
public class MainTest {

    private static Server server;
    private static Connection myConn;
    /**
     * The helper row and the setup share this one statement, so each new query closes the previous
     * ResultSet.
     */
    private static Statement myStmt;

    @BeforeClass
    public static void start() throws Exception {
        server = Main.start(0);
        myConn = Main.connect();
        myStmt = myConn.createStatement();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        myConn.close();
    }

    // No endpoint creates users or forums, so the test inserts them.
    @Before
    public void clean() throws Exception {
        // Tables are emptied from those that hold user and forum ids (follows, posts, threads)
        // down to users and forums themselves.
        for (String table : new String[]{"follows", "posts", "threads", "users", "forums"})
            myStmt.executeUpdate("DELETE FROM " + table);
        // With no column list, values follow the table's column order; anna gets id 1 and bob id
        // 2, which the expected rows below rely on.
        myStmt.executeUpdate("INSERT INTO users VALUES (1, 'anna', 'о себе', 'Анна', 'anna@example.com', 0), "
                + "(2, 'bob', null, 'Bob', 'bob@example.com', 1)");
        myStmt.executeUpdate("INSERT INTO forums VALUES (1, 'forum1')");
    }

    private JSONObject post(String path, String body) throws Exception {
        // Resolving against the server's URI picks up the chosen port; the trailing slash matches
        // the servlet mappings in Main.
        HttpRequest request = HttpRequest.newBuilder(server.getURI().resolve("/db/api/" + path + "/"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // A reply that is not a JSON object makes this throw, failing the test.
        return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    private String row(String sql) throws Exception {
        ResultSet myRes = myStmt.executeQuery(sql);
        // Returns null when the query yields no rows.
        return myRes.next() ? myRes.getString(1) : null;
    }

    private static final String THREAD = "{\"forum\": \"forum1\", \"title\": \"Тред\", \"isClosed\": true, "
            + "\"user\": \"anna@example.com\", \"date\": \"2014-01-01 00:00:01\", \"message\": \"Сообщение\", \"slug\": \"thread1\"}";

    @Test
    public void threadCreateStoresThread() throws Exception {
        JSONObject reply = post("thread/create", THREAD);
        assertEquals(0, reply.getInt("code"));
        int id = reply.getJSONObject("response").getInt("id");
        assertTrue(reply.getJSONObject("response").getBoolean("isClosed"));
        assertFalse(reply.getJSONObject("response").getBoolean("isDeleted"));
        assertEquals("1|Тред|1|0|1|2014-01-01 00:00:01|Сообщение|thread1", row("SELECT CONCAT_WS('|', forum, title, "
                + "isClosed, isDeleted, user, date, message, slug) FROM threads WHERE id=" + id));
    }

    @Test
    public void threadCreateErrors() throws Exception {
        // Renaming the slug key leaves a required field missing, which yields code 2, while an
        // unparseable date yields code 3; the count proves neither was stored.
        JSONObject reply = post("thread/create", THREAD.replace("\"slug\"", "\"slag\""));
        assertEquals(2, reply.getInt("code"));
        reply = post("thread/create", THREAD.replace("2014-01-01 00:00:01", "yesterday"));
        assertEquals(3, reply.getInt("code"));
        assertEquals("Query is not valid", reply.getString("response"));
        assertEquals("0", row("SELECT COUNT(*) FROM threads"));
    }

    @Test
    public void postCreateStoresRootPost() throws Exception {
        // The thread is inserted directly with id 7 so the post can refer to it by that number.
        myStmt.executeUpdate("INSERT INTO threads VALUES (7, 1, 'Тред', 0, 0, 1, '2014-01-01', 'Сообщение', 'thread1')");
        String body = "{\"forum\": \"forum1\", \"thread\": 7, \"user\": \"bob@example.com\", \"message\": \"Ответ\", "
                + "\"date\": \"2014-01-02 00:00:01\", \"isSpam\": true, \"parent\": null}";
        JSONObject reply = post("post/create", body);
        assertEquals(0, reply.getInt("code"));
        JSONObject response = reply.getJSONObject("response");
        assertTrue(response.isNull("parent"));
        assertTrue(response.getBoolean("isSpam"));
        assertFalse(response.getBoolean("isApproved"));
        // bob is stored as user 2, the JSON null parent as SQL NULL (shown through IFNULL), and
        // unsent flags as 0.
        assertEquals("1|7|2|Ответ|0|0|0|0|1|2014-01-02 00:00:01|NULL", row("SELECT CONCAT_WS('|', forum, thread, user, message, "
                + "isApproved, isDeleted, isEdited, isHighlighted, isSpam, date, IFNULL(parent, 'NULL')) FROM posts WHERE id="
                + response.getInt("id")));

        // Without message the request gets code 2 and the count stays at the one post above.
        assertEquals(2, post("post/create", body.replace("\"message\"", "\"text\"")).getInt("code"));
        assertEquals("1", row("SELECT COUNT(*) FROM posts"));
    }

    private static final String FOLLOW = "{\"follower\": \"anna@example.com\", \"followee\": \"bob@example.com\"}";

    @Test
    public void userFollowStoresFollow() throws Exception {
        JSONObject reply = post("user/follow", FOLLOW);
        assertEquals(0, reply.getInt("code"));
        JSONObject response = reply.getJSONObject("response");
        assertEquals("anna@example.com", response.getString("email"));
        assertFalse(response.getBoolean("isAnonymous"));
        // following holds the followee's email, not its id.
        assertEquals("[\"bob@example.com\"]", response.getJSONArray("following").toString());
        assertEquals(0, response.getJSONArray("followers").length());
        assertEquals(0, response.getJSONArray("subscriptions").length());
        assertEquals("1|2", row("SELECT CONCAT_WS('|', id1, id2) FROM follows"));

        // Followers sent at once each get their own reply.
        List<Callable<JSONObject>> follows = new ArrayList<>();
        // Users 3 to 52 add 50 followers; with anna that makes the 51 counted below.
        for (int i = 3; i < 53; i++) {
            myStmt.executeUpdate("INSERT INTO users (id, email) VALUES (" + i + ", 'u" + i + "@example.com')");
            String body = FOLLOW.replace("anna@", "u" + i + "@");
            follows.add(() -> post("user/follow", body));
        }
        // Ten threads send the requests concurrently; invokeAll waits for all of them, and get
        // rethrows any failed request.
        for (Future<JSONObject> each : Executors.newFixedThreadPool(10).invokeAll(follows))
            assertEquals(0, each.get().getInt("code"));
        assertEquals("51", row("SELECT COUNT(*) FROM follows WHERE id2=2"));
    }

    @Test
    public void userFollowErrors() throws Exception {
        // The first follow succeeds, so the repeat hits the duplicate rule; an unknown email gives
        // another code 3, a missing followee key gives code 2, and only the first row remains.
        post("user/follow", FOLLOW);
        JSONObject reply = post("user/follow", FOLLOW);
        assertEquals(3, reply.getInt("code"));
        assertEquals("This rule is exist", reply.getString("response"));
        reply = post("user/follow", FOLLOW.replace("bob@", "nobody@"));
        assertEquals(3, reply.getInt("code"));
        assertEquals("Follower or followee is not exists", reply.getString("response"));
        assertEquals(2, post("user/follow", "{\"follower\": \"anna@example.com\"}").getInt("code"));
        assertEquals("1", row("SELECT COUNT(*) FROM follows"));
    }
}
