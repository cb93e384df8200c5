/**
 * sentinel holds Tasks sorted by priority, which is the sample offset at which each is due,
 * counted from position. remaining is the first task's priority, or -1 when there are no tasks.
 * Every source in nodes is rendered on each call.
 */
final class AudioMixer extends SampleSource {

    private final void detachNode(Task node) {
        node.unlink(0);
        node.execute();
        Node next = sentinel.sentinel.next;
        // The head links to itself when the list is empty.
        if (next == sentinel.sentinel) {
            remaining = -1;
        } else {
            remaining = ((Task) next).priority;
        }
    }

    final void setSource(SoundClip source, int depth, int maxDepth) {
        addNode(SoundPlayer.create(source, depth, maxDepth));
    }

    /**
     * Same scheduling as fillSamples, but it advances sources without writing output.
     */
    final synchronized void skipSamples(int count) {
        for (;;) {
            if (remaining < 0) {
                advanceAll(count);
                return;
            }
            // The comparison is strict, so a task runs when the block reaches exactly its due
            // offset.
            if (position + count < remaining) {
                position += count;
                advanceAll(count);
                return;
            }
            // Advance only up to the due point, run the task, then loop with the rest of the
            // block.
            int delta = remaining - position;
            advanceAll(delta);
            count -= delta;
            position += delta;
            rebase();
            Task node = (Task) sentinel.getNextNode(-122);
            synchronized (node) {
                // A negative result drops the task. Otherwise the result is its new due offset and
                // it is re-sorted.
                int res = node.process(this);
                if (res < 0) {
                    node.priority = 0;
                    detachNode(node);
                } else {
                    node.priority = res;
                    insertSorted(node.next, node);
                }
            }
            // The block ended exactly on a due point, so nothing is left to render.
            if (count == 0) {
                return;
            }
        }
    }

    private final void advanceAll(int count) {
        for (SampleSource source = (SampleSource) nodes.getNextNode(-9); source != null;
                source = (SampleSource) nodes.getNextCursorNode((byte) 47)) {
            source.skipSamples(count);
        }
    }

    final SampleSource rewind() {
        return (SampleSource) nodes.getNextCursorNode((byte) 69);
    }

    private final void insertSorted(Node cur, Task node) {
        // "<=" places the task after others with equal priority, so tasks due together run in
        // insertion order.
        while (cur != sentinel.sentinel && ((Task) cur).priority <= node.priority) {
            cur = cur.next;
        }
        // insertNode unlinks the node first if it is linked.
        ListUtils.insertNode(node, cur, 9);
        remaining = ((Task) sentinel.sentinel.next).priority;
    }

    private SoundMixer nodes = new SoundMixer();

    private final void writeAll(int[] buffer, int offset, int count) {
        for (SampleSource source = (SampleSource) nodes.getNextNode(114); source != null;
                source = (SampleSource) nodes.getNextCursorNode((byte) 107)) {
            source.mixSamples(buffer, offset, count);
        }
    }

    /**
     * Shifts every due offset down so position restarts at 0. For example, with position 300, a
     * task due at 500 becomes 200.
     */
    private final void rebase() {
        if (position <= 0) {
            return;
        }
        for (Task n = (Task) sentinel.getNextNode(-24); n != null;
                n = (Task) sentinel.getNextCursorNode((byte) 124)) {
            n.priority -= position;
        }
        remaining -= position;
        position = 0;
    }

    private final synchronized void addNode(SampleSource source) {
        nodes.linkNode((byte) 123, source);
    }

    final synchronized void fillSamples(int[] buffer, int offset, int count) {
        for (;;) {
            if (remaining < 0) {
                writeAll(buffer, offset, count);
                return;
            }
            if (position + count < remaining) {
                position += count;
                writeAll(buffer, offset, count);
                return;
            }
            int delta = remaining - position;
            writeAll(buffer, offset, delta);
            offset += delta;
            count -= delta;
            position += delta;
            rebase();
            Task node = (Task) sentinel.getNextNode(3);
            synchronized (node) {
                int res = node.process(this);
                if (res < 0) {
                    node.priority = 0;
                    detachNode(node);
                } else {
                    node.priority = res;
                    insertSorted(node.next, node);
                }
            }
            if (count == 0) {
                return;
            }
        }
    }

    final int getAvailable() {
        return 0;
    }

    private SoundMixer sentinel = new SoundMixer();
    private int remaining = -1;

    final SampleSource duplicate() {
        return (SampleSource) nodes.getNextNode(-76);
    }

    private int position;

    public AudioMixer() {
        position = 0;
    }

}
