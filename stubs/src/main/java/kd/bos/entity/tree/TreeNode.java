// Stand-in for the host platform's tree node: id, text and children, serialised as JSON.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds an id, a text and a child list that starts empty.
 */
public class TreeNode {
    private String id;
    private String text;
    private List<TreeNode> children = new ArrayList<>();

    public TreeNode() {
    }

    public TreeNode(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }
}
