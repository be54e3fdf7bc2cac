package uk.co.dralaza.mobile.workmobile;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Stack;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.xml.Attributes;

/**
 * In-memory tree of values parsed from an XML data source.
 */
public final class DataSource {
    /**
     * An inner class, so parsing writes straight into the enclosing DataSource's names, values and
     * nodeCount.
     */
    public final class Parser {
        private int depth;
        private int parsingState;
        private Node parent;
        private Stack parents;

        /**
         * Create and initialize a new parser instance.
         */
        private Parser() {
            // -1 means no node element is open; the first node gets depth 0.
            depth = -1;
            parents = new Stack();
            parent = Node.createRoot();
            // The root counts as one node, so a document with 10 node elements gives a count of
            // 11.
            nodeCount = 1;
            // A new parser starts with no column names, so the first path to reach each depth
            // defines the names again.
            names = new Vector();
            parsingState = 0;
        }

        /**
         * Retrieves the state of the parser.
         * 
         * @return This parser instance's state.
         */
        int getParsingState() {
            return parsingState;
        }

        /**
         * Verify well-formedness of incoming data.
         */
        public void endElement(final String name) {
            if (name.equals("data")) {
                // Only the root has a null value, so this holds only when every node element has
                // been closed before data ends.
                if (!parent.hasNullValue()) {
                    throw new IllegalStateException("invalid XML");
                }
                // The root's children become the top level of the tree queried by getValues.
                values = parent.children;
                parsingState = 2;
            } else if (name.equalsIgnoreCase("node")) {
                // Every node end element moves back up one level, undoing the push done in
                // startElement.
                depth--;
                parent = (Node) parents.pop();
            }
        }

        /**
         * Add nodes from incoming data to internal structures.
         */
        public void startElement(final String name, final Attributes attrs) {
            if (name.equals("data")) {
                // A data element inside an open node is rejected.
                if (depth >= 0) {
                    throw new IllegalStateException(
                        "'data' must appear only as root element");
                }
            } else if (name.equalsIgnoreCase("node")) {
                depth++;
                final String nodeName = attrs.getValue("name");
                // Each depth has one column name, taken from the first node seen at that depth;
                // later nodes at that depth must repeat it. Example: if the first path is A/B, a
                // later node at depth 1 named C throws.
                if (depth < names.size()) {
                    final String expectedName = (String) names.elementAt(depth);
                    if (!nodeName.equals(expectedName)) {
                        throw new IllegalStateException("found '" + nodeName
                            + "', expected '" + expectedName + "'");
                    }
                } else {
                    names.addElement(nodeName);
                }
                // The value attribute is required; the Node constructor throws when it is absent.
                final Node child = new Node(attrs.getValue("value"));
                parent.addChild(child);
                nodeCount++;
                // The current parent is saved before descending so endElement can restore it.
                parents.push(parent);
                parent = child;
            }
        }
    }

    /**
     * Represents an in-memory lookup table node.
     */
    private static final class Node {
        Vector children;
        String value;

        /**
         * Create and initialize a null node.
         */
        private Node() {
            children = new Vector();
        }

        /**
         * Create and initialize a new node.
         * 
         * @param value
         *            This node's value.
         */
        Node(final String value) {
            this();
            if (value == null) {
                throw new NullPointerException("Node cannot have null value");
            }
            this.value = value;
        }

        /**
         * Create an empty root node.
         * 
         * @return The new root node.
         */
        static Node createRoot() {
            return new Node();
        }

        /**
         * Adds a child node to this node.
         * 
         * @param child
         *            Node to add.
         */
        void addChild(final Node child) {
            children.addElement(child);
        }

        /**
         * Checks whether this node's identifier is null.
         * 
         * @return boolean <code>true<code> if this node's identifier is null.
         */
        boolean hasNullValue() {
            return value == null;
        }
    }

    /** Column names, one per node depth. */
    private Vector names;
    /** Number of nodes currently stored. */
    private int nodeCount;
    /** Open-ended data tree. */
    private Vector values;
    /** Media identifier of this data source. */
    private final String muid;

    private Parser parser;

    public DataSource(final String muid) {
        this.muid = muid;
    }

    /**
     * Searches the specified nodes for the first one with the given value.
     * 
     * @param parent
     *            Nodes to search.
     * @param value
     *            Value of node to locate a match.
     * @return The children of the found node, or null if none matches.
     */
    private Vector find(final Vector parent, final String value) {
        Vector children = null;
        final Enumeration e = parent.elements();
        // The search stops at the first match, so a later sibling with the same value is never
        // reached.
        while ((children == null) && e.hasMoreElements()) {
            final Node child = (Node) e.nextElement();
            if (value.equals(child.value)) {
                children = child.children;
            }
        }
        return children;
    }

