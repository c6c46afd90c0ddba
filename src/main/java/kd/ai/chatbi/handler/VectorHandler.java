/*
 * Filter hooks for metric and dimension vector results. Both default to returning the input list
 * unchanged.
 */
package kd.ai.chatbi.handler;

import java.util.List;

import kd.ai.chatbi.recallengine.vector.entity.VectorResult;

public interface VectorHandler {

    default List<VectorResult> filterMetricVector(List<VectorResult> vectorResults){
        return vectorResults;
    }

    default List<VectorResult> filterDimensionVector(List<VectorResult> vectorResults){
        return vectorResults;
    }
}
