/**
 * Plain mutable holder of coordinates, counts, lengths and flags; the constructor sets state to 0,
 * lastId starts at -1 and dirty false.
 */
final class RenderState {

    int startX;

    int countA;
    int countB;

    int offsetX;

    int endX;

    int pivot;

    SpriteImageSource parent;

    int lengthA;
    int lengthB;

    int tag;

    static int fontDataLength = 0;

    int state;

    int offsetY;

    int startY;

    int endY;

    boolean dirty = false;

    static int keyBytesPosition;

    int lastId = -1;

    int index;

    public RenderState() {
        this.state = 0;
    }
}
