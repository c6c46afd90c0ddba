// Stand-in for a document of the vector-database library: id, vector, text and scalar fields.
package kd.ai.vdb;

import java.util.HashMap;
import java.util.Map;

public class VDBDocument {

    private String id;

    private float[] vector;

    /**
     * Text used by full-text search.
     */
    private String text;

    private Map<String, Object> fields = new HashMap<>();

    public VDBDocument() {
    }

    public VDBDocument(String id, float[] vector, String text, Map<String, Object> fields) {
        this.id = id;
        this.vector = vector;
        this.text = text;
        this.fields = fields;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public float[] getVector() {
        return vector;
    }

    public void setVector(float[] vector) {
        this.vector = vector;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }
}
