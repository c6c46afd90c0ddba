/*
 * Holds one serializable display setting: a numeric id, a name, a short name and a sequence
 * number.
 */
package kd.ai.chatbi.common.vo;

import java.io.Serializable;

/**
 * 展示配置
 */
public class ShowConfigVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * id and seq are primitives, so when unset they read as 0, not null.
     */
    private int id;
    private String name;
    private String shortName;
    private int seq;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
