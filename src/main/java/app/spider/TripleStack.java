/*
 * A fixed-capacity stack of int triples whose slots are all allocated up front. push copies the
 * caller's triple in and getItem copies one out, so callers keep their own objects.
 */
package app.spider;

public class TripleStack {

    private final IntTriple[] items;
    private int count;

    public TripleStack(int depth) {

        items = new IntTriple[depth];
        for (int index = 0; index < items.length; index++) {
            items[index] = new IntTriple(0, 0, 0);
        }
        // clear only resets the count, and later pushes overwrite the old values.
        count = 0;
    }

    // just reset
    public void clear() {

        count = 0;
    }

    public void copyTo(TripleStack toStack) {

        // The target's depth must be at least count; its slots beyond count keep their old values.
        toStack.count = count;
        for (int index = 0; index < count; index++) {
            items[index].copyTo(toStack.items[index]);
        }
    }

    /**
     * Copies the entry at offset into output.
     * Offsets at or beyond count throw even if a slot exists.
     */
    public void getItem(int offset, IntTriple output) {

        if (offset < count) {
            items[offset].copyTo(output);
        } else {
            throw new ArrayIndexOutOfBoundsException(offset);
        }
    }

    public void push(IntTriple input) {

        // Pushing when count equals depth throws from the array access before count changes.
        input.copyTo(items[count]);
        count++;
    }

    public int size() {

        return count;
    }

}
