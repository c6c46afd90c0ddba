/*
 * Holds one long-text value together with where it is stored: database key, table, column, text
 * type, encoding, and the primary-key columns that locate its row. These are bound to XML
 * attributes and elements through JAXB, and only annotated fields take part in binding. colType
 * follows texttype, set by setTexttype in code and by afterUnmarshal when read from XML. setTable
 * and setTexttype reject bad input with KDException, but values read from XML are written to the
 * fields directly and skip those checks.
 */
package kd.ai.chatbi.common.entity;

import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 长文本数据，用于描述长文本存储配置及数据。
 */
@XmlAccessorType(XmlAccessType.NONE)
public class LongTextData {
    @XmlAttribute(name = "dbkey")
    private String dbKey;
    @XmlAttribute(name = "tablename")
    private String table;
    /**
     * 长文本存储的字段名称
     */
    @XmlAttribute(name = "colname")
    private String colname;
    /**
     * 类型：nclob、xml和blob
     */
    @XmlAttribute(name = "texttype")
    private String texttype;
    /**
     * 指定字符集编码。
     */
    @XmlAttribute(name = "textencode")
    private String textencode;

    /**
     * Not bound to XML; set by setTexttype, or derived from texttype after unmarshalling.
     */
    private int colType;

    /**
     * 用于定位长文本所属行，记录主键信息
     */
    @XmlElementWrapper(name = "pkcols")
    @XmlElement(name = "pkcol")
    private List<PKColumn> pkColumns;

    /**
     * 长文本数据内容。
     */
    @XmlElement(name = "data")
    private String data;

    /**
     * 获取数据库键。
     *
     * @return 数据库键。
     */
    public String getDbKey() {
        return dbKey;
    }

    /**
     * 设置数据库键。
     *
     * @param dbkey 数据库键。
     */
    public void setDbKey(String dbkey) {
        this.dbKey = dbkey;
    }

    /**
     * 获取表名。
     *
     * @return 表名。
     */
    public String getTable() {
        return table;
    }

    /**
     * 设置表名。
     *
     * @param table 表名，需要确保合法性。
     * @throws KDException 如果表名为非法标识符，则抛出异常。
     */
    public void setTable(String table) {
        // 检查表名是否合法
        if (!StringUtils.isJavaIdentifier(table)) {
            // This check runs only through the setter; JAXB writes the annotated field directly,
            // so a table name read from XML is not checked.
            throw new KDException(BosErrorCode.variableNotValid, table, ResManager.loadKDString("非法标识符。", "PreInsLongTextData_0", "bos-business-dao"));
        }
        this.table = table;
    }

    /**
     * 获取列名。
     *
     * @return 列名。
     */
    public String getColname() {
        return colname;
    }

    /**
     * 设置列名。
     *
     * @param colname 列名。
     */
    public void setColname(String colname) {
        this.colname = colname;
    }

    /**
     * 获取文本类型。
     *
     * @return 文本类型。
     */
    public String getTexttype() {
        return texttype;
    }

    /**
     * 设置文本类型。
     *
     * @param texttype 文本类型，支持"nclob"、"xml"和"blob"类型。
     * @throws KDException 如果类型无效，则抛出异常。
     */
    public void setTexttype(String texttype) {
        // 根据文本类型设置对应的colType
        if ("nclob".equalsIgnoreCase(texttype)) {
            // These codes must stay the same as the ones in afterUnmarshal, which repeats this
            // mapping.
            this.colType = 8;
        } else if ("xml".equalsIgnoreCase(texttype)) {
            this.colType = 15;
        } else if ("blob".equalsIgnoreCase(texttype)) {
            this.colType = 6;
        } else {
            // 如果类型无效，则抛出异常
            throw new KDException(BosErrorCode.variableNotValid, ResManager.loadKDString("类型无效，仅支持nclob和xml类型", "PreInsLongTextData_1", "bos-business-dao"));
        }
        // texttype is stored only after a match, so a rejected value, including null, leaves the
        // earlier texttype and colType unchanged.
        this.texttype = texttype;
    }

    /**
     * 获取主键列。
     *
     * @return 主键列。
     */
    public List<PKColumn> getPkCols() {
        // Returns the stored list reference, which may be null if no pkcols element was read or
        // set.
        return pkColumns;
    }

    /**
     * 设置主键列。
     *
     * @param pkcol 主键列。
     */
    public void setPkCol(List<PKColumn> pkcol) {
        this.pkColumns = pkcol;
    }

    /**
     * 获取数据。
     *
     * @return 数据。
     */
    public String getData() {
        return data;
    }

    /**
     * 设置数据。
     *
     * @param data 数据。
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * 获取内部列类型，由texttype解析而来。
     *
     * @return 内部列类型。
     */
    public int getColType() {
        return colType;
    }

    /**
     * JAXB calls this callback after filling the fields. Because texttype arrives through the
     * field, colType is derived here; an unknown or missing texttype leaves colType at 0 without
     * throwing, unlike setTexttype.
     */
    private void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
        if ("nclob".equalsIgnoreCase(texttype)) {
            this.colType = 8;
        } else if ("xml".equalsIgnoreCase(texttype)) {
            this.colType = 15;
        } else if ("blob".equalsIgnoreCase(texttype)) {
            this.colType = 6;
        }
    }

    /**
     * 获取文本编码。
     *
     * @return 文本编码。
     */
    public String getTextencode() {
        return textencode;
    }

    /**
     * 设置文本编码。
     *
     * @param textencode 文本编码。
     */
    public void setTextencode(String textencode) {
        this.textencode = textencode;
    }

}
