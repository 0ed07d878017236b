/**
 * A hit on the playfield: a centre in units from the screen's corner, a radius, the side of the
 * square that is tested, and the direction it came from.
 */
public final class Hit {
    public int hitX;
    public int hitY;
    /**
     * Tests set radius to half of size, with hitX and hitY at the square's centre.
     */
    public int radius;
    public int size;
    public int dirX;
    public int dirY;
}