    /**
     * Returns the values for each node in the specified vector.
     * 
     * @param nodes
     *            Vector of nodes to retrieve data from.
     * @return Array of values of each node specfied from the incoming vector.
     */
    private String[] getValues(final Vector nodes) {
        // Values are returned in the order their nodes appeared in the document.
        final String[] values = new String[nodes.size()];
        int idx = 0;
        final Enumeration e = nodes.elements();
        while (e.hasMoreElements()) {
            final Node node = (Node) e.nextElement();
            values[idx++] = node.value;
        }
        return values;
    }

    /**
     * Resets the contents of this DataSource instance to its default state, to
     * free up more heap memory.
     */
    public void clearDataSource() {
        // names and values are still null if no parser was created or the data element was never
        // closed.
        if (names != null) {
            names.removeAllElements();
        }
        if (values != null) {
            values.removeAllElements();
        }
        parser = null;
        WorkMobile.attemptGarbageCollection();
    }

    /**
     * Returns the list of names (i.e. node path depths).
     * 
     * @return Array of node names.
     */
    public String[] getColumnNames() {
        final int noNames = names.size();
        final String[] columnNames = new String[noNames];
        for (int count = 0; count < noNames; count++) {
            columnNames[count] = (String) names.elementAt(count);
        }
        return columnNames;
    }

    public String getMuid() {
        return muid;
    }

    /**
     * Returns the current total number of nodes from the last parsed document.
     * 
     * @return Total number of nodes in the last parsed data source.
     */
    public int getNodeCount() {
        return nodeCount;
    }

    /**
     * Returns the parser for this DataSource instance. This is the only way to
     * populate the rest of the DataSource internal structures with data. Once
     * the parsing process is completed, the contents of this DataSource
     * instance can be queried.
     * 
     * @return This DataSource instance's parser.
     * @throws IllegalStateException
     *             If parsing has already completed.
     */
    public Parser getParser() {
        // An existing parser is reused, so a restarted parse keeps the depth, names and counts it
        // already built.
        if (parser != null) {
            if (parser.getParsingState() == 2) {
                throw new IllegalStateException("parsing completed");
            }
        } else {
            parser = new Parser();
        }
        return parser;
    }

    /**
     * Returns the data contained under the specified column name. For example,
     * if A, B, and C (in that order) are column names, and the user wants the
     * values from column C that is filtered over A = foo and B = bar, then this
     * method would be used as follows:
     * 
     * <pre>
     * String x = &quot;foo&quot;;
     * String y = &quot;bar&quot;;
     * String[] cValues = dataSource.getValues(&quot;C&quot;, new String[] { x, y });
     * </pre>
     * 
     * If no filter array (or a filter array of size 0) is specified, and the
     * column is also the leftmost node, all values from that column will be
     * returned.
     * 
     * @param column
     *            Name of the column to retrieve the values from.
     * @param filters
     *            Array of zero, one or more filters to restrict the data set
     *            (based on values of the preceding columns).
     * @return Matching values, or null if a filter matches no node.
     */
    public String[] getValues(final String column, final String[] filters) {
        final int idx = names.indexOf(column);
        Vector child = null;
        // indexOf returns 0 only for the leftmost column; an unknown column gives -1 and goes to
        // the else branch.
        if (idx == 0) {
            if ((filters != null) && (filters.length != 0)) {
                throw new IllegalArgumentException("cannot filter leftmost column");
            }
            child = values;
        } else {
            // This runs before the existence check, so an unknown column with null filters reports
            // a missing filter.
            if (filters == null) {
                throw new IllegalArgumentException("must specify filter for " + column);
            }
            if (idx < 0) {
                throw new IllegalArgumentException(column + " does not exist");
            }
            // there must be exactly the same number of filters as nodes
            // (preceding the specified column) to apply
            if (idx != filters.length) {
                throw new IllegalArgumentException("filters: " + filters.length
                    + ", expected: " + idx);
            }
            child = values;
            // Each filter moves down one level; a filter that matches no node returns null instead
            // of an empty array.
            for (int depth = 0; depth < idx; depth++) {
                if (child == null) {
                    return null;
                }
                child = find(child, filters[depth]);
            }
            if (child == null) {
                return null;
            }
        }
        return getValues(child);
    }

    /**
     * Resets the parse field to help free up heap memory for other UI
     * operations.
     */
    public void nullParser() {
        // After this a later getParser call creates a new Parser, which resets the names and node
        // count.
        parser = null;
        WorkMobile.attemptGarbageCollection();
    }
}
