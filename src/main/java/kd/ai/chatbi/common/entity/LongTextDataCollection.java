/*
 * Serves as the JAXB root element xmldata, binding each LongTextData as a longtextdata child while
 * being itself the list that holds them.
 */
package kd.ai.chatbi.common.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 长文本数据集合
 */

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "xmldata")
public class LongTextDataCollection extends ArrayList<LongTextData> {
    private static final long serialVersionUID = 19905607475232273L;

    @XmlElement(name = "longtextdata")
    public List<LongTextData> getLongTextDataCollection() {
        // Returns this object, so the bound property and the collection are one list.
        return this;
    }

    public void setLongTextDataCollection(List<LongTextData> ltDatas) {
        // Appends rather than replaces, so calling it twice keeps the earlier entries.
        this.addAll(ltDatas);
    }
}
