/*
 * JAXB-mapped primary key column whose name, type code and value are read from or written to XML
 * attributes.
 */
package kd.ai.chatbi.common.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * 长文本所属行的主键列
 */
@XmlAccessorType(XmlAccessType.NONE)
public class PKColumn {

    /**
     * Access type NONE means only the annotated fields are mapped, and each one becomes an XML
     * attribute, not an element.
     */
    @XmlAttribute(name = "name")
    private String name;
    // 列类型代码
    @XmlAttribute(name = "type")
    private int type;
    @XmlAttribute(name = "value")
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    /**
     * An absent type attribute leaves this int at 0 after unmarshalling, since a primitive cannot
     * be null.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
