/*
 * Empty node that carries only a location.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.Optional;

/**
 * A WITH clause. The parser never produces one (the logical SQL has none); queries pass it on
 * empty.
 */
public class With extends Node {

    public With(Optional<NodeLocation> location) {
        super(location);
    }
}
