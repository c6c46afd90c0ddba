/*
 * Talks to a remote agent HTTP service to create chat sessions, stream answers, stop a running
 * answer and send feedback. chat builds headers and a JSON body, then the private remoteCall posts
 * it, reads the reply line by line and hands each decoded message to AiAgentMsgHandler, which
 * writes to the PrintWriter and fills a shared answer buffer. The streaming loop and chatStop
 * share state through AiChatCacheHelper: chat caches the trace id under the session id and polls a
 * stop flag keyed by request id, while chatStop sets that flag and sends the cached trace id.
 * chatStop therefore expects an earlier chat call on the same session. Every stream, including
 * failed or stopped ones, ends with the chat record being saved.
 */
package kd.ai.chatbi.service.chat.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.entity.ChatRecordModel;
import kd.ai.chatbi.common.enums.FeedbackTypeEnum;
import kd.ai.chatbi.common.enums.GptMessageInputTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.help.AiChatCacheHelper;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.OkHttpUtil;
import kd.ai.chatbi.common.utils.ShortIdUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.dao.ChatRecordMapper;
import kd.ai.chatbi.sdk.util.JacksonUtil;
import kd.ai.chatbi.service.chat.AgentUserAgreeService;
import kd.ai.chatbi.service.chat.AiChatAbstractService;
import kd.ai.chatbi.service.chat.AiChatService;
import kd.ai.chatbi.service.chat.msghandler.agent.AiAgentMsgHandler;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.StringUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class AgentAiChatService extends AiChatAbstractService implements AiChatService {

	private static final Log log = LogFactory.getLog(AgentAiChatService.class);

	private static final String CBI_DATA = "cbi_data";
	protected static final String AGENT_INPUT_PARAMS = "inputParams";
	// 创建对话
	private static final String AGENT_CREATE_SESSION = "/v2/gai/newsession";

	private static final String AGENT_CHAT_STOP = "/v2/gai/chat/stop";

	private static final String AGENT_SSE = "/v2/sse/service?svc=kd.ai.gai.sse.chatservice.Chat";
	private static final String AGENT_FEED_BACK = "/v2/gai/feedback";

	/**
	 * 创建对话
	 * 
	 * @param aiChatMessageVo 请求参数
	 */
	@Override
	public Object newSession(AiChatMessageVO aiChatMessageVo) {
		String requestId = aiChatMessageVo.getRequestId();
		log.info("createSession-requestId:{}-start", requestId);
		try {
			JSONObject authConfig = aiChatMessageVo.getAuthConfig();
			// The agreement result is only logged; session creation goes on whatever it returns.
			Boolean agree = AgentUserAgreeService.getSysUserAgreeRmote(aiChatMessageVo,authConfig);
			if (!Boolean.TRUE.equals(agree)){
				log.error("user agree error:{}",agree);
			}
			JSONObject body = new JSONObject();
			body.put("assistantId", authConfig.getString("assistantId"));
			// The phone number is sent as Base64 of its UTF-8 bytes; feedback encodes it the same
			// way.
			body.put("opPhone", Base64.getEncoder().encodeToString(authConfig.getString("phone").getBytes(StandardCharsets.UTF_8)));
			body.put("opUserName", authConfig.getString("userName"));
			// remoteCall throws if the reply is null or has status false; checkCreateSessionError
			// then also requires a non-empty data.skills array.
			JSONObject obj  = (JSONObject)remoteCall(aiChatMessageVo, authConfig, AGENT_CREATE_SESSION, body);
			checkCreateSessionError(obj);
			return obj.get("data");
		} catch (Exception exception) {
			log.error("createSession-error:{}", exception.getMessage(), exception);
			// Business errors keep their specific code; anything else, such as a
			// NullPointerException from a reply without data, becomes the generic create-session
			// error.
			if (exception instanceof KDBizException) {
				throw (KDBizException) exception;
			}
			throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_CREATE_SESSION_ERROR.getErrorCode(),CBIErrorEnum.CHAT_CREATE_SESSION_ERROR.getMessage()));
		}
	}

	/**
	 * sse对话
	 */
	@Override
	public void chat(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter){
		//请求日志
		log.info("aiChatMessageVo-info:{}",JSONObject.toJSONString(aiChatMessageVo));
		
		JSONObject authConfig = aiChatMessageVo.getAuthConfig();
		Map<String, String> headers = getHeaders(authConfig, aiChatMessageVo);
		//参数组装
		Map<String, Object> body = getChatBody(aiChatMessageVo,authConfig);
		String bodyParams = JSONObject.toJSONString(body);
		log.info("sse-bodyParams:{}", bodyParams);
		
		String url = getAgentAiHttpUrlWithAssistId(AGENT_SSE, authConfig,headers);
		this.remoteCall(url, headers, bodyParams, aiChatMessageVo, printWriter);

	}

	private void remoteCall(String url, Map<String,String> header,String params,AiChatMessageVO aiChatMessageVo, PrintWriter printWriter)
			throws KDBizException {
		
		// Built before the request so the finally block can save a record even when the call
		// fails.
		ChatRecordModel chatRecordModel  = buildImRecord(aiChatMessageVo);
		HttpPost post = new HttpPost(url);
		// Collects the answer text through AiAgentMsgHandler; whatever it holds when the method
		// ends is saved as the answer, even a partial one.
		StringBuffer historyMsg = new StringBuffer();
		// Parsed before the try, so a non-numeric config value throws NumberFormatException
		// straight out and no chat record is written.
		int connectionTimeout = Integer.parseInt(ChatBiConfig.getConfigValue("cbi_sse_connectionTimeout", "6000"));
		int readTimeout = Integer.parseInt(ChatBiConfig.getConfigValue("cbi_sse_readTimeout", "180000"));
		try {
			//设置header
			header.forEach(post::setHeader);
			//设置请求参数
			StringEntity se = new StringEntity(params, ContentType.APPLICATION_JSON);
			post.setEntity(se);

			//设置超时
			post.setConfig(RequestConfig.custom().setSocketTimeout(readTimeout).setConnectTimeout(connectionTimeout)
					.setConnectionRequestTimeout(connectionTimeout).build());

			// Stored under the local session id so chatStop can send it to the remote stop
			// endpoint as sseRequestTraceId.
			AiChatCacheHelper.cacheAiSessionTraceId(aiChatMessageVo.getSessionId(), RequestContext.get().getTraceId());
			
			//发起远程请求
			log.info("sse-call-url:{}", url);
			// A new client is built for each call and closed with the response when the block
			// exits.
			try (CloseableHttpClient client = HttpClientBuilder.create().build();
					CloseableHttpResponse httpResponse = client.execute(post)){
				HttpEntity entity = httpResponse.getEntity();
				if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()){
					BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8));
					String line;
					long readTimeoutStart = System.currentTimeMillis();
					// Starting at 0 makes the first non-blank line always check the stop flag;
					// after that the cache is asked at most once every 1500 ms.
					long lastGetStopTimestamp = 0L;
					while ((line = reader.readLine()) != null) {
						log.info("sse-call-data:{}",line);
						// Blank lines skip the stop and timeout checks below.
						if (StringUtils.isBlank(line)) continue;
						//检查是否中断
						if(System.currentTimeMillis()-lastGetStopTimestamp > 1500L) {
							lastGetStopTimestamp = System.currentTimeMillis();
							if(AiChatCacheHelper.isRequestStop(aiChatMessageVo.getRequestId())) {
								log.info("syncStream-user stop!");
								break;
							}
						}
						//检查是否超时
						if(System.currentTimeMillis()-readTimeoutStart>=readTimeout) {
							log.info("syncStream-readTimeout!");
							throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_INTERFACE_ERROR.getErrorCode(),"接口响应超时！"));
						}

						// 记录首次接收到消息的时间
						if (!StringUtils.isBlank(historyMsg) && Objects.isNull(chatRecordModel.getAnswerBeginTime())){
							chatRecordModel.setAnswerBeginTime(new Date());
						}

						//异常检查
						this.checkErrorData(line, aiChatMessageVo);
						
						//处理返回内容
						String msg = this.readStreamData(line);
						if (StringUtils.isNotBlank(msg)){
							AiAgentMsgHandler.msgProcessing(aiChatMessageVo, msg, printWriter, historyMsg);
							
							// For a clarifying node, an extra success message with empty content
							// and the same request and session ids is written after the handled
							// message.
							if(aiChatMessageVo.isClarifyingNode()){
								AiChatMessageVO aiChatMessageVO = new AiChatMessageVO();
						        aiChatMessageVO.setContent("");
						        aiChatMessageVO.setRequestId(aiChatMessageVo.getRequestId());
						        aiChatMessageVO.setSessionId(aiChatMessageVo.getSessionId());
								AIMsssageHelper.writedata(AIMsssageHelper.buildSuccessMsg(aiChatMessageVO), printWriter);
							}
							
							//最后一段数据
							if (aiChatMessageVo.getIsFinish()){
								break;
							}
						}
						
					}
				} else {
					// Any non-200 status logs the body and ends with the chat interface error.
					log.error("sse-call-error:{}",EntityUtils.toString(entity,"UTF-8"));
					throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_INTERFACE_ERROR.getErrorCode(),CBIErrorEnum.CHAT_INTERFACE_ERROR.getMessage()));
				}
			}
		} catch (Exception exception) {
			log.error("syncStream-error:{}", exception.getMessage(), exception);
			if (exception instanceof KDBizException) {
				throw (KDBizException) exception;
			}
			throw new KDBizException(new ErrorCode(CBIErrorEnum.SERVICE_ERROR.getErrorCode(),CBIErrorEnum.SERVICE_ERROR.getMessage()));
		} finally {
			post.releaseConnection();
			chatRecordModel.setAnswerEndTime(new Date());
			chatRecordModel.setAnsContent(historyMsg.toString());
			super.asyncChatRecord(chatRecordModel);
		}
	}

	/**
	 * 停止对话
	 */
	@Override
	public void chatStop(AiChatMessageVO aiChatMessageVo) {
		try {
			// The streaming loop sees this flag within about 1.5 s of its next non-blank line and
			// breaks.
			if(aiChatMessageVo.getStop()){
				AiChatCacheHelper.addStopRequest(aiChatMessageVo.getRequestId());
				asyncUpdateStopTimeWhenNotAnswer(aiChatMessageVo.getRequestId());
			}
			
	        JSONObject authConfig = aiChatMessageVo.getAuthConfig();
	        // Uses the remote session id plus the trace id cached by chat under the local session
	        // id.
	        Map<String, Object> params = MapUtils.of(
	        		"sessionId",aiChatMessageVo.getAiSessionId(),
	        		"sseRequestTraceId",AiChatCacheHelper.getAiSessionTraceId(aiChatMessageVo.getSessionId()));
	        remoteCall(aiChatMessageVo,authConfig,AGENT_CHAT_STOP,params);
			log.info("AiAssistantChatServiceImpl chatStop-requestId:{}", aiChatMessageVo.getRequestId());
		} catch (Exception exception) {
			// Failures are only logged, so a stop request never throws to the caller.
			log.error("AiAssistantChatServiceImpl chatStop-requestId:{}-error:{}", aiChatMessageVo.getRequestId(), exception);
		}
	}

	@Override
	public void feedbacks(Map<String, Object> params,JSONObject authConfig) {
		// The method itself starts no thread; the feedback post runs in the calling thread.
		asyncAgentFeedback(params, authConfig);
	}
	
	private void checkErrorData(String line, AiChatMessageVO aiChatMessageVo) {
		if (!line.startsWith("data:")) {
			log.error("strem data error :{}", line);
            JSONObject obj = (JSONObject) JacksonUtil.fromJson(line, JSONObject.class);
            isResponseError("",obj, aiChatMessageVo.getRequestId(), "", aiChatMessageVo.getAssistantId(),null);
        }
	}
	/**
	 * 新建对话检查是否支持对话，如果权限未挂载技能项则无法新建对话
	 * @param object 调用接口返回结果
	 */
	protected void checkCreateSessionError(JSONObject object) { 
		//权限未挂载技能，无法新建session
		JSONArray skills = object.getJSONObject("data").getJSONArray("skills");
		if(skills==null || skills.isEmpty()){
			throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_ASSISTANT_ERROR.getErrorCode(),CBIErrorEnum.CHAT_ASSISTANT_ERROR.getMessage()));
		}
	}
	
	/**
	 * sse对话请求header信息
	 */
	private Map<String, String> getHeaders(JSONObject authConfig,AiChatMessageVO aiChatMessageVo) {
		Map<String, String> headers =  getCommonHeader(authConfig,aiChatMessageVo.getRequestId());
		// Asks proxies not to buffer or cache the stream and passes the current trace id.
		headers.put("proxy_buffering", "off");
		headers.put("proxy_cache", "off");
		headers.put("Traceid", RequestContext.get().getTraceId());
		return headers;
	}
	
	/**
	 * 远程调用封装
	 */
	protected Object remoteCall(AiChatMessageVO aiChatMessageVo,JSONObject authConfig,String urlSuffix,Map<String,Object> body) {
		String requestId = aiChatMessageVo.getRequestId();
		Map<String, String> headers = getCommonHeader(authConfig,requestId);
		
		String bodyParams = JSONObject.toJSONString(body);
		
		String url = getAgentAiHttpUrlWithAssistId(urlSuffix, authConfig,headers);
		log.info("HttpClientUtil.postJson-url:{}"+"params:{} ",url,bodyParams);
		String result = OkHttpUtil.post(url, bodyParams, headers);
		// Logs at most the first 500 characters of the reply.
		log.info("ai-result-remoteCall-requestId:{}-:{}",requestId,result.substring(0, result.length()>500?500:result.length()));
		JSONObject obj = JSONObject.parseObject(result);
		isResponseError(url,obj, requestId, result, aiChatMessageVo.getAssistantId(),headers);
		return obj;
	}

	protected void isResponseError(String url, JSONObject obj, String requestId, String result, String assistantId,Map<String,String> header) {
		// && binds tighter than ||, so the reply fails only when it is null or status is present
		// and false; a missing status passes.
		if (obj == null || obj.getBoolean("status")!=null && !obj.getBoolean("status")) { 
			// The short id prefixes the error log so one failure can be found in the logs.
			String sid = ShortIdUtil.getSid();
			// 打印非预期结果日志
			String msg = String.format(
					"%s:AI远程调用失败%n url:%s%n header:%s%n requestId:%s%n assistantId:%s%n header:%s%n response:%s ",
					sid, url, null, requestId, assistantId, header, result);
			log.error(msg);
			// 优化人性化提示
			if (obj != null && StringUtils.isNotEmpty(obj.getString("errorCode"))
					&& aiAgentErrors.contains(obj.getString("errorCode"))) {
				CBIErrorEnum cmappErrorEnum = aiAgentError(obj.getString("errorCode"));
				throw new KDBizException(
						new ErrorCode(cmappErrorEnum.getErrorCode(), cmappErrorEnum.getMessage()));
			} else {
				throw new KDBizException(
						new ErrorCode(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), CBIErrorEnum.SERVICE_ERROR.getMessage()));
			}
		}
	}
	
	/**
	 * sse对话请求的参数体
	 */
	protected Map<String,Object> getChatBody(AiChatMessageVO aiChatMessageVo,JSONObject assistantInfo){
		Map<String, Object> body = new HashMap<>();
		Map<String,Object> extendParams = new HashMap<>();
		String messageInputType = dealWithMessageInputType(aiChatMessageVo.getExtend());
		extendParams.put("messageInputType", messageInputType);
		// putAll runs after the normalized type is added, so a messageInputType already in extend
		// replaces it; the default matters only when extend has none.
		extendParams.putAll(aiChatMessageVo.getExtend());
		// cbi_data holds a JSON snapshot of the map taken before this key is added, so the
		// snapshot does not contain itself.
		extendParams.put(CBI_DATA , JSONObject.toJSONString(extendParams));
		
		body.put("sessionId", aiChatMessageVo.getSessionId());
		body.put("chatTraceId", RequestContext.get().getTraceId());
		// The remote message is {query: content, inputParams: extendParams}.
		body.put("message", MapUtils.of("query", aiChatMessageVo.getContent(), AGENT_INPUT_PARAMS, extendParams));
		
		return body;
	}
	
	// messageType
	public String dealWithMessageInputType(Map<String, Object> extend) {
		// With no messageInputType in extend the Text code is used; otherwise the value is looked
		// up by code.
		String inputType = GptMessageInputTypeEnum.Text.getCode();
		if(extend.get("messageInputType")!=null){
			String messageType = String.valueOf(extend.get("messageInputType"));
			inputType = GptMessageInputTypeEnum.findByCode(messageType).getCode();
		}
		return inputType;
	}
	
	/**
	 * 反馈信息
	 */
	private void asyncAgentFeedback(Map<String, Object> params,JSONObject authConfig) {
		try {
			String requestId = (String) params.get("requestId");

			ChatRecordModel imRecord = ChatRecordMapper.queryByRequestId(requestId);
			// Feedback for an unknown request id is dropped without a call.
			if (imRecord == null) {
				return;
			}
			String type = (String) params.get("type");
			// Maps type "0" to 1, "1" to 2, and "2" or "3" to 0; any other or null type leaves "",
			// which makes parseInt below throw, so no feedback is sent.
			String feedbacktype = "";
			if (StringUtil.equals(type, "0")) {
				feedbacktype = "1";
			} else if (StringUtil.equals(type, "2") || StringUtil.equals(type, "3")) {
				feedbacktype = "0";
			} else if (StringUtil.equals(type, "1")) {
				feedbacktype = "2";
			}
			log.info("syncAI-imRecord:{}", JSONObject.toJSONString(imRecord));
			params.put("feedContent", params.get("content"));
			// feedType is the enum description when contentType matches a known feedback type,
			// else the raw contentType.
			if (params.get("contentType") != null) {
				FeedbackTypeEnum feedbackTypeEnum = FeedbackTypeEnum
						.getFeedbackType(String.valueOf(params.get("contentType").toString()));
				if (feedbackTypeEnum != null) {
					params.put("feedType", feedbackTypeEnum.getDesc());
				} else {
					params.put("feedType", params.get("contentType"));
				}
			}
			params.put("like", Integer.parseInt(feedbacktype));
			// Ids and answer text come from the stored record and replace any caller values under
			// the same keys.
			params.put("monitorTraceId", imRecord.getTraceId());
			params.put("messageId", imRecord.getRequestId());
			params.put("message", imRecord.getAnsContent());
			params.put("chatSessionId", imRecord.getAiSessionId());
			params.put("assistantId", imRecord.getAssistantId());
			params.put("phone", Base64.getEncoder().encodeToString(authConfig.getString("phone").getBytes(StandardCharsets.UTF_8)));
			params.put("userName", authConfig.getString("userName"));
			params.put("feedbackSource","COSMIC_APP");
			Map<String, String> headers = getCommonHeader(authConfig,imRecord.getRequestId());
			String url = getAgentAiHttpUrlWithAssistId(AGENT_FEED_BACK, authConfig,headers);
			String bodyParam = JSONObject.toJSONString(params);
			log.info("imFeedback-params:{}", bodyParam);
			OkHttpUtil.post(url, bodyParam, headers);
		} catch (Exception e) {
			// Every failure is only logged; the caller never sees it.
			log.error("imFeedback-asyncAI-error:{}", e.getMessage(), e);
		}
	}

}
