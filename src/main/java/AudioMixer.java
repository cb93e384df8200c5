/**
 * tasks holds Tasks sorted by priority, which is the sample offset at which each is due,
 * counted from position. nextDue is the first task's priority, or -1 when there are no tasks.
 * Every source in sources is rendered on each call.
 */
final class AudioMixer extends SampleSource {

    private final void detachNode(Task node) {
        node.unlink(0);
        node.execute();
        Node next = tasks.sentinel.next;
        // The head links to itself when the list is empty.
        if (next == tasks.sentinel) {
            nextDue = -1;
        } else {
            nextDue = ((Task) next).priority;
        }
    }

    final void playClip(SoundClip clip, int depth, int maxDepth) {
        addNode(SoundPlayer.create(clip, depth, maxDepth));
    }

    /**
     * Same scheduling as fillSamples, but it advances sources without writing output.
     */
    final synchronized void skipSamples(int count) {
        for (;;) {
            if (nextDue < 0) {
                advanceAll(count);
                return;
            }
            // The comparison is strict, so a task runs when the block reaches exactly its due
            // offset.
            if (position + count < nextDue) {
                position += count;
                advanceAll(count);
                return;
            }
            // Advance only up to the due point, run the task, then loop with the rest of the
            // block.
            int delta = nextDue - position;
            advanceAll(delta);
            count -= delta;
            position += delta;
            rebase();
            Task node = (Task) tasks.getNextNode(-122);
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
        for (SampleSource source = (SampleSource) sources.getNextNode(-9); source != null;
                source = (SampleSource) sources.getNextCursorNode((byte) 47)) {
            source.skipSamples(count);
        }
    }

    final SampleSource nextChild() {
        return (SampleSource) sources.getNextCursorNode((byte) 69);
    }

    private final void insertSorted(Node cur, Task node) {
        // "<=" places the task after others with equal priority, so tasks due together run in
        // insertion order.
        while (cur != tasks.sentinel && ((Task) cur).priority <= node.priority) {
            cur = cur.next;
        }
        // insertNode unlinks the node first if it is linked.
        ListUtils.insertNode(node, cur, 9);
        nextDue = ((Task) tasks.sentinel.next).priority;
    }

    private SoundMixer sources = new SoundMixer();

    private final void writeAll(int[] buffer, int offset, int count) {
        for (SampleSource source = (SampleSource) sources.getNextNode(114); source != null;
                source = (SampleSource) sources.getNextCursorNode((byte) 107)) {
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
        for (Task task = (Task) tasks.getNextNode(-24); task != null;
                task = (Task) tasks.getNextCursorNode((byte) 124)) {
            task.priority -= position;
        }
        nextDue -= position;
        position = 0;
    }

    private final synchronized void addNode(SampleSource source) {
        sources.linkNode((byte) 123, source);
    }

    final synchronized void fillSamples(int[] buffer, int offset, int count) {
        for (;;) {
            if (nextDue < 0) {
                writeAll(buffer, offset, count);
                return;
            }
            if (position + count < nextDue) {
                position += count;
                writeAll(buffer, offset, count);
                return;
            }
            int delta = nextDue - position;
            writeAll(buffer, offset, delta);
            offset += delta;
            count -= delta;
            position += delta;
            rebase();
            Task node = (Task) tasks.getNextNode(3);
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

    private SoundMixer tasks = new SoundMixer();
    private int nextDue = -1;

    final SampleSource firstChild() {
        return (SampleSource) sources.getNextNode(-76);
    }

    private int position;

    public AudioMixer() {
        position = 0;
    }

}
