/*
 * ORDER BY clause. The sort items are copied into an unmodifiable list, so they keep the order in
 * which they were given.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class OrderBy extends Node {

    private final List<SortItem> sortItems;

    public OrderBy(Optional<NodeLocation> location, List<SortItem> sortItems) {
        super(location);
        this.sortItems = Collections.unmodifiableList(new ArrayList<>(sortItems));
    }

    public List<SortItem> getSortItems() {
        return sortItems;
    }
}
