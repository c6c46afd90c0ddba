/*
 * Describes one field shown on a multi-intention card: the field, its selector type, a tag text
 * and the options to pick from. The class is Serializable, so writing an instance out also needs
 * every OptionDTO in options to be Serializable.
 */
package kd.ai.chatbi.common.vo;

import kd.ai.chatbi.sdk.cui.multiIntention.dto.OptionDTO;
import java.io.Serializable;
import java.util.List;

/**
 * 多意图卡片字段
 */
public class IntentionFieldVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;
    // DateRangeSelect / SingleSelect / MutiSelect
    private String type;
    private String tagText;
    /**
     * setOptions stores the list it is given, not a copy, so later changes to that list show
     * through getOptions.
     */
    private List<OptionDTO> options;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTagText() {
        return tagText;
    }

    public void setTagText(String tagText) {
        this.tagText = tagText;
    }

    public List<OptionDTO> getOptions() {
        return options;
    }

    public void setOptions(List<OptionDTO> options) {
        this.options = options;
    }
}
