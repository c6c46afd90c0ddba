/*
 * Persists chat history across three tables: conversation groups in t_cbi_chat_record_group, one
 * row per request in t_cbi_chat_record, and ask and answer entries in t_cbi_chat_record_ts, told
 * apart by faskoranswer. New rows take ids from ID.genLongId, so ids on the passed models are not
 * written. Lookups by session or request id map rows through covertToImRecord, using the shared
 * column list from getQueryField. The update methods mark repeated or stopped requests, or fill
 * answer-side fields once the answer row exists.
 */
package kd.ai.chatbi.dao;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.ChatRecordGroupModel;
import kd.ai.chatbi.common.entity.ChatRecordModel;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ChatRecordMapper {

	private static final Log logger = LogFactory.getLog(ChatRecordMapper.class);

	/**
	 * Decodes fconfig with Encrypters.decode on the way out, while insertGroup stores the config
	 * value as given. The loop keeps the last matching row, and the result is null when no row
	 * matches.
	 */
	public static ChatRecordGroupModel queryGroupBySessionId(String id) {
		String sql = "select fid,ftitle,fconfig from t_cbi_chat_record_group where fsessionid = ?";
		return DB.query(CBIConstant.DB_ROUTE, sql, new Object[] { id }, resultSet -> {
			ChatRecordGroupModel chatRecordGroupModel = null;
			while (resultSet.next()) {
				chatRecordGroupModel = new ChatRecordGroupModel();
				chatRecordGroupModel.setId(resultSet.getString("fid"));
				chatRecordGroupModel.setTitle(resultSet.getString("ftitle"));
				chatRecordGroupModel.setConfig(Encrypters.decode(resultSet.getString("fconfig")));
			}
			return chatRecordGroupModel;
		});
	}

	/**
	 * 通过groupId查询会话
	 */
	public static ChatRecordGroupModel queryGroupById(String id) {
		// Same mapping as the session lookup, keyed on fgroupid instead of fsessionid.
		String sql = "select fid,ftitle,fconfig from t_cbi_chat_record_group where fgroupid = ?";
		return DB.query(CBIConstant.DB_ROUTE, sql, new Object[] { id }, resultSet -> {
			ChatRecordGroupModel chatRecordGroupModel = null;
			while (resultSet.next()) {
				chatRecordGroupModel = new ChatRecordGroupModel();
				chatRecordGroupModel.setId(resultSet.getString("fid"));
				chatRecordGroupModel.setTitle(resultSet.getString("ftitle"));
				chatRecordGroupModel.setConfig(Encrypters.decode(resultSet.getString("fconfig")));
			}
			return chatRecordGroupModel;
		});
	}

	public static void insertGroup(ChatRecordGroupModel imRecordGroup) {
		// The model's own id is not used: a fresh fid is generated, and the method returns
		// nothing, so the caller gets no handle to it.
		Object[] params = new Object[] { ID.genLongId(), imRecordGroup.getTitle(), imRecordGroup.getUserId(), imRecordGroup.getSource(), imRecordGroup.getCreateTime(), imRecordGroup.getUpdateTime(), imRecordGroup.getGroupId(), imRecordGroup.getAssistantId(), imRecordGroup.getConfig(), imRecordGroup.getSessionId() };
		String sql = "insert into t_cbi_chat_record_group (fid,ftitle,fuserId,fsource,fcreatetime,fupdatetime,fgroupid,fassistantId,fconfig,fsessionid) values (?,?,?,?,?,?,?,?,?,?)";
		DB.execute(CBIConstant.DB_ROUTE, sql, params);
	}

	public static void insert(ChatRecordModel imRecord) {
		// Values must stay in the same order as the 30 columns in the statement below.
		// ffeedbacktype is filled with a single space and frepeatrequest with 0, and ftype
		// receives getMessageInputType rather than getType.
		Object[] params = new Object[] { ID.genLongId(), imRecord.getUserId(), imRecord.getCreateTime(), imRecord.getMessageInputType(), imRecord.getRequestId(), imRecord.getAssistantId(), imRecord.getSessionId(), imRecord.getAiSessionId(),
				" ", 0, imRecord.getUserName(), imRecord.getAssistantName(), imRecord.getStopRequest(), imRecord.getStartAnswerCostTime(), imRecord.getAnswerCostTime(), imRecord.getContent(), imRecord.getAskTime(), imRecord.getAnswerBeginTime(),
				imRecord.getAnswerEndTime(), imRecord.getDialogueType(), imRecord.getTraceId(), imRecord.getGroupId(),imRecord.getSource(), imRecord.getAitaskId(), imRecord.getAimessageId(),
				imRecord.getTopicName(), imRecord.getTopicId(), imRecord.getIsError(), imRecord.getRequeryId(), imRecord.getServiceType()};
		String sql = "insert into t_cbi_chat_record(fid, fuser_id, fcreate_time, ftype, frequest_id, fassistant_id, fsessionid, faisessionid, ffeedbacktype, frepeatrequest, fuser_name, fassistant_name, fstop_answer, fstart_answer_cost_time, fanswer_cost_time, fcontent, fask_time, fanswer_begin_time, fanswer_end_time, fdialogue_type, ftraceid, fgroupid, fsource, faitask_id, faimessage_id, ftopic_name, ftopic_id,fiserror,frequeryid,fservicetype)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		DB.execute(CBIConstant.DB_ROUTE, sql, params);
	}

	public static ChatRecordModel queryBySessionId(String sessionId) {
		// Only the first matching row is mapped; no match yields null.
		String sql = String.format("select %s from t_cbi_chat_record where fsessionid = ?", getQueryField());
		ChatRecordModel imRecord = DB.query(CBIConstant.DB_ROUTE, sql, new Object[] { sessionId }, resultSet -> {
			if (resultSet.next()) {
				return covertToImRecord(resultSet);
			}
			return null;
		});
		return imRecord;
	}

	public static ChatRecordModel queryByRequestId(String id) {
		String sql = String.format("select %s from t_cbi_chat_record where frequest_id = ?", getQueryField());
		ChatRecordModel imRecord = DB.query(CBIConstant.DB_ROUTE, sql, new Object[] { id }, resultSet -> {
			if (resultSet.next()) {
				return covertToImRecord(resultSet);
			}
			return null;
		});
		return imRecord;
	}

	/**
	 * Fills only the id, user, creation time, type, request, assistant, AI session, trace, AI
	 * message, AI task, topic and group fields; other fields keep their defaults. The id is parsed
	 * from a string with Long.valueOf, which throws NumberFormatException if fid is null.
	 */
	private static ChatRecordModel covertToImRecord(ResultSet resultSet) throws SQLException {
		ChatRecordModel imRecord = new ChatRecordModel();
		imRecord.setId(Long.valueOf(resultSet.getString("Fid")));
		imRecord.setUserId(resultSet.getString("fuser_id"));
		imRecord.setCreateTime(resultSet.getDate("fcreate_time"));
		imRecord.setType(resultSet.getString("ftype"));
		imRecord.setRequestId(resultSet.getString("frequest_id"));
		imRecord.setAssistantId(resultSet.getString("fassistant_id"));
		imRecord.setAiSessionId(resultSet.getString("faisessionid"));
		imRecord.setTraceId(resultSet.getString("ftraceId"));
		imRecord.setAimessageId(resultSet.getString("faimessage_id"));
		imRecord.setAitaskId(resultSet.getString("faitask_id"));
		imRecord.setTopicId(resultSet.getString("ftopic_id"));
		imRecord.setGroupId(resultSet.getString("fgroupid"));
		return imRecord;
	}

	private static String getQueryField() {
		// covertToImRecord reads columns by these names, so each column it reads must appear here,
		// or getString and getDate throw SQLException.
		return "fid,fsessionid,faisessionid,frequest_id,fuser_id,fassistant_id,fassistant_name,ftype,fask_time,fcreate_time,fdialogue_type,ftraceId,faimessage_id,faitask_id,ftopic_id,fgroupid";
	}

	public static void updateFrepeatrequest(String requestId, String userId) {
		// Sets frepeatrequest to 1 only on the row for this request and user. Any failure is
		// logged and swallowed, so callers cannot tell whether the flag was written.
		try {
			String sql = " update t_cbi_chat_record set frepeatrequest = ? where frequest_id = ? and fuser_id = ?";
			DB.execute(CBIConstant.DB_ROUTE, sql, new Object[] { "1", requestId, userId });
		} catch (Exception e) {
			logger.error("updateFrepeatrequest-error:{}", e.getMessage(), e);
		}
	}

	public static void insertRecordTS(ChatRecordModel imRecord) {
		// Values line up with the 20 columns of the statement. faskoranswer, taken from
		// getAskOrAnswer, is the flag the update methods below filter on with the value 1.
		Object[] params = new Object[] { ID.genLongId(), imRecord.getUserId(), imRecord.getCreateTime(), imRecord.getSessionId(), imRecord.getType(), imRecord.getExtend(), imRecord.getRequestId(), imRecord.getAssistantId(), imRecord.getAiSessionId(), imRecord.getRequeryId(),
				imRecord.getAssistantName(), imRecord.getContent(), imRecord.getRecommendQuestion(), imRecord.getDialogueType(),imRecord.getTraceId(), imRecord.getSource(), imRecord.getGroupId(), imRecord.getAitaskId(), imRecord.getAimessageId(), imRecord.getAskOrAnswer() };
		String sql = "insert into t_cbi_chat_record_ts(fid, fuser_id, fcreate_time, fsessionid, ftype, fextend, frequest_id, fassistant_id, faisessionid, frequeryid, fassistant_name, fcontent, frecommend_question, fdialogue_type, ftraceid, fsource, fgroupid, faitask_id, faimessage_id, faskoranswer)values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		DB.execute(CBIConstant.DB_ROUTE, sql, params);

	}

	public static void updateRepeatRequestReferralQuestion(String requestId, String referralQuestion) {
		Object[] params = new Object[] {referralQuestion, requestId };
		// Touches only rows with faskoranswer = 1 for this request; if none exist yet, nothing is
		// written and no error is raised.
		String sql = "update t_cbi_chat_record_ts set frecommend_question = ? where frequest_id = ? and faskoranswer = 1";
		DB.execute(CBIConstant.DB_ROUTE, sql, params);
	}

	public static void updateRagAndSearchContent(String requestId, String content) {
				// Delegates unchanged to updateImRecordRagAndSearchContent, so both names write
				// the same fextend column.
				updateImRecordRagAndSearchContent(requestId, content);
	}

	public static void updateImRecordRagAndSearchContent(String requestId, String content) {
		Object[] params = new Object[] { content, requestId };
		String sql = "update t_cbi_chat_record_ts set fextend = ? where frequest_id = ? and faskoranswer = 1";
		DB.execute(CBIConstant.DB_ROUTE, sql, params);
	}

	public static void updateIsStopWhenNotAnswer(String requestId) {
		// Unlike a direct call to updateImRecordIsStop, any exception here is logged and not
		// rethrown.
		try {
			updateImRecordIsStop(requestId);
		} catch (Exception e) {
			logger.error("asyncUpdateStopTimeWhenNotAnswer-error:{}", e.getMessage(), e);
		}
	}

	public static void updateImRecordIsStop(String requestId) {
		Object[] params = new Object[] { "1", requestId };
		// Sets fstop_answer to 1 on every row with this request id, without filtering by user.
		String sql = "update t_cbi_chat_record set fstop_answer = ? where frequest_id = ?";
		DB.execute(CBIConstant.DB_ROUTE, sql, params);
	}

}
