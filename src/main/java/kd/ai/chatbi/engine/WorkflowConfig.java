/*
 * Loads the workflow configuration YAML from the classpath into a WorkflowConfigData model and
 * fills in the text of the main workflow file and each tool workflow file it names. A single
 * lazily created instance holds the loaded data, and loading runs when the instance is created and
 * again whenever the config path is changed. Lookups then answer by workflow id or tool code from
 * that in-memory data, returning null when data or entries are absent. Preset workflow content is
 * served from these files instead of from stored records.
 */
package kd.ai.chatbi.engine;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import kd.ai.chatbi.engine.model.MainWorkflow;
import kd.ai.chatbi.engine.model.ModelConfig;
import kd.ai.chatbi.engine.model.ToolConfig;
import kd.ai.chatbi.engine.model.WorkflowConfigData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * 工作流配置类
 * 负责加载和管理工作流配置文件
 */
public class WorkflowConfig {
    public static final Log logger = LogFactory.getLog(WorkflowConfig.class);
    
    /**
     * 配置文件路径，相对于类路径
     */
    private String configPath = "workflow/workflow_config.yaml";
    
    /**
     * 配置数据
     */
    private WorkflowConfigData configData;
    
    /**
     * 单例模式实例
     */
    private static class SingletonHolder {
        /**
         * The holder class is only initialized on the first getInstance call, which makes creation
         * lazy and thread-safe through class initialization; if loading throws here, that first
         * call fails with ExceptionInInitializerError and later calls with NoClassDefFoundError.
         */
        private static final WorkflowConfig INSTANCE = new WorkflowConfig();
    }
    
    /**
     * 私有构造函数，防止外部实例化
     */
    private WorkflowConfig() {
        loadConfig();
    }
    
    /**
     * 获取单例实例
     * 
     * @return WorkflowConfig实例
     */
    public static WorkflowConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * 获取配置文件路径
     * 
     * @return 配置文件路径
     */
    public String getConfigPath() {
        return configPath;
    }
    
    /**
     * 设置配置文件路径
     * 
     * @param configPath 配置文件路径
     */
    public void setConfigPath(String configPath) {
        this.configPath = configPath;
        // The path is assigned before loading, so if loading throws, the new path stays set, the
        // RuntimeException reaches the caller and configData keeps whatever it held before.
        loadConfig();
    }
    
    /**
     * 加载配置文件
     */
    private void loadConfig() {
        try {
            // SnakeYAML is bound to WorkflowConfigData so the document maps straight onto the
            // model classes.
            Yaml yaml = new Yaml(new Constructor(WorkflowConfigData.class, new LoaderOptions()));
            try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(configPath)) {
                if (inputStream == null) {
                    throw new RuntimeException("Configuration file not found: " + configPath);
                }
                // File contents are loaded right after parsing, so every later lookup sees the
                // content fields already filled.
                configData = yaml.load(inputStream);
                loadWorkFlowContent();
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to load workflow config: " + configPath, e);
        }
    }

    private void loadWorkFlowContent(){
        //加载预置主工作流文件内容
        if(configData == null || configData.getMainworkflow() == null || configData.getMainworkflow().getTools() == null){
            return;
        }
        // A missing or unreadable workflow file is only logged, leaving its content null, so one
        // bad file does not stop the rest from loading.
        try {
            String content = readFileContent(configData.getMainworkflow().getFileName());
            configData.getMainworkflow().setContent(content);
        }catch (Exception e){
            logger.error("Failed to load workflow file: " + configData.getMainworkflow().getFileName() +", " + e.getMessage());
        }
        //加载预置工具工作流
        for(ToolConfig tool : configData.getMainworkflow().getTools()){
            try {
                String content = readFileContent(tool.getFileName());
                tool.setContent(content);
            }catch (Exception e){
                logger.error("Failed to load tool file: " + tool.getFileName()+", " + e.getMessage());
            }
        }
    }
    
    /**
     * 获取配置数据
     * 
     * @return 配置数据
     */
    public WorkflowConfigData getConfigData() {
        return configData;
    }
    
    /**
     * 获取主工作流配置
     * 
     * @return 主工作流配置
     */
    public MainWorkflow getMainWorkflow() {
        return configData != null ? configData.getMainworkflow() : null;
    }
    
    /**
     * 获取模型配置列表
     * 
     * @return 模型配置列表
     */
    public List<ModelConfig> getModels() {
        return configData != null ? configData.getModels() : null;
    }
    
    /**
     * 根据工具代码获取工具配置
     * 
     * @param code 工具代码
     * @return 工具配置
     */
    public ToolConfig getToolByCode(String code) {
        // Returns the first tool whose code equals the argument, or null; code must not be null
        // once a tool list is present, because code.equals is called on it.
        if (configData != null && configData.getMainworkflow() != null && 
            configData.getMainworkflow().getTools() != null) {
            return configData.getMainworkflow().getTools().stream()
                    .filter(tool -> code.equals(tool.getCode()))
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }
    
    /**
     * 读取工作流文件内容
     * 
     * @param fileName 文件名
     * @return 文件内容
     */
    public String readFileContent(String fileName) {
        try {
            // 构建工作流文件路径
            String filePath = "workflow/" + fileName;
            try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream(filePath)) {
                if (inputStream == null) {
                    throw new RuntimeException("Workflow file not found: " + filePath);
                }

                // 读取文件内容
                Scanner scanner = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to read workflow file: " + fileName, e);
        }
    }
    
    /**
     * 获取预置工作流内容
     * 
     * @param workflowId 工作流ID
     * @return 工作流内容，如果不是预置工作流则返回null
     */
    public String getPresetWorkflowContent(String workflowId) {
        try {
            if (configData == null || configData.getMainworkflow() == null || workflowId == null) {
                return null;
            }
            
            // 检查主工作流
            MainWorkflow mainworkflow = configData.getMainworkflow();
            // The main workflow is checked before the tools, so if a tool shared the main id the
            // main content would be returned.
            if (workflowId.equals(mainworkflow.getId())) {
                return mainworkflow.getContent();
            }
            
            // 检查工具工作流
            List<ToolConfig> tools = mainworkflow.getTools();
            // Any exception here, including a main workflow with no tool list, is logged and turns
            // into null.
            for (ToolConfig tool : tools) {
                if (workflowId.equals(tool.getId())) {
                    return tool.getContent();
                }
            }
            
            return null;
        } catch (Exception e) {
            logger.error("Failed to get preset workflow content: " + workflowId, e);
            return null;
        }
    }
    
    /**
     * 判断是否为预置工作流
     * 
     * @param workflowId 工作流ID
     * @return 是否为预置工作流
     */
    public boolean isPresetWorkflow(String workflowId) {
        // A configured id whose file failed to load has null content and therefore counts as not
        // preset.
        return getPresetWorkflowContent(workflowId) != null;
    }
}
