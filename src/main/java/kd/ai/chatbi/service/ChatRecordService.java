/*
 * Reads the stored question or answer text for a chat request id from t_cbi_chat_record_ts through
 * the aidb route. The two methods differ only in the faskoranswer value, '0' for the question and
 * '1' for the answer, and each returns fcontent from the first matching row, or null if there is
 * none.
 */
package kd.ai.chatbi.service;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

public class ChatRecordService {

        //根据request_id查看提问内容
        public String getFcontentProblem(Object frequest_id) throws SQLException {
            String sql = "SELECT fcontent FROM t_cbi_chat_record_ts WHERE frequest_id = ? AND faskoranswer = ?";
            // The flag is bound as a char literal; '0' selects the question rows.
            Object[] params = {frequest_id,'0'};
            return DB.query(DBRoute.of("aidb"), sql, params, new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet resultSet) throws SQLException {
                    // Only the first row is read, so if there are duplicates for a request id, the
                    // database's row order decides which one is returned.
                    if (resultSet.next()) {
                        return resultSet.getString("fcontent");
                    }
                    return null;
                }
            });
        }
        //根据request_id查看回答内容
        public String getFcontentAnswer(Object frequest_id) throws SQLException {
            String sql = "SELECT fcontent FROM t_cbi_chat_record_ts WHERE frequest_id = ? AND faskoranswer = ?";
            // '1' selects the answer rows; everything else matches the question lookup.
            Object[] params = {frequest_id,'1'};
            return DB.query(DBRoute.of("aidb"), sql, params, new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet resultSet) throws SQLException {
                    if (resultSet.next()) {
                        return resultSet.getString("fcontent");
                    }
                    return null;
                }
            });
        }



}
