/*
 * SELECT list together with its DISTINCT flag. The items are copied into an unmodifiable list, so
 * later changes to the caller's list do not reach the node.
 */
package kd.ai.chatbi.sqlengine.sql.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class Select extends Node {

    private final boolean distinct;
    private final List<SelectItem> selectItems;

    public Select(boolean distinct, List<SelectItem> selectItems) {
        this(Optional.empty(), distinct, selectItems);
    }

    public Select(Optional<NodeLocation> location, boolean distinct, List<SelectItem> selectItems) {
        super(location);
        this.distinct = distinct;
        // The copy keeps the items in their given order, which is the column order of the select
        // list.
        this.selectItems = Collections.unmodifiableList(new ArrayList<>(selectItems));
    }

    public boolean isDistinct() {
        return distinct;
    }

    public List<SelectItem> getSelectItems() {
        return selectItems;
    }
}
