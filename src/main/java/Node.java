/**
 * A link in a circular list kept around a sentinel. A node that is not in a list has null links.
 */
class Node {

    Node next;
    Node prev;

    static int unlinkCount;
    static int prepareCount;

    /**
     * Takes the node out of its list and clears both links. A node that is not linked is left as
     * it is.
     */
    final void unlink(int guard) {
        try {
            if (guard != 0) {
                return;
            }
            unlinkCount++;
            // A null prev marks an unlinked node. Whenever prev is set, next is set too.
            if (prev == null) {
                return;
            }
            prev.next = next;
            next.prev = prev;
            // Clearing both links makes a second unlink do nothing.
            next = null;
            prev = null;
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "Node.unlink(" + guard + ')');
        }
    }

    /**
     * Before the level pass: marks source and every source below it inactive and zeroes their
     * owners' load, so only the sources that the pass reaches are mixed and the rest skip.
     */
    static final void prepare(SampleSource source, int guard) {
        try {
            if (guard != -26054) {
                return;
            }
            prepareCount++;
            // Recursion goes as deep as the tree of sources.
            source.active = false;
            if (source.owner != null) {
                source.owner.load = 0;
            }
            for (SampleSource child = source.firstChild(); child != null; child = source.nextChild()) {
                prepare(child, guard);
            }
        } catch (RuntimeException ex) {
            throw WrappedException.wrap(ex, "Node.prepare(" + (source != null ? "{...}" : "null") + ',' + guard + ')');
        }
    }
}
