// Stand-in for the treasury suite's shared field-tree builder (fields from the entity's metadata).
package kd.tmc.fbp.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class EntityTreeUtil {

    /** The entity node, then one node per header field and, when asked, per entry and entry field ("entry.field"). */
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        EntityFieldTreeResult result = new EntityFieldTreeResult();
        MainEntityType type = option.getEntityType();
        String root = type.getName();
        result.getNodes().add(new TreeNode("", root, root));
        result.getNonFields().add(root);
        for (IDataEntityProperty prop : type.getProperties()) {
            if (!(prop instanceof EntryProp)) {
                addField(result, option, root, "", prop);
            } else if (option.isReadEntryEntity()) {
                String entry = prop.getName();
                result.getNodes().add(new TreeNode(root, entry, prop.getDisplayName().toString()));
                result.getNonFields().add(entry);
                for (IDataEntityProperty field : ((EntryProp) prop).getItemType().getProperties()) {
                    addField(result, option, entry, entry + ".", field);
                }
            }
        }
        return result;
    }

    private static void addField(EntityFieldTreeResult result, EntityFieldTreeOption option, String parent, String prefix,
            IDataEntityProperty prop) {
        if (option.getFieldType() == null || option.getFieldType().isInstance(prop)) {
            result.getNodes().add(new TreeNode(parent, prefix + prop.getName(), prop.getDisplayName().toString()));
        }
    }

    /** Joins the flat nodes under their parents; returns the entity node. */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        Map<String, TreeNode> byId = new HashMap<>();
        TreeNode root = null;
        for (TreeNode node : nodes) {
            byId.put(node.getId(), node);
            TreeNode parent = byId.get(node.getParentid());
            if (parent == null) {
                root = root == null ? node : root;
            } else {
                parent.addChild(node);
            }
        }
        return root;
    }
}
