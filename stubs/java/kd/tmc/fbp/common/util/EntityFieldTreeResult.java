// Stand-in for the treasury suite's shared field-tree result.
package kd.tmc.fbp.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class EntityFieldTreeResult {

    /** Flat nodes, each parent before its children; the first is the entity itself. */
    private final List<TreeNode> nodes = new ArrayList<>();
    /** Ids of the nodes that are not fields (the entity, its entries). */
    private final Set<String> nonFields = new HashSet<>();

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public Set<String> getNonFields() {
        return nonFields;
    }
}
