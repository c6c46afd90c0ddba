/*
 * Reads and writes search results for chat answers in t_cbi_chat_data. The insert generates a new
 * id with ID.genLongId and stores the trace id, search data, parameters, type and user with the
 * current time. It returns that id so that updateSearchChatData can later replace the search data
 * of the same row. All lookups go through the three-argument queryChatData, and the shorter
 * overloads pass null for the keys they lack.
 */
package kd.ai.chatbi.dao;

import java.util.Date;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.id.ID;

public class ChatDataMapper {

	public static ChatDataModel queryChatData(Long dataId){
		return queryChatData(null, null, dataId);
	}

	public static ChatDataModel queryChatData(String traceId, Long dataId){
		return queryChatData(traceId, null, dataId);
	}

	public static ChatDataModel queryChatData(String traceId, String requestId, Long dataId){
		// params is declared as Object so it can hold either a String key or the Long id,
		// depending on the branch taken.
		String sql = "";
		Object params = "";
		// traceId takes precedence, then requestId, then the record id
		if(StringUtils.isNotBlank(traceId)){
			params = traceId;
			sql = "select fid,fsearchdata,fparams,ftype,fuserid from t_cbi_chat_data where ftraceid = ?";
		}else if(StringUtils.isNotBlank(requestId)) {
			params = requestId;
			sql = "select fid,fsearchdata,fparams,ftype,fuserid from t_cbi_chat_data where frequestid = ?";
		}else{
			params = dataId;
			sql = "select fid,fsearchdata,fparams,ftype,fuserid from t_cbi_chat_data where fid = ?";
		}

		return DB.query(CBIConstant.DB_ROUTE, sql, new Object[] { params }, resultSet -> {
			ChatDataModel data = null;
			// Only the first row is read; no match returns null.
			if (resultSet.next()) {
				data = new ChatDataModel();
				data.setId(resultSet.getLong("fid"));
				data.setSearchData(resultSet.getString("fsearchdata"));
				data.setOrmParamVO(resultSet.getString("fparams"));
				data.setType(resultSet.getString("ftype"));
				data.setUserId(resultSet.getLong("fuserid"));
			}
			return data;
		});
	}

	public static Long insertSearchChatData(String traceId,String data, String ormParamVO, String type, Long userid) {
		Long id = ID.genLongId();
		Object[] params = new Object[] {id, traceId, data, ormParamVO, new Date(), type, userid};
		String sql = "insert into t_cbi_chat_data(fid, ftraceid, fsearchdata,fparams,fcreatetime,ftype,fuserid) values(?,?,?,?,?,?,?)";
		DB.execute(CBIConstant.DB_ROUTE, sql, params);
		return id;
	}

	public static void updateSearchChatData(Long id, String data) {
		Object[] params = new Object[] {data, id};
		String sql = "update t_cbi_chat_data set fsearchdata = ? where fid = ?";
		DB.execute(CBIConstant.DB_ROUTE, sql, params);
	}

}
