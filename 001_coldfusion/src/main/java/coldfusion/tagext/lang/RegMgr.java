package coldfusion.tagext.lang;

import coldfusion.server.ServiceException;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The registry (cfregistry): branches holding typed entries, kept in a file. A branch is a path of
 * names separated by backslashes ("HKLM\\Software\\T"); names are matched without regard to case, as
 * in the Windows registry. An entry of type "Key" is a sub-branch. The file is java.beans XML: a
 * Vector of rows, [branch] for each branch and [branch, entry, type, value] for each entry.
 */
public class RegMgr {

    /**
     * One tree for the whole server; every public method locks this instance.
     */
    private static final RegMgr instance = new RegMgr();

    /**
     * The root has an empty name, and load replaces it as a whole.
     */
    private Node root = new Node("");

    public static RegMgr getInstance() {
        return instance;
    }

    /** Reads the tree from the file; a missing file gives an empty tree. */
    public synchronized void load(File file) throws ServiceException {
        // The new tree is built aside and swapped in only at the end. A read that fails leaves the
        // current tree in place.
        Node tree = new Node("");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file); XMLDecoder decoder = new XMLDecoder(in)) {
                // Each row is [branch] or [branch, entry, type, value]. A row of any other length
                // only creates its branch.
                for (Iterator i = ((List) decoder.readObject()).iterator(); i.hasNext();) {
                    List row = (List) i.next();
                    Node node = tree.branch((String) row.get(0), true);
                    // Stored as {name, value, type}, the order the rest of the class reads: e[1]
                    // is the value and e[2] is the type. In the file, the type comes before the
                    // value.
                    if (row.size() == 4)
                        node.entries.put((String) row.get(1), new String[] { (String) row.get(1), (String) row.get(3), (String) row.get(2) });
                }
            } catch (IOException | RuntimeException e) {
                // Decoding errors and unexpected shapes (a ClassCastException, for example) both
                // become a ServiceException.
                throw new ServiceException(e);
            }
        }
        root = tree;
    }

    public synchronized void store(File file) throws ServiceException {
        // The whole document is encoded in memory first, so the file is opened only once the
        // encoding has succeeded.
        Vector rows = new Vector();
        root.rows("", rows);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (XMLEncoder encoder = new XMLEncoder(bytes)) {
            encoder.writeObject(rows);
        }
        try {
            Files.write(file.toPath(), bytes.toByteArray());
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    /** Sets the entry, making the branch as needed; type "Key" makes the sub-branch named entry. */
    public synchronized void set(String branch, String entry, String value, String type) {
        Node node = root.branch(branch, true);
        // For type Key the value is ignored, and an existing sub-branch of that name is kept with
        // its contents. A null type is stored as "String".
        if ("Key".equalsIgnoreCase(type))
            node.branch(entry, true);
        else
            node.entries.put(entry, new String[] { entry, value, type == null ? "String" : type });
    }

    /** The value of the entry, or null when the branch or the entry does not exist. */
    public synchronized Object get(String branch, String entry, String type) {
        Node node = root.branch(branch, false);
        // The type argument is not consulted: the entry's value is returned whatever its stored
        // type.
        String[] e = node == null ? null : (String[]) node.entries.get(entry);
        return e == null ? null : e[1];
    }

    /**
     * The entries of the branch whose type is the given one (all for "Any" or none given) by name,
     * with the sub-branches (value "") for "Key" and "Any".
     */
    public synchronized Map getAll(String branch, String type) throws NodeNotFoundException {
        Node node = root.branch(branch, false);
        if (node == null)
            throw new NodeNotFoundException();
        // Sub-branches are listed first, then entries. An entry whose name exactly equals a
        // sub-branch's name replaces the sub-branch's "" in the map and keeps its place.
        boolean any = type == null || "Any".equalsIgnoreCase(type);
        Map all = new LinkedHashMap();
        if (any || "Key".equalsIgnoreCase(type)) {
            // The names come out in case-insensitive alphabetical order, because of the TreeMaps.
            for (Iterator i = node.branches.values().iterator(); i.hasNext();)
                all.put(((Node) i.next()).name, "");
        }
        for (Iterator i = node.entries.values().iterator(); i.hasNext();) {
            String[] e = (String[]) i.next();
            if (any || e[2].equalsIgnoreCase(type))
                all.put(e[0], e[1]);
        }
        return all;
    }

    /** Deletes the entry of the branch, or the whole branch when entry is null or empty. */
    public synchronized void delete(String branch, String entry) throws NodeNotFoundException {
        // Deleting a branch removes its whole subtree with all its entries. A trailing backslash
        // leaves an empty last name, which is never found.
        if (entry == null || entry.length() == 0) {
            int cut = branch.lastIndexOf('\\');
            // For example, "HKLM\\Software\\T" looks up the parent "HKLM\\Software" and removes
            // "T" from it. A name without a backslash is a child of the root.
            Node parent = cut < 0 ? root : root.branch(branch.substring(0, cut), false);
            if (parent == null || parent.branches.remove(branch.substring(cut + 1)) == null)
                throw new NodeNotFoundException();
            return;
        }
        Node node = root.branch(branch, false);
        // Removes only an entry. A sub-branch of the same name stays.
        if (node == null || node.entries.remove(entry) == null)
            throw new NodeNotFoundException();
    }

    /** The whole tree: each branch a Map of its sub-branches (Maps) and entry values by name. */
    public synchronized Map dump() {
        return root.dump();
    }

    private static class Node {
        final String name;
        /**
         * Names that differ only in case are one node, and the node keeps the spelling of the
         * first one made. For entries, a later set stores its own spelling in e[0].
         */
        final TreeMap branches = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        final TreeMap entries = new TreeMap(String.CASE_INSENSITIVE_ORDER);

        Node(String name) {
            this.name = name;
        }

        /** The node of the path under this one; made when create is true, else null if missing. */
        Node branch(String path, boolean create) {
            Node node = this;
            // Splits on a single backslash (the regex "\\\\"). Empty parts from a leading, doubled
            // or trailing backslash are skipped, so "\\A\\\\B\\" is A\B, and an empty path gives
            // this node.
            for (String part : path.split("\\\\")) {
                if (part.length() == 0)
                    continue;
                Node next = (Node) node.branches.get(part);
                if (next == null) {
                    if (!create)
                        return null;
                    next = new Node(part);
                    node.branches.put(part, next);
                }
                node = next;
            }
            return node;
        }

        void rows(String path, Vector rows) {
            for (Iterator i = branches.values().iterator(); i.hasNext();) {
                Node child = (Node) i.next();
                // Top-level branches are written without a leading backslash.
                String childPath = path.length() == 0 ? child.name : path + "\\" + child.name;
                Vector row = new Vector();
                // Each branch gets a row of its own before its entries. This lets load recreate a
                // branch that has no entries.
                row.add(childPath);
                rows.add(row);
                for (Iterator j = child.entries.values().iterator(); j.hasNext();) {
                    String[] e = (String[]) j.next();
                    row = new Vector();
                    row.add(childPath);
                    // The file order is branch, name, type, value, which load reads back by
                    // position.
                    row.add(e[0]);
                    row.add(e[2]);
                    row.add(e[1]);
                    rows.add(row);
                }
                child.rows(childPath, rows);
            }
        }

        /**
         * Sub-branches come first, then entries. An entry with exactly the same name as a
         * sub-branch replaces that sub-branch's map.
         */
        Map dump() {
            Map map = new LinkedHashMap();
            for (Iterator i = branches.values().iterator(); i.hasNext();) {
                Node child = (Node) i.next();
                map.put(child.name, child.dump());
            }
            for (Iterator i = entries.values().iterator(); i.hasNext();) {
                String[] e = (String[]) i.next();
                map.put(e[0], e[1]);
            }
            return map;
        }
    }
}
