// Stand-in for the host platform's in-memory data set API: the kind of join.
package kd.bos.algo;

public enum JoinType {
    LEFT
}
