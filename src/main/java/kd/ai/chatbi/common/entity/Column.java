/*
 * Describes one column for XML binding: with access type NONE, only the annotated name and type
 * become attributes, and index is set only in code. setName rejects any name that is not a valid
 * Java identifier by throwing a KDException with a localized message.
 */
package kd.ai.chatbi.common.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

@XmlAccessorType(XmlAccessType.NONE)
public class Column {

    /**
     * JAXB writes this annotated field directly, so names read from XML skip the identifier check
     * in setName.
     */
    @XmlAttribute (name = "name")
    private String name;
    @XmlAttribute (name = "type")
    private int type;
    private int index;
    private static final String BOS_BUSINESS_DAO = "bos-business-dao";


    public String getName() {
        return name;
    }
    public void setName(String name) {
        // For example, order_no passes, while 1col or a name containing a space throws.
        if (!StringUtils.isJavaIdentifier(name)) {
            throw new KDException(BosErrorCode.variableNotValid, name, ResManager.loadKDString("非法标识符。",
                    "PreInsLongTextData_0", BOS_BUSINESS_DAO, new Object[0]));
        }
        this.name = name;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }
}
