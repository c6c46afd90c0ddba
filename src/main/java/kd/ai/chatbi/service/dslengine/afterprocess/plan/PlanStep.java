/*
 * One pipeline stage: turns an input DataSet into an output one and describes itself.
 */
package kd.ai.chatbi.service.dslengine.afterprocess.plan;

import java.io.Serializable;

import kd.bos.algo.DataSet;

interface PlanStep extends Serializable {
	DataSet execute(DataSet input) throws Exception;
    String getDescription();
}
