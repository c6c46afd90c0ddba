/*
 * Base for all events a run reports. It holds which workflow and run the event belongs to, the
 * flow type and the conversation. Subclasses add their own fields and are turned into JSON through
 * toJsonString.
 */
package kd.ai.chatbi.flowengine.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * An event of a run. flowId is the workflow id, or the tool node id for a sub-workflow run, whose
 * flowType is "tool".
 */
public abstract class Event {
    private String flowId;
    private String flowInstanceId;
    private String flowType;
    private String conversationId;

    /**
     * The simple class name, for example "MessageEvent". Because it is a getter, fastjson also
     * writes it as the eventType property.
     */
    public String getEventType() {
        return getClass().getSimpleName();
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getFlowInstanceId() {
        return flowInstanceId;
    }

    public void setFlowInstanceId(String flowInstanceId) {
        this.flowInstanceId = flowInstanceId;
    }

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String toJsonString() {
        // Disabling circular reference detection makes fastjson write a map or object that appears
        // twice in full, instead of as a "$ref" pointer that a reader would have to resolve.
        return JSON.toJSONString(this, SerializerFeature.DisableCircularReferenceDetect);
    }
}
