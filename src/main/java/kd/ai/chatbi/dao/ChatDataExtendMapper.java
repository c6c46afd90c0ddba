/*
 * Stores and loads extension payloads tied to a chat data record in t_cbi_chat_extend_data through
 * static SQL calls on the CBIConstant.DB_ROUTE route. Single and batch inserts write the same five
 * columns, taking the id from the model and stamping the creation time when called. The lookup
 * rebuilds a model from the stored row.
 */
package kd.ai.chatbi.dao;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.ChatDataExtendModel;
import kd.bos.db.DB;
import kd.bos.openapi.common.util.CollectionUtil;

public class ChatDataExtendMapper {

	public static void insert(ChatDataExtendModel chatDataExtendModel) {
		Object[] params = new Object[] { chatDataExtendModel.getId(), chatDataExtendModel.getDataId(), chatDataExtendModel.getExtendData(), chatDataExtendModel.getType(), new Date() };
		String sql = "insert into t_cbi_chat_extend_data(fid, fdataid, fextenddata,ftype,fcreatetime) values(?,?,?,?,?)";
		DB.execute(CBIConstant.DB_ROUTE, sql, params);
	}


	/**
	 * An empty list returns at once, so no batch call reaches the database.
	 */
	public static void batchInsert(List<ChatDataExtendModel> chatDrillDownDataModelList) {
		if(CollectionUtil.isEmpty(chatDrillDownDataModelList)){
			return;
		}
		// Each row gets its own new Date while the stream runs, so timestamps within one batch can
		// differ slightly.
		List<Object[]> params = chatDrillDownDataModelList.stream().map(chatDataExtendModel -> new Object[] { chatDataExtendModel.getId(), chatDataExtendModel.getDataId(), chatDataExtendModel.getExtendData(), chatDataExtendModel.getType(), new Date() }).collect(
				Collectors.toList());
		String sql = "insert into t_cbi_chat_extend_data(fid, fdataid, fextenddata,ftype,fcreatetime) values(?,?,?,?,?)";
		DB.executeBatch(CBIConstant.DB_ROUTE, sql, params);
	}


	public static ChatDataExtendModel queryChatDataId(Long dataId){
		// The argument is matched against fid, the record's own id, not against fdataid. With no
		// match the result is null; if several rows matched, the last one read would win.
		String sql = "select fid,fdataid,fextenddata,ftype from t_cbi_chat_extend_data where fid = ?";
		return DB.query(CBIConstant.DB_ROUTE, sql, new Object[] { dataId }, resultSet -> {
			ChatDataExtendModel data = null;
			while (resultSet.next()) {
				data = new ChatDataExtendModel();
				data.setId(resultSet.getLong("fid"));
				data.setExtendData(resultSet.getString("fextenddata"));
				data.setDataId(resultSet.getLong("fdataid"));
				data.setType(resultSet.getString("ftype"));
			}
			return data;
		});
	}


}
