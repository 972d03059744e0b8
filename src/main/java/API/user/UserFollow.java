/*
 * Handles a POST that makes one user follow another, given both emails in a JSON body, and replies
 * with the follower's profile. doPost resolves each email to an id, inserts the pair into follows,
 * then reads the follower's row and both follow lists. The reply code is 0 on success, 2 for a
 * body that does not parse or lacks a field, and 3 for a database failure or an unknown email.
 */
package API.user;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *'about': 'о себе',
 'email': 'user@example.com',
 'followers': [],
 'following': [],
 'id': 2434,
 'isAnonymous': False,
 'name': 'Имя Фамилия',
 'subscriptions': [],
 'username': 'senior developer'
 *
 *{ "followee": "[String], объект которого мы начинаем читать", "follower": "[String], который читает" }
 *
 */
public class UserFollow extends HttpServlet {
    private Connection myConn;
    private Statement myStmt;

    /**
     * Keeps the connection for every request; a failure to open the field Statement is only
     * logged.
     */
    public UserFollow(Connection myConnect) {
        myConn = myConnect;
        try {
            myStmt = myConn.createStatement();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * An empty override, so GET returns an empty reply rather than the HttpServlet default error.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("application/json;charset=utf-8");

        StringBuffer buffer = new StringBuffer();
        String line = null;
        JSONObject jsonResponse = new JSONObject();
        JSONObject jsonObject = null;
        // Empty strings mark an email that matched no user; the check after both lookups relies on
        // that.
        String id1 = "", id2 = "";
        BufferedReader reader = request.getReader();
        while ((line = reader.readLine()) != null)
            buffer.append(line);
        try {
            try {
                jsonObject = new JSONObject(buffer.toString());
                Map<String, Object> responseMap = new HashMap<>();
                // Concurrent requests share this servlet, so each has statements of its own,
                // closed in finally.
                Statement myStmt = null;
                PreparedStatement emailStmt = null;
                try {
                    // One prepared statement serves both lookups. Parameter 1 is rebound and the
                    // query is rerun, which closes the first result, so id1 is read before the
                    // second run.
                    emailStmt = myConn.prepareStatement("SELECT id FROM users WHERE email = ?;");
                    emailStmt.setString(1, jsonObject.getString("follower"));
                    ResultSet myRes = emailStmt.executeQuery();
                    try {
                        if (myRes != null && myRes.next())
                            id1 = myRes.getString("id");
                    } catch (NullPointerException e) {
                    }

                    emailStmt.setString(1, jsonObject.getString("followee"));
                    myRes = emailStmt.executeQuery();
                    try {
                        if (myRes != null && myRes.next())
                            id2 = myRes.getString("id");
                    } catch (NullPointerException e) {
                    }
                    // A no-argument SQLException carries error code 0, which the catch below maps
                    // to the unknown-user message. For example, an unregistered followee leaves
                    // id2 empty and ends there.
                    if (id1.equals("") || id2.equals(""))
                        throw new SQLException();
                    myStmt = myConn.createStatement();
                    // The row is (null, follower id, followee id), so id1 is the reader and id2
                    // the user being read. The two list queries below rely on that direction.
                    myStmt.executeUpdate("INSERT INTO follows VALUE (null," + id1 + "," + id2 + ")");
                    String sqlQuery = "SELECT * FROM users WHERE id=" + id1 + ";";
                    myRes = myStmt.executeQuery(sqlQuery);
                    if (!myRes.first())
                        throw new SQLException("Result is null");
                    jsonResponse.put("code", 0);
                    responseMap.put("about", myRes.getString("about"));
                    responseMap.put("email", myRes.getString("email"));
                    responseMap.put("name", myRes.getString("name"));
                    // Any value other than "0", a null column included, reports the user as
                    // anonymous.
                    if ("0".equals(myRes.getString("isAnonymous")))
                        responseMap.put("isAnonymous", false);
                    else
                        responseMap.put("isAnonymous", true);
                    responseMap.put("username", myRes.getString("username"));
                    // id is sent as the string read from the column, not as a number.
                    responseMap.put("id", id1);
                    List<String> following = new ArrayList<String>();
                    // Rerunning myStmt closes the profile result, so all profile fields are taken
                    // before this line. This query lists whom the follower reads; the next one
                    // lists who reads the follower.
                    myRes = myStmt.executeQuery("SELECT email FROM follows f JOIN users u ON f.id2 = u.id WHERE f.id1=" + id1 + ";");
                    while (myRes != null && myRes.next())
                        following.add(myRes.getString("email"));
                    responseMap.put("following", following);
                    List<String> followers = new ArrayList<String>();
                    myRes = myStmt.executeQuery("SELECT email FROM follows f JOIN users u ON f.id1 = u.id WHERE f.id2=" + id1 + ";");
                    while (myRes != null && myRes.next())
                        followers.add(myRes.getString("email"));
                    System.out.println(followers.size());
                    responseMap.put("followers", followers);
                    responseMap.put("subscriptions", new ArrayList<String>());
                    jsonResponse.put("response", responseMap);
                } catch (SQLException e) {
                    jsonResponse.put("code", 3);
                    // 1062 gets the message for a follow pair that already exists, and 0 gets the
                    // message for an unknown email. Any other code leaves only code 3 with no
                    // response key.
                    if (e.getErrorCode() == 1062)
                        jsonResponse.put("response", "This rule is exist");
                    if (e.getErrorCode() == 0)
                        jsonResponse.put("response", "Follower or followee is not exists");
                    System.out.println(e.getMessage() + e.getErrorCode());
                } finally {
                    try {
                        if (emailStmt != null)
                            emailStmt.close();
                        if (myStmt != null)
                            myStmt.close();
                    } catch (SQLException e) {
                        System.out.println(e.getMessage());
                    }
                }
            } catch (JSONException e) {
                jsonResponse.put("code", 2);
                jsonResponse.put("response", "JSON is not correct");
                System.out.println(e.getMessage());
            }
        } catch (JSONException e) {
            System.out.println(e.getMessage());
        }
        response.getWriter().println(jsonResponse);

    }
}
