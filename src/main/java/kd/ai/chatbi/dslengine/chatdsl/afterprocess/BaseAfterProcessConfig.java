package kd.ai.chatbi.dslengine.chatdsl.afterprocess;

import java.io.Serializable;

import kd.ai.chatbi.dslengine.common.ProcessTypeEnum;

/**
 * One post-processing step of a query's DataSet; the type picks the process that runs it.
 */
public abstract class BaseAfterProcessConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract ProcessTypeEnum getProcessType();
}
