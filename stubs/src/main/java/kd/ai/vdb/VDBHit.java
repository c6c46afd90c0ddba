// Stand-in for a search hit of the vector-database library.
package kd.ai.vdb;

public class VDBHit {

    private final VDBDocument document;

    private final float score;

    public VDBHit(VDBDocument document, float score) {
        this.document = document;
        this.score = score;
    }

    public VDBDocument getDocument() {
        return document;
    }

    public float getScore() {
        return score;
    }
}
