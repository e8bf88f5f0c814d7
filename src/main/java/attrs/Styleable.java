/*
 * Holds fixed arrays of attribute resource ids, one array per attribute group, as public static
 * fields of an abstract class that has no other members. Nothing here reads them. A caller passes
 * an array whole when reading styled attributes, and the position of each id in the array is the
 * index used to fetch that attribute's value. The `final` keyword fixes only the reference, and
 * every reader shares the same array instance, so callers must not write into the elements. Each
 * array lists its values in ascending order.
 */
package attrs;

// Attribute resource id sets used when reading styled attributes.
public abstract class Styleable {

    /**
     * Twenty-nine entries, so valid indices run from 0 to 28. For example, 2130903573 sits at
     * index 13 here.
     */
    public static final int[] attrsSetA = {2130903111, 2130903118, 2130903119, 2130903357, 2130903358, 2130903359,
            2130903360, 2130903361, 2130903362, 2130903403, 2130903422, 2130903423, 2130903455, 2130903573, 2130903581,
            2130903587, 2130903588, 2130903592, 2130903612, 2130903635, 2130903760, 2130903891, 2130903941, 2130903948,
            2130903949, 2130904070, 2130904074, 2130904211, 2130904225};

    /**
     * Has a single entry, so index 0 is the only valid position when reading a result built from
     * this array.
     */
    public static final int[] attrsGravity = {16842931};

    /**
     * Also a single entry, read at index 0.
     */
    public static final int[] attrsFlagsC = {16843071};

    /**
     * Shares values with `attrsSetA` at different positions. For example, 2130903573 is index 3
     * here but index 13 there, and 2130904074 is index 4 here but index 26 there. Each index must
     * be taken from the array actually passed.
     */
    public static final int[] attrsSetD = {2130903111, 2130903118, 2130903272, 2130903573, 2130904074, 2130904225};

    /**
     * Eight entries, indices 0 to 7. The smaller value 16842994 comes first because the list is in
     * ascending order.
     */
    public static final int[] attrsSetE = {16842994, 2130903186, 2130903189, 2130903749, 2130903750, 2130903887,
            2130904014, 2130904022};

    /**
     * Four entries: one smaller value at index 0, followed by three larger ones at indices 1 to 3.
     */
    public static final int[] attrsSetF = {16843033, 2130904040, 2130904208, 2130904209};

    /**
     * Same shape as `attrsSetF`: the smaller value at index 0 and three larger values after it.
     */
    public static final int[] attrsSetG = {16843074, 2130904202, 2130904203, 2130904204};

