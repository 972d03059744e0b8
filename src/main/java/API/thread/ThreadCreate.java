/*
 * Handles a POST that creates a forum thread from a JSON body and replies with the stored fields
 * and the new id. doPost reads the whole body, parses it, and binds the fields into one INSERT ...
 * SELECT that turns the forum short name and the author's email into ids. It then reads back the
 * new key. The reply code is 0 on success, 2 when the body does not parse or a required field is
 * missing, and 3 when a database call fails. All work runs on the connection passed to the
 * constructor, which every request to this instance shares.
 */
package API.thread;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * forum
 *      Данные форума
 * isClosed
 *      Помечает тред как закрытый
 * isDeleted (optional)
 *      Если выставлено true, то помечает тред как удаленный. По умолчанию false
 * message
 *      Сообщение
 * slug
 *      Slug треда
 * title
 *      Заголовок треда
 * user
 *      Данные пользователя, создающего тред
 * date
 *      Дата создания треда
 * returns
 *      date
 *          Дата создания треда
 *      forum
 *          Short name форума
 *      id
 *          Идентификатор нового треда
 *      isClosed
 *          Помечает тред как закрытый
 *      isDeleted
 *          Помечает тред как удаленный
 *      message
 *          Сообщение
 *      slug
 *          Slug треда
 *      title
 *          Заголовок треда
 *      user
 */

public class ThreadCreate extends HttpServlet {

    private Connection myConn;
    private Statement myStmt;

    /**
     * Keeps the given connection for all requests and opens a Statement on it. If that fails, the
     * error is only logged and myStmt stays null.
     */
    public ThreadCreate(Connection myConnect) {
        myConn = myConnect;
        try {
            myStmt = myConn.createStatement();
        } catch (SQLException e) {
            System.out.println("Error in ThreadCreate constructor");
        }
    }

    /**
     * An empty override, so a GET gets an empty reply instead of the error HttpServlet sends by
     * default.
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
        BufferedReader reader = request.getReader();
        // Lines are joined without their breaks; JSON needs none between tokens, so parsing is
        // unaffected.
        while ((line = reader.readLine()) != null)
            buffer.append(line);
        try {
            try {
                jsonObject = new JSONObject(buffer.toString());
                Map<String, Object> responseMap = new HashMap<>();
                PreparedStatement insertStmt = null;
                try {
                    // isDeleted is optional: a missing key makes getString throw, the exception is
                    // swallowed, and the flag stays false. Only the exact text "true" sets it.
                    Boolean isDeleted = false;
                    try{
                        if(jsonObject.getString("isDeleted").equals("true"))
                            isDeleted = true;
                    }catch (JSONException e) {}

                    // The values come from a one-row SELECT so the forum short name and the user
                    // email can become ids inside the same statement. Columns follow this order:
                    // id (null), forum, title, isClosed, isDeleted, user, date, message, slug.
                    String sqlQuery = "INSERT INTO threads " +
                            "SELECT null, " +
                            "(SELECT id FROM forums WHERE short_name=?) as forum," +
                            "?," +
                            "?," +
                            "?," +
                            "(SELECT id FROM users WHERE email=?) as user, " +
                            "?," +
                            "?," +
                            "?" +
                            " FROM DUAL;";
                    System.out.println(sqlQuery);
                    insertStmt = myConn.prepareStatement(sqlQuery,Statement.RETURN_GENERATED_KEYS);
                    // Placeholders are numbered by their place in the query, so title is 2 and
                    // user is 5. A missing required key makes getString throw JSONException, which
                    // passes the SQL catch and ends in the code 2 reply.
                    insertStmt.setString(1, jsonObject.getString("forum"));
                    insertStmt.setString(2, jsonObject.getString("title"));
                    // The comparison is case sensitive: "true" gives true, while "True" or "1"
                    // give false.
                    insertStmt.setBoolean(3, jsonObject.getString("isClosed").equals("true"));
                    insertStmt.setBoolean(4, isDeleted);
                    insertStmt.setString(5, jsonObject.getString("user"));
                    insertStmt.setString(6, jsonObject.getString("date"));
                    insertStmt.setString(7, jsonObject.getString("message"));
                    insertStmt.setString(8, jsonObject.getString("slug"));
                    insertStmt.executeUpdate();
                    jsonResponse.put("code", 0);
                    responseMap.put("date", jsonObject.getString("date"));
                    responseMap.put("forum", jsonObject.getString("forum"));
                    if(jsonObject.getString("isClosed").equals("true"))
                        responseMap.put("isClosed", true);
                    else responseMap.put("isClosed", false);
                    responseMap.put("isDeleted", isDeleted);
                    responseMap.put("message", jsonObject.getString("message"));
                    responseMap.put("slug", jsonObject.getString("slug"));
                    responseMap.put("title", jsonObject.getString("title"));
                    responseMap.put("user", jsonObject.getString("user"));
                    // The 5 never reaches the reply, because each path below either assigns id or
                    // throws SQLException.
                    Integer id = 5;
                    ResultSet RSid = insertStmt.getGeneratedKeys();
                    try {
                        RSid.first();
                        id = RSid.getInt(1);
                    }catch (NullPointerException e){
                        sqlQuery = "SELECT id FROM threads WHERE title = ?;";
                        PreparedStatement titleStmt = myConn.prepareStatement(sqlQuery);
                        titleStmt.setString(1, jsonObject.getString("title"));
                        RSid = titleStmt.executeQuery();
                        RSid.first();
                        id = RSid.getInt(1);
                        titleStmt.close();
                    }
                    responseMap.put("id",id);
                    jsonResponse.put("response", responseMap);
                } catch (SQLException e) {
                    // Any SQLException from the insert, the key read or the fallback lookup gives
                    // code 3 with a fixed message; the detail goes only to the console.
                    jsonResponse.put("code", 3);
                    jsonResponse.put("response", "Query is not valid");
                    System.out.println(e.getMessage());
                } finally {
                    // Closing the statement also closes its generated keys.
                    try {
                        if (insertStmt != null)
                            insertStmt.close();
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
