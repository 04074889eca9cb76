package com.adobe.coldfusion.launcher;

import java.util.List;

import org.apache.jasper.xmlparser.TreeNode;

/**
 * A TreeNode that writes comments back: child nodes named ParserUtils.COMMENT_NAME_PLACEHOLDER
 * become XML comments, and the comments that stood before and after the root element are written
 * around it.
 */
public class TreeNodeWrapper extends TreeNode
{
    private List<String> commentsBefore;
    private List<String> commentsAfter;

    public TreeNodeWrapper(String name, TreeNode parent)
    {
        super(name, parent);
    }

    public void setCommentsBefore(List<String> commentsBefore)
    {
        this.commentsBefore = commentsBefore;
    }

    public void setCommentsAfter(List<String> commentsAfter)
    {
        this.commentsAfter = commentsAfter;
    }

    @Override
    protected void toString(StringBuilder sb, int indent, TreeNode node)
    {
        // A placeholder child becomes one indented comment and returns before super.toString, so
        // it is never written as an element named by the placeholder.
        if (ParserUtils.COMMENT_NAME_PLACEHOLDER.equals(node.getName())) {
            for (int i = 0; i < indent; i++) {
                sb.append(' ');
            }
            sb.append("<!-- ").append(node.getBody()).append(" -->\n");
            return;
        }
        // The comments before and after are written only when the node being written is this
        // wrapper, unindented and without the padding spaces of placeholder comments; a null list
        // writes nothing.
        if (node == this && commentsBefore != null) {
            for (String comment : commentsBefore) {
                sb.append("<!--").append(comment).append("-->\n");
            }
        }
        super.toString(sb, indent, node);
        if (node == this && commentsAfter != null) {
            for (String comment : commentsAfter) {
                sb.append("<!--").append(comment).append("-->\n");
            }
        }
    }
}
