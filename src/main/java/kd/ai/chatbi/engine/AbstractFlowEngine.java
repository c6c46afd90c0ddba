/*
 * Base for flow runners. When the class loads, it creates a shared thread pool for flow execution
 * and registers the engine's defaults: the LLM node class, the "database" conversation storage,
 * and the URL and DEFAULT HTTP rule nodes. Subclasses call defaultLlmConfig to build a fallback
 * model configuration from ChatBiConfig values. They call loadYamlFromDb to get a flow definition,
 * either from the stored workflow for an id or from a classpath resource.
 */
package kd.ai.chatbi.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.engine.aicc.node.AiccLLMNode;
import kd.ai.chatbi.engine.http.ChatSSEPushHttpNode;
import kd.ai.chatbi.engine.http.HttpToMServiceNode;
import kd.ai.chatbi.engine.storage.DatabaseConversationStorage;
import kd.ai.chatbi.flowengine.api.FlowEngine;
import kd.ai.chatbi.flowengine.api.LLMConfig;
import kd.ai.chatbi.flowengine.conversation.ConversationStorageFactory;
import kd.ai.chatbi.flowengine.nodes.NodeType;
import kd.ai.chatbi.flowengine.nodes.NodeTypeClassesMapping;
import kd.ai.chatbi.flowengine.nodes.httprequest.HttpRequestNodeFactory;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

public abstract class AbstractFlowEngine {

  private static final Log log = LogFactory.getLog(AbstractFlowEngine.class);

  /**
   * Shared by every subclass instance. It is created once in the static block with 4 and 64 as its
   * thread bounds and is passed to the flow engine to run flows.
   */
  protected static ExecutorService ChatFlowThreadPool;

  static {
    int maxThread = 64;
    ChatFlowThreadPool = ThreadPools.newCachedExecutorService(
        "chatbi_flow_ThreadPool", 4, maxThread);

    // 注册 LLM 类型的默认执行类
    NodeTypeClassesMapping.updateVersionMap(NodeType.LLM, AiccLLMNode.class,
        "1");

    // 注册数据库会话存储存储实现
    ConversationStorageFactory.registerStorage("database", new DatabaseConversationStorage());

    // 注册默认http流式推送http实现
    HttpRequestNodeFactory.registerRuleHttpNode(HttpRequestNodeFactory.HttpRuleNodeType.URL, new ChatSSEPushHttpNode());;
    HttpRequestNodeFactory.registerRuleHttpNode(HttpRequestNodeFactory.HttpRuleNodeType.DEFAULT, new HttpToMServiceNode());;

  }

  /**
   * Reads the stream as UTF-8 and appends "\n" after every line, so "a\r\nb" becomes "a\nb\n" and
   * an empty stream gives "". The reader, and with it the stream, is closed before returning.
   */
  private String getString(InputStream inputStream) throws IOException {
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(inputStream, "UTF-8"))) {
      StringBuilder content = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        content.append(line).append("\n");
      }
      return content.toString();
    }
  }

  protected LLMConfig defaultLlmConfig() {
    log.info("default_number:{}",ChatBiConfig.getConfigValue("cbi_aicc_llm_default_number",""));
    String defaultNumber = ChatBiConfig.getConfigValue("cbi_aicc_llm_default_number", "");
    String defaultModel =ChatBiConfig.getConfigValue("cbi_aicc_llm_default_model", "");
    // Each setting falls back to its default when unset. A non-numeric timeout or max-token value
    // makes parseLong or parseInt throw NumberFormatException.
    String defaultModelTimeout = ChatBiConfig.getConfigValue("cbi_aicc_llm_default_model_timeout", "30000");
    String maxToken = ChatBiConfig.getConfigValue("cbi_aicc_llm_default_model_maxtoken", "4096");
    LLMConfig llmConfig = new LLMConfig(defaultNumber, defaultModel, Long.parseLong(defaultModelTimeout));
    llmConfig.setMaxToken(Integer.parseInt(maxToken));
    return llmConfig;
  }

  protected String loadYamlFromDb(String workflowId,String yamlFile) {
    String flowContent;
    // A non-blank workflow id always takes precedence. The content comes from the stored workflow,
    // and a blank result is an error with no fallback to the resource file.
    if (!StringUtils.isBlank(workflowId)) {
      flowContent = WorkflowManagerService.getWorkflowContentByWorkflowId(workflowId);
      if (StringUtils.isBlank(flowContent)) {
        String errMsg = "load difyYamlFile from database error: empty" ;
        log.error(errMsg);
        throw new KDBizException(errMsg);
      }
    } else {
      // The path is resolved relative to the FlowEngine class, so a name without a leading slash
      // is looked up in that class's package. A missing resource or a read failure is raised as
      // KDBizException.
      try (InputStream in = FlowEngine.class.getResourceAsStream(yamlFile)) {
        if (in == null) {
          String errMsg = "load difyYamlFile from database error: resource not found" ;
          log.error(errMsg);
          throw new KDBizException(errMsg);
        } else {
          flowContent = getString(in);
        }
      } catch (IOException e) {
        String errMsg = "load difyYamlFile from database error: " + e.getMessage();
        log.error(errMsg, e);
        throw new KDBizException(errMsg);
      }
    }
    return flowContent;
  }
}
