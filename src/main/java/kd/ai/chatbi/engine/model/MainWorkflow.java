/*
 * A bean of the main workflow entry: its identifiers, the file name its content comes from, and
 * its tool entries, with the content filled in later through setContent.
 */
package kd.ai.chatbi.engine.model;

import java.util.List;

/**
 * The preset main workflow of workflow_config.yaml. The content is read from workflow/&lt;fileName&gt;.
 */
public class MainWorkflow {
    private String id;
    private String name;
    private String code;
    private String fileName;
    /**
     * Null until setTools runs.
     */
    private List<ToolConfig> tools;
    /**
     * The class is not Serializable, so transient matters only to serializers that check the
     * modifier; content is set apart from the bound fields.
     */
    private transient String content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public List<ToolConfig> getTools() {
        return tools;
    }

    public void setTools(List<ToolConfig> tools) {
        this.tools = tools;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
