/*
 * Converts a DOM node and its subtree into a tree of TreeNodeWrapper and TreeNode objects, keeping
 * XML comments as well. convert runs buildDOM on the node, then attaches the comment texts found
 * among that node's siblings before and after it, while comments nested inside the subtree become
 * child nodes named by a placeholder.
 */
package com.adobe.coldfusion.launcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.jasper.xmlparser.TreeNode;
import org.w3c.dom.Comment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ParserUtils extends org.apache.jasper.xmlparser.ParserUtils
{
    /**
     * Each name is fixed once, when the class loads, from the nanosecond clock, so it differs
     * between runs and is unlikely to match a real tag name; every comment node in one run shares
     * the same value.
     */
    public static String COMMENT_NAME_PLACEHOLDER = "CFCOMMENT" + "_" + System.nanoTime();
    public static String BODY_NAME_PLACEHOLDER = "CFTAGBODY" + "_" + System.nanoTime();

    public ParserUtils(boolean isValidating)
    {
        super(isValidating);
    }

    protected List<String> printCommentsBeforeNode(Node currentNode)
    {
        if (currentNode != null) {
            Node previousSibling = currentNode.getPreviousSibling();
            if (previousSibling != null) {
                List<String> commentList = new ArrayList<String>();
                // Walks every earlier sibling, not only adjacent ones, so comments separated from
                // the node by elements or text are still collected.
                do {
                    if (previousSibling.getNodeType() == Node.COMMENT_NODE) {
                        commentList.add(previousSibling.getTextContent());
                    }
                    previousSibling = previousSibling.getPreviousSibling();
                } while (previousSibling != null);
                // Siblings were read backwards, so reversing puts the comments back in document
                // order; for example, <!--a--><!--b--><x/> gives [a, b] for x.
                Collections.reverse(commentList);
                return commentList;
            }
        }
        // Null means the node has no sibling on that side, whereas siblings without any comment
        // yield an empty list.
        return null;
    }

    protected List<String> printCommentsAfterNode(Node currentNode)
    {
        if (currentNode != null) {
            Node nextSibling = currentNode.getNextSibling();
            if (nextSibling != null) {
                List<String> commentList = new ArrayList<String>();
                do {
                    if (nextSibling.getNodeType() == Node.COMMENT_NODE) {
                        commentList.add(nextSibling.getTextContent());
                    }
                    nextSibling = nextSibling.getNextSibling();
                } while (nextSibling != null);
                return commentList;
            }
        }
        return null;
    }

    protected TreeNode convert(TreeNode parentTreeNode, Node currentNode)
    {
        TreeNodeWrapper currentTreeNode = buildDOM(parentTreeNode, currentNode);
        // Only the node passed to convert gets sibling comments; its descendants keep theirs as
        // placeholder child nodes from buildDOM.
        currentTreeNode.setCommentsBefore(this.printCommentsBeforeNode(currentNode));
        currentTreeNode.setCommentsAfter(this.printCommentsAfterNode(currentNode));
        return currentTreeNode;
    }

    protected TreeNodeWrapper buildDOM(TreeNode parentNode, Node currentNode)
    {
        TreeNodeWrapper currentTreeNode = new TreeNodeWrapper(currentNode.getNodeName(), parentNode);
        // Load the attributes
        NamedNodeMap attrs = currentNode.getAttributes();
        if (attrs != null) {
            int len = attrs.getLength();
            for (int i = 0; i < len; i++) {
                Node attr = attrs.item(i);
                currentTreeNode.addAttribute(attr.getNodeName(), attr.getNodeValue());
            }
        }
        // Load the children
        NodeList childs = currentNode.getChildNodes();
        if (childs != null) {
            int len = childs.getLength();

            for (int i = 0; i < len; i++) {
                Node child = childs.item(i);
                if (child instanceof Comment) {
                    String commentBody = ((Comment) child).getData();
                    if (commentBody != null && commentBody.length() > 0) {
                        // The node is not kept in a variable; it enters the tree through the
                        // parent given to its constructor, so comments keep their place among the
                        // element children.
                        TreeNode commentTreeNode = new TreeNode(COMMENT_NAME_PLACEHOLDER, currentTreeNode);
                        commentTreeNode.setBody(commentBody.trim());
                    }
                } else if (child instanceof Text) {
                    String textData = ((Text) child).getData();
                    // Whitespace-only text, such as indentation between elements, is dropped, and
                    // any other text is trimmed before it becomes the body.
                    if (textData != null && textData.trim().length() > 0) {
                        currentTreeNode.setBody(textData.trim());
                    }

                } else {
                    // Any other node type recurses with this wrapper as parent; the returned
                    // wrapper is discarded because its constructor already linked it to the
                    // parent.
                    buildDOM(currentTreeNode, child);
                }
            }
        }

        return currentTreeNode;
    }

}
