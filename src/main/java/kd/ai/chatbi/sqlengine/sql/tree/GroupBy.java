/*
 * GROUP BY clause as a list of SimpleGroupBy elements. The constructor copies that list into an
 * unmodifiable one, so the node cannot change after it is built.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class GroupBy extends Node {

    private final List<SimpleGroupBy> groupingElements;

    public GroupBy(Optional<NodeLocation> location, List<SimpleGroupBy> groupingElements) {
        super(location);
        this.groupingElements = Collections.unmodifiableList(new ArrayList<>(groupingElements));
    }

    public List<SimpleGroupBy> getGroupingElements() {
        return groupingElements;
    }
}
