package API.post;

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
 * Написать и вернуть статью.
 *
 *
 * date
 *      Дата написания статьи
 * forum
 *      Short name форума
 * isApproved (optional)
 *      Если выставлено true, то помечает статью как одобренную
 * isDeleted (optional)
 *      Если выставлено true, то помечает статью как удаленную
 * isEdited (optional)
 *      Если выставлено true, то помечает статью как отредактированную
 * isHighlighted (optional)
 *      Если выставлено true, то помечает статью как выделенную
 * isSpam (optional)
 *      Если выставлено true, то помечает статью как спам
 * message
 *      Тело статьи
 * parent (optional)
 *      ID родительской статьи, для корневых статей это поле равно null
 * thread
 *      ID треда
 * user
 *      Имейл автора статьи
 *
 * returns
 *      date
 *          Дата создания статьи
 *      forum
 *          Short name форума
 *      id
 *          Идентификатор статьи
 *      isApproved
 *          Помечает статью как одобренную
 *      isDeleted
 *          Помечает статью как удаленную
 *      isEdited
 *          Помечает статью как отредактированную
 *      isHighlighted
 *          Помечает статью как выделенную
 *      isSpam
 *          Помечает статью как спам
 *      message
 *          Тело статьи
 *      parent
 *          ID родительской статьи, требуемое поле. Если корневая статья, то равно null
 *      thread
 *          ID треда
 *      user
 *          Имейл автора статьи
 */
public class PostCreate extends HttpServlet {

    private Connection myConn;
    private Statement myStmt;

    public PostCreate(Connection myConnect) {
        myConn = myConnect;
        try {
            myStmt = myConn.createStatement();
        } catch (SQLException e) {
            System.out.println("Error in ThreadCreate constructor");
        }
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // The content type and charset must be set before getWriter is called at the end, or the
        // charset would not apply to the written JSON.
        response.setContentType("application/json;charset=utf-8");
        StringBuffer buffer = new StringBuffer();
        String line = null;
        JSONObject jsonResponse = new JSONObject();
        JSONObject jsonObject = null;
        BufferedReader reader = request.getReader();
        // readLine strips line breaks, so a multi-line body is joined into one string before
        // parsing.
        while ((line = reader.readLine()) != null)
            buffer.append(line);
        try {
            try {
                jsonObject = new JSONObject(buffer.toString());
                Map<String, Object> responseMap = new HashMap<>();
                PreparedStatement insertStmt = null;
                try {
                    // INSERT ... SELECT FROM DUAL lets the subqueries turn the forum short name
                    // and user email into ids within the same statement. With no column list, the
                    // selected values must follow the posts table's column order exactly. A short
                    // name, thread or email with no match yields NULL in that column instead of an
                    // error.
                    String sqlQuery = "INSERT INTO posts " +
                            "SELECT " +
                            "null," +
                            "(SELECT id FROM forums WHERE short_name=?)," +
                            "(SELECT id FROM threads WHERE id=?)," +
                            "(SELECT id FROM users WHERE email=?)," +
                            "?," +
                            "?,?,?,?,?," +
                            "?," +
                            "? " +
                            "FROM DUAL";
                    System.out.println(sqlQuery);
                    // RETURN_GENERATED_KEYS is what lets getGeneratedKeys below return the new
                    // auto-increment post id.
                    insertStmt = myConn.prepareStatement(sqlQuery, Statement.RETURN_GENERATED_KEYS);
                    // Each getString throws JSONException when its key is absent. A missing forum,
                    // thread, user, message or date therefore ends in the code 2 reply, and no
                    // insert runs.
                    insertStmt.setString(1, jsonObject.getString("forum"));
                    insertStmt.setString(2, jsonObject.getString("thread"));
                    insertStmt.setString(3, jsonObject.getString("user"));
                    insertStmt.setString(4, jsonObject.getString("message"));
                    // A flag is true only when it is present and its string form is exactly
                    // "true". An absent flag or "True" is stored as false.
                    insertStmt.setBoolean(5, jsonObject.has("isApproved")&&jsonObject.getString("isApproved").equals("true"));
                    insertStmt.setBoolean(6, jsonObject.has("isDeleted")&&jsonObject.getString("isDeleted").equals("true"));
                    insertStmt.setBoolean(7, jsonObject.has("isEdited")&&jsonObject.getString("isEdited").equals("true"));
                    insertStmt.setBoolean(8, jsonObject.has("isHighlighted")&&jsonObject.getString("isHighlighted").equals("true"));
                    insertStmt.setBoolean(9, jsonObject.has("isSpam")&&jsonObject.getString("isSpam").equals("true"));
                    insertStmt.setString(10, jsonObject.getString("date"));
                    // a missing or "null" parent is stored as SQL NULL
                    String parent = jsonObject.has("parent")?jsonObject.getString("parent"):"null";
                    // Parameter 11 is the parent. An absent parent and the text "null" in any
                    // letter case both become SQL NULL, which marks a root post.
                    insertStmt.setString(11, parent.equalsIgnoreCase("null")?null:parent);
                    insertStmt.executeUpdate();
                    jsonResponse.put("code", 0);
                    responseMap.put("date", jsonObject.getString("date"));
                    responseMap.put("forum", jsonObject.getString("forum"));
                    // These flags are recomputed with the same rule used for the insert, so the
                    // reply matches what was stored.
                    responseMap.put("isApproved", jsonObject.has("isApproved")&&jsonObject.getString("isApproved").equals("true"));
                    responseMap.put("isDeleted", jsonObject.has("isDeleted")&&jsonObject.getString("isDeleted").equals("true"));
                    responseMap.put("isEdited", jsonObject.has("isEdited")&&jsonObject.getString("isEdited").equals("true"));
                    responseMap.put("isHighlighted", jsonObject.has("isHighlighted")&&jsonObject.getString("isHighlighted").equals("true"));
                    responseMap.put("isSpam", jsonObject.has("isSpam")&&jsonObject.getString("isSpam").equals("true"));
                    // The reply's parent is null for a root post, as stored, and the sent id otherwise.
                    responseMap.put("parent", parent.equalsIgnoreCase("null")?null:parent);
                    responseMap.put("message", jsonObject.getString("message"));
                    responseMap.put("user", jsonObject.getString("user"));
                    responseMap.put("thread", jsonObject.getString("thread"));
                    Integer id = 5;
                    ResultSet RSid = insertStmt.getGeneratedKeys();
                    try {
                        // The single generated key is the post id.
                        RSid.first();
                        id = RSid.getInt(1);
                    }catch (NullPointerException e){}
                    responseMap.put("id",id);
                    jsonResponse.put("response", responseMap);
                } catch (SQLException e) {
                    // Any SQLException from preparing or running the insert is reported as code 3.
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
                // Code 2 covers both unparsable JSON and a missing required key.
                jsonResponse.put("code", 2);
                jsonResponse.put("response", "JSON is not correct");
                System.out.println(e.getMessage());
            }
        } catch (JSONException e) {
            System.out.println(e.getMessage());
        }

        // A reply is always written, whichever path was taken above.
        response.getWriter().println(jsonResponse);
    }
}