    /**
     * Seven entries, indices 0 to 6. 16842804 is at index 0, as it is in `attrsSetI`.
     */
    public static final int[] attrsSetH = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};

    /**
     * Twenty-two entries, indices 0 to 21. 16842804 leads, and the larger values follow in
     * ascending order.
     */
    public static final int[] attrsSetI = {16842804, 2130903104, 2130903105, 2130903106, 2130903107, 2130903108,
            2130903435, 2130903436, 2130903437, 2130903438, 2130903440, 2130903441, 2130903442, 2130903443, 2130903459,
            2130903515, 2130903551, 2130903560, 2130903663, 2130903742, 2130904117, 2130904172};

    /**
     * The largest set. Because positions are indices, inserting or removing one value shifts the
     * index of every value after it, so any code reading this set by position must change along
     * with it.
     */
    public static final int[] attrsSetJ = {16842839, 16842926, 2130903042, 2130903043, 2130903044, 2130903045,
            2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052, 2130903053, 2130903054,
            2130903056, 2130903057, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064,
            2130903065, 2130903066, 2130903067, 2130903068, 2130903069, 2130903070, 2130903071, 2130903072, 2130903073,
            2130903074, 2130903079, 2130903081, 2130903082, 2130903083, 2130903084, 2130903102, 2130903159, 2130903178,
            2130903179, 2130903180, 2130903181, 2130903182, 2130903191, 2130903192, 2130903219, 2130903230, 2130903285,
            2130903286, 2130903287, 2130903289, 2130903290, 2130903291, 2130903292, 2130903317, 2130903319, 2130903341,
            2130903372, 2130903419, 2130903420, 2130903421, 2130903425, 2130903430, 2130903448, 2130903449, 2130903452,
            2130903453, 2130903454, 2130903587, 2130903605, 2130903745, 2130903746, 2130903747, 2130903748, 2130903751,
            2130903752, 2130903753, 2130903754, 2130903755, 2130903756, 2130903757, 2130903758, 2130903759, 2130903918,
            2130903919, 2130903920, 2130903940, 2130903942, 2130903956, 2130903958, 2130903959, 2130903960, 2130903986,
            2130903987, 2130903988, 2130903989, 2130904032, 2130904033, 2130904082, 2130904140, 2130904142, 2130904143,
            2130904144, 2130904146, 2130904147, 2130904148, 2130904149, 2130904160, 2130904161, 2130904228, 2130904229,
            2130904231, 2130904232, 2130904270, 2130904284, 2130904285, 2130904286, 2130904287, 2130904288, 2130904289,
            2130904290, 2130904291, 2130904292, 2130904293};

    /**
     * Single entry, read at index 0.
     */
    public static final int[] attrsSetK = {2130903085};

    /**
     * Four entries, indices 0 to 3, with one smaller value first.
     */
    public static final int[] attrsSetL = {16843016, 2130903216, 2130903217, 2130903218};

    /**
     * Four entries of the same shape as `attrsSetL`.
     */
    public static final int[] attrsSetM = {16843015, 2130903183, 2130903193, 2130903194};

    /**
     * Nine entries. 2130903423 appears here at index 5 and in `attrsSetA` at index 11.
     */
    public static final int[] attrsSetN = {16842927, 16842948, 16843046, 16843047, 16843048, 2130903423, 2130903428,
            2130903825, 2130904009};

    /**
     * Two entries, indices 0 and 1.
     */
    public static final int[] attrsSetO = {16843436, 16843437};

    /**
     * Six entries, all of which also appear in `attrsSetQ` but shifted. For example, 16843156 is
     * index 2 here and index 4 in `attrsSetQ`.
     */
    public static final int[] attrsSetP = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};

    /**
     * Twenty-three entries. The thirteen smaller values take indices 0 to 12, and the larger ones
     * follow.
     */
    public static final int[] attrsSetQ = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231,
            16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130903055, 2130903075, 2130903077, 2130903087,
            2130903356, 2130903598, 2130903599, 2130903898, 2130904007, 2130904234};

    /**
     * Nine entries, indices 0 to 8.
     */
    public static final int[] attrsSetR = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057,
            2130903946, 2130904064};

    /**
     * Three entries, indices 0 to 2.
     */
    public static final int[] attrsSetS = {16843126, 16843465, 2130903907};

    /**
     * Two entries, indices 0 and 1.
     */
    public static final int[] attrsSetT = {2130903909, 2130903916};

    /**
     * Five entries, indices 0 to 4, ending with 2130903941.
     */
    public static final int[] attrsSetU = {16842930, 16843126, 16843131, 16843362, 2130903941};

    /**
     * Sixteen entries, indices 0 to 15.
     */
    public static final int[] attrsSetV = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105,
            16843106, 16843107, 16843108, 16843692, 16844165, 2130903551, 2130903560, 2130904117, 2130904172};

    /**
     * Thirty entries, indices 0 to 29. It shares several values with `attrsSetA` at different
     * positions.
     */
    public static final int[] attrsSetW = {16842927, 16843072, 2130903184, 2130903273, 2130903274, 2130903357,
            2130903358, 2130903359, 2130903360, 2130903361, 2130903362, 2130903760, 2130903762, 2130903817, 2130903826,
            2130903888, 2130903889, 2130903941, 2130904070, 2130904072, 2130904073, 2130904211, 2130904215, 2130904216,
            2130904217, 2130904218, 2130904219, 2130904220, 2130904222, 2130904223};

    /**
     * Five entries, indices 0 to 4.
     */
    public static final int[] attrsSetX = {16842752, 16842970, 2130903911, 2130903914, 2130904182};

    /**
     * Three entries, indices 0 to 2.
     */
    public static final int[] attrsSetY = {16842964, 2130903120, 2130903121};

    /**
     * Three entries, indices 0 to 2. 16842960 here is also in `attrsSetP` at index 1.
     */
    public static final int[] attrsSetZ = {16842960, 16842994, 16842995};
}
