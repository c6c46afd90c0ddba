/*
 * Carries one detail-configuration entry row: its own id, the id of the entry it belongs to, a
 * config name and a short name. It is either built empty and filled through setters, or built all
 * at once with the four-argument constructor. toString prints all four fields for logging.
 */
package kd.ai.chatbi.common.entity;

/**
 * 数据表格梳理页面-数据展示设置-明细配置placer分录DTO类
 */
public class DataShowConfigEntryDTO{
    private Long id;
    /**
     * entryentity分录id
     */
    private Long entryId;
    /**
     * 标识
     */
    private String configName;
    /**
     * 用途
     */
    private String configShortName;

    public DataShowConfigEntryDTO() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getConfigShortName() {
        return configShortName;
    }

    public void setConfigShortName(String configShortName) {
        this.configShortName = configShortName;
    }

    /**
     * The arguments are taken in order id, entryId, configName, configShortName; both ids are
     * Long, so swapping them still compiles.
     */
    public DataShowConfigEntryDTO(Long id, Long entryId, String configName, String configShortName) {
        this.id = id;
        this.entryId = entryId;
        this.configName = configName;
        this.configShortName = configShortName;
    }

    @Override
    public String toString() {
        // The strings are wrapped in single quotes but the ids are not, and null fields print as
        // null, e.g. DataShowConfigEntryDTO{id=1, entryId=null, configName='a',
        // configShortName='b'}.
        return "DataShowConfigEntryDTO{" +
                "id=" + id +
                ", entryId=" + entryId +
                ", configName='" + configName + '\'' +
                ", configShortName='" + configShortName + '\'' +
                '}';
    }
}
