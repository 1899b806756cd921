/*
 * Holds the lookup tables that pair lists of integer ids with positions inside those lists. Each
 * STYLEABLE_N array is a list of ids, and each STYLEABLE_N_INDEX_K field holds the position K
 * within the array STYLEABLE_N, so a caller reads STYLEABLE_N[STYLEABLE_N_INDEX_K] to pick one id
 * out. All members are static, so there is one shared copy per class loader, and class
 * initialization fills every field before any of them can be read. No field initializer reads
 * another field, so the order of declarations has no effect on the values.
 */
package app.res.ids;

// Indices into attribute id arrays, for the attributes that are still in use.
public abstract class ResourceIds {
    /**
     * Each index field holds the number after INDEX_ in its own name, and that number is a
     * position in the array named by the middle number. For example, STYLEABLE_26_INDEX_3 is 3,
     * and STYLEABLE_26[3] is 16842923. None of these fields is final, so none is a compile-time
     * constant. They cannot serve as switch case labels, and callers read the current value at run
     * time instead of having it inlined. Any assignment to one of them changes what every later
     * reader sees.
     */
    public static int STYLEABLE_26_INDEX_3 = 3;
    public static int STYLEABLE_29_INDEX_1 = 1;
    public static int STYLEABLE_66_INDEX_1 = 1;
    /**
     * A field with no initializer starts at the language default of 0. Every _INDEX_0 field in
     * this class relies on that default, so STYLEABLE_74_INDEX_0 selects STYLEABLE_74[0], which is
     * 2130968944.
     */
    public static int STYLEABLE_74_INDEX_0;
    public static int STYLEABLE_107_INDEX_2 = 2;
    public static int STYLEABLE_120_INDEX_2 = 2;
    /**
     * STYLEABLE_123 has 65 entries, so its valid positions run from 0 to 64. Entries 5 through 15
     * are consecutive values, so STYLEABLE_123_INDEX_11 selects STYLEABLE_123[11], which is
     * 2130968926.
     */
    public static int STYLEABLE_123_INDEX_11 = 11;
    /**
     * STYLEABLE_26 has 42 entries, positions 0 to 41. The fields for this array cover 0 to 37 and
     * then 39 to 41, and no STYLEABLE_26_INDEX_38 is declared here.
     */
    public static int STYLEABLE_26_INDEX_4 = 4;
    public static int STYLEABLE_66_INDEX_2 = 2;
    public static int STYLEABLE_74_INDEX_1 = 1;
    public static int STYLEABLE_107_INDEX_3 = 3;
    public static int STYLEABLE_120_INDEX_3 = 3;
    public static int STYLEABLE_123_INDEX_12 = 12;
    /**
     * STYLEABLE_124 has three entries. Its fields 0, 1 and 2 cover every position, and index 2
     * reads 2130969207.
     */
    public static int STYLEABLE_124_INDEX_0;
    public static int STYLEABLE_26_INDEX_5 = 5;
    public static int STYLEABLE_30_INDEX_0;
    public static int STYLEABLE_66_INDEX_3 = 3;
    public static int STYLEABLE_107_INDEX_4 = 4;
    public static int STYLEABLE_120_INDEX_4 = 4;
    public static int STYLEABLE_123_INDEX_13 = 13;
    /**
     * The index fields are grouped by neither array nor position. Declarations for different
     * arrays are interleaved throughout the class. Nothing depends on this order, so a field can
     * be moved or added anywhere in the class without changing any value.
     */
    public static int STYLEABLE_124_INDEX_1 = 1;
    public static int STYLEABLE_26_INDEX_6 = 6;
    public static int STYLEABLE_30_INDEX_1 = 1;
    public static int STYLEABLE_107_INDEX_5 = 5;
    public static int STYLEABLE_120_INDEX_5 = 5;
    public static int STYLEABLE_123_INDEX_14 = 14;
    public static int STYLEABLE_124_INDEX_2 = 2;
    /**
     * STYLEABLE_19 has twelve entries. Its fields run without a gap from 0 to 11, and
     * STYLEABLE_19_INDEX_11 reads the last entry, 2130970033.
     */
    public static int STYLEABLE_19_INDEX_0;
    public static int STYLEABLE_26_INDEX_7 = 7;
    public static int STYLEABLE_30_INDEX_2 = 2;
    /**
     * STYLEABLE_76 holds the same two numbers as STYLEABLE_74, so the same position returns the
     * same id from either array. The two are still separate array objects: a reference comparison
     * between them is false, while java.util.Arrays.equals is true. Writing to one leaves the
     * other unchanged.
     */
    public static int STYLEABLE_76_INDEX_0;
    public static int STYLEABLE_107_INDEX_6 = 6;
    public static int STYLEABLE_120_INDEX_6 = 6;
    public static int STYLEABLE_123_INDEX_15 = 15;
    public static int STYLEABLE_19_INDEX_1 = 1;
    public static int STYLEABLE_26_INDEX_8 = 8;
    /**
     * STYLEABLE_68 has one element, so 0 is its only valid position. Any other index would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int STYLEABLE_68_INDEX_0;
    public static int STYLEABLE_76_INDEX_1 = 1;
    public static int STYLEABLE_107_INDEX_7 = 7;
    public static int STYLEABLE_120_INDEX_7 = 7;
    public static int STYLEABLE_123_INDEX_16 = 16;
    public static int STYLEABLE_19_INDEX_2 = 2;
    public static int STYLEABLE_26_INDEX_9 = 9;
    public static int STYLEABLE_107_INDEX_8 = 8;
    public static int STYLEABLE_120_INDEX_8 = 8;
    public static int STYLEABLE_123_INDEX_17 = 17;
    /**
     * STYLEABLE_126 has eight entries. Its fields declare every position from 0 to 7.
     */
    public static int STYLEABLE_126_INDEX_0;
    public static int STYLEABLE_19_INDEX_3 = 3;
    public static int STYLEABLE_26_INDEX_10 = 10;
    public static int STYLEABLE_69_INDEX_0;
    public static int STYLEABLE_77_INDEX_0;
    public static int STYLEABLE_107_INDEX_9 = 9;
    public static int STYLEABLE_120_INDEX_9 = 9;
    public static int STYLEABLE_123_INDEX_18 = 18;
    public static int STYLEABLE_126_INDEX_1 = 1;
    public static int STYLEABLE_19_INDEX_4 = 4;
    public static int STYLEABLE_26_INDEX_11 = 11;
    public static int STYLEABLE_69_INDEX_1 = 1;
    public static int STYLEABLE_77_INDEX_1 = 1;
    public static int STYLEABLE_120_INDEX_10 = 10;
    public static int STYLEABLE_123_INDEX_19 = 19;
    public static int STYLEABLE_126_INDEX_2 = 2;
    public static int STYLEABLE_19_INDEX_5 = 5;
    public static int STYLEABLE_26_INDEX_12 = 12;
    public static int STYLEABLE_69_INDEX_2 = 2;
    public static int STYLEABLE_120_INDEX_11 = 11;
    public static int STYLEABLE_123_INDEX_20 = 20;
    public static int STYLEABLE_126_INDEX_3 = 3;
    public static int STYLEABLE_19_INDEX_6 = 6;
    public static int STYLEABLE_26_INDEX_13 = 13;
    public static int STYLEABLE_69_INDEX_3 = 3;
    public static int STYLEABLE_78_INDEX_0;
    /**
     * The STYLEABLE_109 fields start at 0 and then continue from 2, so no field names position 1.
     * The array has 22 entries, and STYLEABLE_109_INDEX_2 selects 16843078.
     */
    public static int STYLEABLE_109_INDEX_0;
    public static int STYLEABLE_120_INDEX_12 = 12;
    public static int STYLEABLE_123_INDEX_21 = 21;
    public static int STYLEABLE_126_INDEX_4 = 4;
    public static int STYLEABLE_19_INDEX_7 = 7;
    public static int STYLEABLE_26_INDEX_14 = 14;
    public static int STYLEABLE_69_INDEX_4 = 4;
    public static int STYLEABLE_78_INDEX_1 = 1;
    public static int STYLEABLE_109_INDEX_2 = 2;
    public static int STYLEABLE_120_INDEX_13 = 13;
    public static int STYLEABLE_123_INDEX_22 = 22;
    public static int STYLEABLE_126_INDEX_5 = 5;
    public static int STYLEABLE_19_INDEX_8 = 8;
    public static int STYLEABLE_26_INDEX_15 = 15;
    public static int STYLEABLE_69_INDEX_5 = 5;
    public static int STYLEABLE_78_INDEX_2 = 2;
    public static int STYLEABLE_109_INDEX_3 = 3;
    public static int STYLEABLE_120_INDEX_14 = 14;
    public static int STYLEABLE_123_INDEX_23 = 23;
    public static int STYLEABLE_126_INDEX_6 = 6;
    public static int STYLEABLE_19_INDEX_9 = 9;
    public static int STYLEABLE_26_INDEX_16 = 16;
    public static int STYLEABLE_69_INDEX_6 = 6;
    public static int STYLEABLE_109_INDEX_4 = 4;
    public static int STYLEABLE_120_INDEX_15 = 15;
    public static int STYLEABLE_123_INDEX_24 = 24;
    public static int STYLEABLE_126_INDEX_7 = 7;
    public static int STYLEABLE_19_INDEX_10 = 10;
    public static int STYLEABLE_26_INDEX_17 = 17;
    public static int STYLEABLE_69_INDEX_7 = 7;
    public static int STYLEABLE_79_INDEX_0;
    public static int STYLEABLE_109_INDEX_5 = 5;
    public static int STYLEABLE_120_INDEX_16 = 16;
    public static int STYLEABLE_123_INDEX_25 = 25;
    public static int STYLEABLE_19_INDEX_11 = 11;
    public static int STYLEABLE_26_INDEX_18 = 18;
    public static int STYLEABLE_69_INDEX_8 = 8;
    public static int STYLEABLE_79_INDEX_1 = 1;
    public static int STYLEABLE_109_INDEX_6 = 6;
    public static int STYLEABLE_120_INDEX_17 = 17;
    public static int STYLEABLE_123_INDEX_26 = 26;
    public static int STYLEABLE_26_INDEX_19 = 19;
    public static int STYLEABLE_69_INDEX_9 = 9;
    public static int STYLEABLE_79_INDEX_2 = 2;
    public static int STYLEABLE_109_INDEX_7 = 7;
    public static int STYLEABLE_120_INDEX_18 = 18;
    public static int STYLEABLE_123_INDEX_27 = 27;
    /**
     * No STYLEABLE_20_INDEX_0 is declared here, so the fields for STYLEABLE_20 start at position
     * 1. The array has nine entries, so the fields for positions 1 to 8 end at its last element,
     * 2130969989.
     */
    public static int STYLEABLE_20_INDEX_1 = 1;
    public static int STYLEABLE_26_INDEX_20 = 20;
    public static int STYLEABLE_69_INDEX_10 = 10;
    public static int STYLEABLE_109_INDEX_8 = 8;
    public static int STYLEABLE_120_INDEX_19 = 19;
    public static int STYLEABLE_123_INDEX_28 = 28;
    public static int STYLEABLE_20_INDEX_2 = 2;
    public static int STYLEABLE_26_INDEX_21 = 21;
    public static int STYLEABLE_69_INDEX_11 = 11;
    public static int STYLEABLE_109_INDEX_9 = 9;
    public static int STYLEABLE_120_INDEX_20 = 20;
    public static int STYLEABLE_123_INDEX_29 = 29;
    public static int STYLEABLE_20_INDEX_3 = 3;
    public static int STYLEABLE_26_INDEX_22 = 22;
    public static int STYLEABLE_69_INDEX_12 = 12;
    /**
     * STYLEABLE_81 has three entries. The fields for positions 0, 1 and 2 cover all of them.
     */
    public static int STYLEABLE_81_INDEX_0;
    public static int STYLEABLE_109_INDEX_10 = 10;
    public static int STYLEABLE_120_INDEX_21 = 21;
    public static int STYLEABLE_123_INDEX_30 = 30;
    public static int STYLEABLE_20_INDEX_4 = 4;
    public static int STYLEABLE_26_INDEX_23 = 23;
    public static int STYLEABLE_45_INDEX_0;
    public static int STYLEABLE_69_INDEX_13 = 13;
    public static int STYLEABLE_81_INDEX_1 = 1;
    public static int STYLEABLE_109_INDEX_11 = 11;
    public static int STYLEABLE_120_INDEX_22 = 22;
    public static int STYLEABLE_123_INDEX_31 = 31;
    public static int STYLEABLE_20_INDEX_5 = 5;
    public static int STYLEABLE_26_INDEX_24 = 24;
    public static int STYLEABLE_45_INDEX_1 = 1;
    public static int STYLEABLE_69_INDEX_14 = 14;
    public static int STYLEABLE_81_INDEX_2 = 2;
    public static int STYLEABLE_109_INDEX_12 = 12;
    public static int STYLEABLE_120_INDEX_23 = 23;
    public static int STYLEABLE_123_INDEX_32 = 32;
    public static int STYLEABLE_20_INDEX_6 = 6;
    public static int STYLEABLE_26_INDEX_25 = 25;
    public static int STYLEABLE_69_INDEX_15 = 15;
    public static int STYLEABLE_109_INDEX_13 = 13;
    public static int STYLEABLE_120_INDEX_24 = 24;
    public static int STYLEABLE_123_INDEX_33 = 33;
    public static int STYLEABLE_20_INDEX_7 = 7;
    public static int STYLEABLE_26_INDEX_26 = 26;
    public static int STYLEABLE_69_INDEX_16 = 16;
    public static int STYLEABLE_109_INDEX_14 = 14;
    public static int STYLEABLE_120_INDEX_25 = 25;
    public static int STYLEABLE_123_INDEX_34 = 34;
    public static int STYLEABLE_20_INDEX_8 = 8;
    public static int STYLEABLE_26_INDEX_27 = 27;
    /**
     * STYLEABLE_47 has a single element, so its only field is position 0, which holds 2130968899.
     */
    public static int STYLEABLE_47_INDEX_0;
    /**
     * The STYLEABLE_69 fields jump from 16 to 19. STYLEABLE_69 has 21 entries, so index 19 reads
     * 2130969816 and index 20 reads the last entry, 2130969817.
     */
    public static int STYLEABLE_69_INDEX_19 = 19;
    public static int STYLEABLE_109_INDEX_15 = 15;
    public static int STYLEABLE_123_INDEX_35 = 35;
    public static int STYLEABLE_26_INDEX_28 = 28;
    public static int STYLEABLE_69_INDEX_20 = 20;
    public static int STYLEABLE_109_INDEX_16 = 16;
    /**
     * STYLEABLE_121 has sixteen entries. Its fields cover 0 to 10, 12 and 14, so index 14 reads
     * 2130969872.
     */
    public static int STYLEABLE_121_INDEX_0;
    public static int STYLEABLE_123_INDEX_36 = 36;
    public static int STYLEABLE_26_INDEX_29 = 29;
    public static int STYLEABLE_48_INDEX_0;
    public static int STYLEABLE_109_INDEX_17 = 17;
    public static int STYLEABLE_121_INDEX_1 = 1;
    public static int STYLEABLE_123_INDEX_37 = 37;
    public static int STYLEABLE_26_INDEX_30 = 30;
    public static int STYLEABLE_48_INDEX_1 = 1;
    public static int STYLEABLE_70_INDEX_0;
    public static int STYLEABLE_109_INDEX_18 = 18;
    public static int STYLEABLE_121_INDEX_2 = 2;
    public static int STYLEABLE_123_INDEX_38 = 38;
    public static int STYLEABLE_23_INDEX_0;
    public static int STYLEABLE_26_INDEX_31 = 31;
    public static int STYLEABLE_70_INDEX_1 = 1;
    public static int STYLEABLE_109_INDEX_19 = 19;
    public static int STYLEABLE_121_INDEX_3 = 3;
    public static int STYLEABLE_123_INDEX_39 = 39;
    public static int STYLEABLE_23_INDEX_1 = 1;
    public static int STYLEABLE_26_INDEX_32 = 32;
    public static int STYLEABLE_70_INDEX_2 = 2;
    public static int STYLEABLE_109_INDEX_20 = 20;
    public static int STYLEABLE_121_INDEX_4 = 4;
    public static int STYLEABLE_123_INDEX_40 = 40;
    public static int STYLEABLE_23_INDEX_2 = 2;
    public static int STYLEABLE_26_INDEX_33 = 33;
    public static int STYLEABLE_109_INDEX_21 = 21;
    public static int STYLEABLE_121_INDEX_5 = 5;
    public static int STYLEABLE_123_INDEX_41 = 41;
    public static int STYLEABLE_23_INDEX_3 = 3;
    public static int STYLEABLE_26_INDEX_34 = 34;
    public static int STYLEABLE_51_INDEX_0;
    /**
     * The STYLEABLE_71 fields start at 1 and skip 5. The array has ten entries, so
     * STYLEABLE_71_INDEX_9 reads the last one, 2130970061.
     */
    public static int STYLEABLE_71_INDEX_1 = 1;
    public static int STYLEABLE_121_INDEX_6 = 6;
    public static int STYLEABLE_123_INDEX_42 = 42;
    public static int STYLEABLE_23_INDEX_4 = 4;
    public static int STYLEABLE_26_INDEX_35 = 35;
    public static int STYLEABLE_51_INDEX_1 = 1;
    public static int STYLEABLE_71_INDEX_2 = 2;
    public static int STYLEABLE_121_INDEX_7 = 7;
    public static int STYLEABLE_123_INDEX_43 = 43;
    public static int STYLEABLE_23_INDEX_5 = 5;
    public static int STYLEABLE_26_INDEX_36 = 36;
    public static int STYLEABLE_51_INDEX_2 = 2;
    public static int STYLEABLE_71_INDEX_3 = 3;
    public static int STYLEABLE_111_INDEX_0;
    public static int STYLEABLE_121_INDEX_8 = 8;
    public static int STYLEABLE_123_INDEX_44 = 44;
    public static int STYLEABLE_23_INDEX_6 = 6;
    public static int STYLEABLE_26_INDEX_37 = 37;
    public static int STYLEABLE_71_INDEX_4 = 4;
    public static int STYLEABLE_111_INDEX_1 = 1;
    public static int STYLEABLE_121_INDEX_9 = 9;
    public static int STYLEABLE_123_INDEX_45 = 45;
    public static int STYLEABLE_23_INDEX_7 = 7;
    /**
     * This is where the STYLEABLE_26 fields step over position 38. Index 39 reads 2130969766 and
     * index 40 reads 2130969769.
     */
    public static int STYLEABLE_26_INDEX_39 = 39;
    public static int STYLEABLE_71_INDEX_6 = 6;
    public static int STYLEABLE_111_INDEX_2 = 2;
    public static int STYLEABLE_121_INDEX_10 = 10;
    public static int STYLEABLE_123_INDEX_46 = 46;
    public static int STYLEABLE_23_INDEX_8 = 8;
    public static int STYLEABLE_26_INDEX_40 = 40;
    public static int STYLEABLE_71_INDEX_7 = 7;
    public static int STYLEABLE_111_INDEX_3 = 3;
    public static int STYLEABLE_121_INDEX_12 = 12;
    public static int STYLEABLE_123_INDEX_47 = 47;
    /**
     * STYLEABLE_11 has eight entries. The fields from 0 to 7 cover all of them, and index 0 reads
     * 16842964.
     */
    public static int STYLEABLE_11_INDEX_0;
    public static int STYLEABLE_23_INDEX_9 = 9;
    public static int STYLEABLE_26_INDEX_41 = 41;
    public static int STYLEABLE_71_INDEX_8 = 8;
    public static int STYLEABLE_111_INDEX_4 = 4;
    public static int STYLEABLE_121_INDEX_14 = 14;
    public static int STYLEABLE_123_INDEX_48 = 48;
    public static int STYLEABLE_11_INDEX_1 = 1;
    public static int STYLEABLE_23_INDEX_10 = 10;
    public static int STYLEABLE_71_INDEX_9 = 9;
    public static int STYLEABLE_111_INDEX_5 = 5;
    public static int STYLEABLE_123_INDEX_49 = 49;
    public static int STYLEABLE_11_INDEX_2 = 2;
    public static int STYLEABLE_23_INDEX_11 = 11;
    public static int STYLEABLE_27_INDEX_0;
    public static int STYLEABLE_111_INDEX_6 = 6;
    /**
     * STYLEABLE_122 has one element, so this default of 0 is its only valid position.
     */
    public static int STYLEABLE_122_INDEX_0;
    public static int STYLEABLE_123_INDEX_50 = 50;
    public static int STYLEABLE_11_INDEX_3 = 3;
    public static int STYLEABLE_23_INDEX_12 = 12;
    public static int STYLEABLE_27_INDEX_1 = 1;
    public static int STYLEABLE_72_INDEX_0;
    public static int STYLEABLE_111_INDEX_7 = 7;
    public static int STYLEABLE_123_INDEX_51 = 51;
    public static int STYLEABLE_11_INDEX_4 = 4;
    public static int STYLEABLE_23_INDEX_13 = 13;
    public static int STYLEABLE_27_INDEX_2 = 2;
    public static int STYLEABLE_72_INDEX_1 = 1;
    public static int STYLEABLE_100_INDEX_0;
    /**
     * STYLEABLE_123_INDEX_0 is declared long after the higher STYLEABLE_123 positions. Static
     * initialization still gives it 0 before any code outside the class can read it, and it
     * selects 16842766.
     */
    public static int STYLEABLE_123_INDEX_0;
    public static int STYLEABLE_123_INDEX_52 = 52;
    public static int STYLEABLE_11_INDEX_5 = 5;
    public static int STYLEABLE_23_INDEX_14 = 14;
    public static int STYLEABLE_27_INDEX_3 = 3;
    public static int STYLEABLE_72_INDEX_2 = 2;
    public static int STYLEABLE_123_INDEX_1 = 1;
    public static int STYLEABLE_123_INDEX_53 = 53;
    public static int STYLEABLE_11_INDEX_6 = 6;
    public static int STYLEABLE_23_INDEX_15 = 15;
    public static int STYLEABLE_27_INDEX_4 = 4;
    public static int STYLEABLE_72_INDEX_3 = 3;
    public static int STYLEABLE_123_INDEX_2 = 2;
    public static int STYLEABLE_123_INDEX_54 = 54;
    public static int STYLEABLE_11_INDEX_7 = 7;
    public static int STYLEABLE_23_INDEX_16 = 16;
    public static int STYLEABLE_27_INDEX_5 = 5;
    public static int STYLEABLE_72_INDEX_4 = 4;
    public static int STYLEABLE_123_INDEX_3 = 3;
    /**
     * The STYLEABLE_123 fields jump from 54 to 57. No fields for positions 55 and 56 are declared
     * here.
     */
    public static int STYLEABLE_123_INDEX_57 = 57;
    public static int STYLEABLE_23_INDEX_17 = 17;
    public static int STYLEABLE_27_INDEX_6 = 6;
    public static int STYLEABLE_72_INDEX_5 = 5;
    public static int STYLEABLE_123_INDEX_4 = 4;
    public static int STYLEABLE_123_INDEX_58 = 58;
    public static int STYLEABLE_72_INDEX_6 = 6;
    public static int STYLEABLE_123_INDEX_5 = 5;
    public static int STYLEABLE_123_INDEX_59 = 59;
    /**
     * STYLEABLE_13, STYLEABLE_28 and STYLEABLE_64 each start with a default-zero field here.
     * STYLEABLE_13 and STYLEABLE_28 have three entries each, and STYLEABLE_64 has two.
     */
    public static int STYLEABLE_13_INDEX_0;
    public static int STYLEABLE_28_INDEX_0;
    public static int STYLEABLE_64_INDEX_0;
    public static int STYLEABLE_72_INDEX_7 = 7;
    public static int STYLEABLE_105_INDEX_0;
    public static int STYLEABLE_123_INDEX_6 = 6;
    public static int STYLEABLE_123_INDEX_60 = 60;
    public static int STYLEABLE_13_INDEX_1 = 1;
    public static int STYLEABLE_28_INDEX_1 = 1;
    public static int STYLEABLE_64_INDEX_1 = 1;
    public static int STYLEABLE_72_INDEX_8 = 8;
    public static int STYLEABLE_123_INDEX_7 = 7;
    public static int STYLEABLE_123_INDEX_61 = 61;
    public static int STYLEABLE_13_INDEX_2 = 2;
    /**
     * STYLEABLE_26_INDEX_0 is 0 by default and selects the first entry of STYLEABLE_26, which is
     * 16842804.
     */
    public static int STYLEABLE_26_INDEX_0;
    public static int STYLEABLE_28_INDEX_2 = 2;
    public static int STYLEABLE_72_INDEX_9 = 9;
    public static int STYLEABLE_123_INDEX_8 = 8;
    public static int STYLEABLE_123_INDEX_62 = 62;
    public static int STYLEABLE_26_INDEX_1 = 1;
    public static int STYLEABLE_107_INDEX_0;
    public static int STYLEABLE_120_INDEX_0;
    public static int STYLEABLE_123_INDEX_9 = 9;
    public static int STYLEABLE_123_INDEX_63 = 63;
    public static int STYLEABLE_26_INDEX_2 = 2;
    /**
     * STYLEABLE_29 has two entries, 2130969012 and 2130969015. Its fields 0 and 1 cover both.
     */
    public static int STYLEABLE_29_INDEX_0;
    public static int STYLEABLE_66_INDEX_0;
    public static int STYLEABLE_107_INDEX_1 = 1;
    public static int STYLEABLE_120_INDEX_1 = 1;
    public static int STYLEABLE_123_INDEX_10 = 10;
    /**
     * Position 64 is the last valid position in the 65-entry STYLEABLE_123, and it reads
     * 2130969831. A larger index would throw ArrayIndexOutOfBoundsException.
     */
    public static int STYLEABLE_123_INDEX_64 = 64;
    /**
     * Each array initializer builds a new array when the class initializes. Its length is the
     * number of literals, and each literal's position is fixed by its place in the list. The index
     * fields are plain positions, so inserting or removing a literal before a position shifts
     * every later element. Every index field for that array at or past the change must then be
     * renumbered, or it will return a different id.
     */
    public static int[] STYLEABLE_1 = {2130968877, 2130968885, 2130968886, 2130969101, 2130969102, 2130969103, 2130969104,
            2130969105, 2130969106, 2130969145, 2130969163, 2130969164, 2130969195, 2130969321, 2130969328, 2130969334,
            2130969335, 2130969339, 2130969359, 2130969381, 2130969507, 2130969645, 2130969696, 2130969707, 2130969708,
            2130969824, 2130969828, 2130969957, 2130969970};
    /**
     * STYLEABLE_2 and STYLEABLE_3 each hold one element, so 0 is the only position that reads
     * either of them.
     */
    public static int[] STYLEABLE_2 = {16842931};
    public static int[] STYLEABLE_3 = {16843071};
    /**
     * STYLEABLE_4 has length 0. Any index into it throws ArrayIndexOutOfBoundsException, and code
     * that loops over it does nothing.
     */
    public static int[] STYLEABLE_4 = new int[0];
    public static int[] STYLEABLE_5 = {2130968877, 2130968885, 2130969023, 2130969321, 2130969828, 2130969970};
    public static int[] STYLEABLE_6 = {2130969216, 2130969365};
    public static int[] STYLEABLE_7 = {16842994, 2130968939, 2130968940, 2130969495, 2130969496, 2130969641, 2130969779,
            2130969781};
    /**
     * STYLEABLE_8 and STYLEABLE_114 hold the same six values in the same order. They are distinct
     * arrays, so each must be edited on its own.
     */
    public static int[] STYLEABLE_8 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static int[] STYLEABLE_9 = {16842960, 16843161};
    public static int[] STYLEABLE_10 = {16843161, 16843849, 16843850, 16843851};
    public static int[] STYLEABLE_11 = {16842964, 16843919, 16844096, 2130969195, 2130969217, 2130969485, 2130969486, 2130969814};
    public static int[] STYLEABLE_12 = {2130969808, 2130969809, 2130969811, 2130969812};
    public static int[] STYLEABLE_13 = {2130969481, 2130969482, 2130969483};
    public static int[] STYLEABLE_14 = {16843033, 2130969799, 2130969955, 2130969956};
    public static int[] STYLEABLE_15 = {16843074, 2130969951, 2130969952, 2130969953};
    public static int[] STYLEABLE_16 = {16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    public static int[] STYLEABLE_17 = {16842804, 2130968866, 2130968867, 2130968868, 2130968869, 2130968870, 2130969176,
            2130969177, 2130969178, 2130969179, 2130969181, 2130969182, 2130969183, 2130969184, 2130969269, 2130969300,
            2130969309, 2130969407, 2130969488, 2130969872, 2130969927};
    /**
     * STYLEABLE_18 is the longest list here. It starts with two small values followed by ascending
     * larger ones, so a position in it only stays correct while every earlier literal stays in
     * place.
     */
    public static int[] STYLEABLE_18 = {16842839, 16842926, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584,
            2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591, 2130968593, 2130968594,
            2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603,
            2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968611, 2130968615,
            2130968622, 2130968623, 2130968624, 2130968625, 2130968865, 2130968914, 2130968932, 2130968933, 2130968934,
            2130968935, 2130968936, 2130968942, 2130968943, 2130968972, 2130968981, 2130969036, 2130969037, 2130969038,
            2130969040, 2130969041, 2130969042, 2130969043, 2130969060, 2130969062, 2130969073, 2130969116, 2130969159,
            2130969160, 2130969161, 2130969166, 2130969171, 2130969188, 2130969189, 2130969192, 2130969193, 2130969194,
            2130969334, 2130969352, 2130969491, 2130969492, 2130969493, 2130969494, 2130969497, 2130969498, 2130969499,
            2130969500, 2130969501, 2130969502, 2130969503, 2130969504, 2130969505, 2130969671, 2130969672, 2130969673,
            2130969695, 2130969697, 2130969715, 2130969717, 2130969718, 2130969719, 2130969758, 2130969759, 2130969760,
            2130969761, 2130969791, 2130969792, 2130969837, 2130969895, 2130969897, 2130969898, 2130969899, 2130969901,
            2130969902, 2130969903, 2130969904, 2130969915, 2130969916, 2130969972, 2130969973, 2130969975, 2130969976,
            2130970035, 2130970049, 2130970050, 2130970051, 2130970052, 2130970053, 2130970054, 2130970055, 2130970056,
            2130970057, 2130970058};
    public static int[] STYLEABLE_19 = {2130968878, 2130968889, 2130968890, 2130968892, 2130968893, 2130968894, 2130969336,
            2130969337, 2130969552, 2130969651, 2130970032, 2130970033};
    public static int[] STYLEABLE_20 = {16843065, 2130969326, 2130969360, 2130969602, 2130969772, 2130969774, 2130969984,
            2130969987, 2130969989};
    public static int[] STYLEABLE_21 = {2130968887, 2130969195, 2130969234, 2130969235, 2130969236, 2130969237, 2130969238,
            2130969329, 2130969644, 2130969664, 2130969666, 2130969667};
    public static int[] STYLEABLE_22 = {16843072, 2130969375};
    public static int[] STYLEABLE_23 = {16843039, 16843040, 16843840, 2130968887, 2130968901, 2130968902, 2130968903, 2130968904,
            2130968905, 2130968907, 2130968908, 2130968909, 2130969315, 2130969664, 2130969666, 2130969667, 2130969670,
            2130969766, 2130969769};
    public static int[] STYLEABLE_24 = {2130968626};
    public static int[] STYLEABLE_25 = {16843071, 16843072, 2130968953, 2130968954, 2130968955, 2130968957, 2130968958,
            2130968959, 2130969107, 2130969108, 2130969110, 2130969111, 2130969113};
    /**
     * STYLEABLE_26 rises in value from its first entry to its last, and entry 41, 2130969932, is
     * the last. Adding a literal in the middle to keep that order would move the entries after it,
     * so fields such as STYLEABLE_26_INDEX_39 to 41 would need to change with it.
     */
    public static int[] STYLEABLE_26 = {16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968975,
            2130968976, 2130968979, 2130968980, 2130968982, 2130968983, 2130968984, 2130968986, 2130968987, 2130968988,
            2130968989, 2130968990, 2130968991, 2130968992, 2130968997, 2130968998, 2130968999, 2130969001, 2130969016,
            2130969017, 2130969018, 2130969019, 2130969020, 2130969021, 2130969022, 2130969208, 2130969327, 2130969340,
            2130969344, 2130969732, 2130969766, 2130969769, 2130969776, 2130969917, 2130969932};
    public static int[] STYLEABLE_27 = {2130968974, 2130968993, 2130968994, 2130968995, 2130969763, 2130969782, 2130969783};
    public static int[] STYLEABLE_28 = {2130969361, 2130969363, 2130969364};
    public static int[] STYLEABLE_29 = {2130969012, 2130969015};
    public static int[] STYLEABLE_30 = {2130969013, 2130969540, 2130969764};
    public static int[] STYLEABLE_31 = {2130969027, 2130969028, 2130969029, 2130969114, 2130969219, 2130969220, 2130969221,
            2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969233, 2130969311, 2130969555, 2130969753,
            2130969755, 2130969815, 2130969957, 2130969959, 2130969960, 2130969967, 2130969971};
    public static int[] STYLEABLE_32 = {2130969419, 2130969420};
    public static int[] STYLEABLE_33 = {16843173, 16843551, 16844359, 2130968627, 2130969403};
    public static int[] STYLEABLE_34 = {16843015, 2130968937, 2130968944, 2130968945};
    /**
     * STYLEABLE_35, STYLEABLE_36 and STYLEABLE_38 share long runs of the same values. They still
     * differ in places, so the same position can hold different ids in each, and a position valid
     * in one cannot be assumed valid in another.
     */
    public static int[] STYLEABLE_35 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
            16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968631, 2130968632,
            2130968896, 2130968897, 2130968898, 2130968971, 2130969096, 2130969097, 2130969175, 2130969280, 2130969281,
            2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290,
            2130969291, 2130969292, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969317, 2130969421,
            2130969422, 2130969423, 2130969424, 2130969425, 2130969426, 2130969427, 2130969428, 2130969429, 2130969430,
            2130969431, 2130969432, 2130969433, 2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969439,
            2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969445, 2130969446, 2130969447, 2130969448,
            2130969449, 2130969450, 2130969451, 2130969452, 2130969453, 2130969454, 2130969455, 2130969456, 2130969457,
            2130969458, 2130969459, 2130969460, 2130969461, 2130969462, 2130969463, 2130969464, 2130969465, 2130969466,
            2130969468, 2130969469, 2130969470, 2130969471, 2130969472, 2130969473, 2130969474, 2130969475, 2130969476,
            2130969479, 2130969484, 2130969635, 2130969636, 2130969679, 2130969686, 2130969693, 2130969709, 2130969710,
            2130969711, 2130969992, 2130969994, 2130969996, 2130970040};
    public static int[] STYLEABLE_36 = {16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
            16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
            16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968896, 2130968897, 2130968898, 2130968971,
            2130969005, 2130969006, 2130969007, 2130969008, 2130969009, 2130969093, 2130969096, 2130969097, 2130969280,
            2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289,
            2130969290, 2130969291, 2130969292, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969317,
            2130969413, 2130969421, 2130969422, 2130969423, 2130969424, 2130969425, 2130969426, 2130969427, 2130969428,
            2130969429, 2130969430, 2130969431, 2130969432, 2130969433, 2130969434, 2130969435, 2130969436, 2130969437,
            2130969438, 2130969439, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969445, 2130969446,
            2130969447, 2130969448, 2130969449, 2130969450, 2130969451, 2130969452, 2130969453, 2130969454, 2130969455,
            2130969456, 2130969457, 2130969458, 2130969459, 2130969460, 2130969461, 2130969462, 2130969463, 2130969464,
            2130969465, 2130969466, 2130969468, 2130969469, 2130969470, 2130969471, 2130969472, 2130969473, 2130969474,
            2130969475, 2130969476, 2130969479, 2130969480, 2130969484};
    public static int[] STYLEABLE_37 = {2130969099, 2130969692};
    public static int[] STYLEABLE_38 = {16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
            16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
            16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
            2130968631, 2130968632, 2130968896, 2130968897, 2130968898, 2130968971, 2130969092, 2130969096, 2130969097,
            2130969158, 2130969175, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286,
            2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969294, 2130969295, 2130969296,
            2130969297, 2130969298, 2130969317, 2130969421, 2130969422, 2130969423, 2130969424, 2130969425, 2130969426,
            2130969427, 2130969428, 2130969429, 2130969430, 2130969431, 2130969432, 2130969433, 2130969434, 2130969435,
            2130969436, 2130969437, 2130969438, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444, 2130969445,
            2130969446, 2130969447, 2130969448, 2130969449, 2130969450, 2130969451, 2130969452, 2130969453, 2130969454,
            2130969455, 2130969456, 2130969457, 2130969458, 2130969459, 2130969460, 2130969461, 2130969463, 2130969464,
            2130969465, 2130969466, 2130969468, 2130969469, 2130969470, 2130969471, 2130969472, 2130969473, 2130969474,
            2130969475, 2130969476, 2130969479, 2130969484, 2130969635, 2130969636, 2130969679, 2130969686, 2130969693,
            2130969711, 2130969994, 2130969996};
    public static int[] STYLEABLE_39 = {2130969402, 2130969813};
    public static int[] STYLEABLE_40 = {16842931, 2130969416, 2130969417, 2130969418, 2130969467, 2130969477, 2130969478};
    public static int[] STYLEABLE_41 = {2130968863, 2130969139, 2130969140, 2130969141, 2130969142, 2130969143, 2130969144,
            2130969146, 2130969147, 2130969148, 2130969600};
    public static int[] STYLEABLE_42 = {2130968861, 2130968862, 2130968895, 2130969035, 2130969180, 2130969314, 2130969790,
            2130969939};
    public static int[] STYLEABLE_43 = {2130969195};
    public static int[] STYLEABLE_44 = {2130969026, 2130969195, 2130969227, 2130969327, 2130969776, 2130969780};
    /**
     * STYLEABLE_45 holds two consecutive values. Its fields for positions 0 and 1 select
     * 2130968899 and 2130968900.
     */
    public static int[] STYLEABLE_45 = {2130968899, 2130968900};
    public static int[] STYLEABLE_46 = {16842766, 2130968887, 2130968888, 2130968913, 2130969195, 2130969208, 2130969239,
            2130969240, 2130969241, 2130969242, 2130969243, 2130969244, 2130969245, 2130969246, 2130969247, 2130969248,
            2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254, 2130969255, 2130969256, 2130969257,
            2130969258, 2130969259, 2130969260, 2130969327, 2130969338, 2130969554, 2130969703, 2130969732, 2130969766,
            2130969769, 2130969776, 2130970028};
    /**
     * STYLEABLE_47 holds only the first value of STYLEABLE_45. Position 0 therefore returns the
     * same number from either array.
     */
    public static int[] STYLEABLE_47 = {2130968899};
    public static int[] STYLEABLE_48 = {2130969392, 2130969489};
    public static int[] STYLEABLE_49 = {2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307};
    public static int[] STYLEABLE_50 = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969299, 2130969308, 2130969309,
            2130969310, 2130970002};
    public static int[] STYLEABLE_51 = {16843017, 16843264, 2130969312};
    public static int[] STYLEABLE_52 = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
            16844049, 16844050, 16844051};
    public static int[] STYLEABLE_53 = {16843173, 16844052};
    public static int[] STYLEABLE_54 = {2130968629, 2130968910, 2130968931, 2130969115, 2130969135, 2130969353, 2130969354,
            2130969355, 2130969356, 2130969661, 2130969734, 2130969740, 2130969750, 2130970042};
    public static int[] STYLEABLE_55 = {2130969664, 2130969666, 2130969667, 2130969670};
    public static int[] STYLEABLE_56 = {16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
            16843560, 16843770, 16843840, 2130969138, 2130969313, 2130969635, 2130969637, 2130969992, 2130969994,
            2130969996};
    public static int[] STYLEABLE_57 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130969138, 2130969313, 2130969635, 2130969637, 2130969994, 2130969996, 2130970044, 2130970045,
            2130970046, 2130970047, 2130970048};
    public static int[] STYLEABLE_58 = {2130969138, 2130969175, 2130969313, 2130969400, 2130969637, 2130969679, 2130969681,
            2130969682, 2130969683, 2130969684, 2130969784, 2130969994};
    public static int[] STYLEABLE_59 = {16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
            16843840, 2130969138, 2130969313, 2130969635, 2130969637, 2130969994, 2130969996, 2130970043, 2130970044,
            2130970045, 2130970046, 2130970047};
    public static int[] STYLEABLE_60 = {2130969313, 2130969637, 2130969638, 2130969639, 2130969653, 2130969655, 2130969656,
            2130969999, 2130970000, 2130970001, 2130970037, 2130970038, 2130970039};
    public static int[] STYLEABLE_61 = {16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
            2130968896, 2130968897, 2130968898, 2130968971, 2130969096, 2130969097, 2130969317, 2130969421, 2130969422,
            2130969423, 2130969424, 2130969425, 2130969426, 2130969427, 2130969428, 2130969429, 2130969430, 2130969431,
            2130969432, 2130969433, 2130969434, 2130969435, 2130969436, 2130969437, 2130969438, 2130969439, 2130969440,
            2130969441, 2130969442, 2130969443, 2130969444, 2130969445, 2130969446, 2130969447, 2130969448, 2130969449,
            2130969450, 2130969451, 2130969452, 2130969453, 2130969454, 2130969456, 2130969457, 2130969458, 2130969459,
            2130969460, 2130969461, 2130969462, 2130969463, 2130969464, 2130969465, 2130969466, 2130969468, 2130969469,
            2130969470, 2130969471, 2130969472, 2130969473, 2130969474, 2130969475, 2130969476, 2130969479, 2130969484,
            2130969553, 2130969557, 2130969601, 2130969605};
    public static int[] STYLEABLE_62 = {16842927, 16842948, 16843046, 16843047, 16843048, 2130969164, 2130969169, 2130969558,
            2130969775};
    public static int[] STYLEABLE_63 = {16842931, 16842996, 16842997, 16843137};
    public static int[] STYLEABLE_64 = {2130969358, 2130969362};
    public static int[] STYLEABLE_65 = {16843436, 16843437};
    /**
     * STYLEABLE_66 holds four consecutive values. Its fields 0 to 3 cover them all, and
     * STYLEABLE_66_INDEX_3 reads 2130968883.
     */
    public static int[] STYLEABLE_66 = {2130968880, 2130968881, 2130968882, 2130968883};
    public static int[] STYLEABLE_67 = {2130969512, 2130969513, 2130969514, 2130969515, 2130969516, 2130969517};
    public static int[] STYLEABLE_68 = {16843296};
    /**
     * STYLEABLE_69 has 21 entries: six smaller values first, then fifteen larger ones. Its
     * declared positions stop at 16 and then resume at 19 and 20.
     */
    public static int[] STYLEABLE_69 = {16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968887, 2130968888,
            2130969123, 2130969195, 2130969339, 2130969341, 2130969342, 2130969343, 2130969345, 2130969346, 2130969732,
            2130969766, 2130969769, 2130969816, 2130969817};
    public static int[] STYLEABLE_70 = {2130968973, 2130969763, 2130969783};
    /**
     * STYLEABLE_71 has ten entries. Position 0 holds 16843277 and position 5 holds 2130969650, and
     * neither position has a field here.
     */
    public static int[] STYLEABLE_71 = {16843277, 2130969149, 2130969150, 2130969151, 2130969152, 2130969650, 2130969716,
            2130970059, 2130970060, 2130970061};
    public static int[] STYLEABLE_72 = {16843191, 16843192, 16843193, 16843194, 2130969373, 2130969385, 2130969386, 2130969393,
            2130969394, 2130969398};
    public static int[] STYLEABLE_73 = {16843237, 2130968956, 2130968975, 2130968977, 2130968978, 2130968979, 2130969732,
            2130969766, 2130969769, 2130969810, 2130969816, 2130969817};
    /**
     * STYLEABLE_74 and STYLEABLE_76 below hold the same two values. Each has its own fields for
     * positions 0 and 1.
     */
    public static int[] STYLEABLE_74 = {2130968944, 2130970029};
    public static int[] STYLEABLE_75 = {2130969165, 2130969167, 2130969168, 2130969170};
    public static int[] STYLEABLE_76 = {2130968944, 2130970029};
    public static int[] STYLEABLE_77 = {2130969766, 2130969769};
    public static int[] STYLEABLE_78 = {16843958, 16844159, 2130969488};
    public static int[] STYLEABLE_79 = {16842804, 16844159, 2130969488};
    public static int[] STYLEABLE_80 = {2130969014, 2130969401};
    public static int[] STYLEABLE_81 = {2130969644, 2130969825, 2130969958};
    public static int[] STYLEABLE_82 = {16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    public static int[] STYLEABLE_83 = {16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
            16843235, 16843236, 16843237, 16843375, 2130968592, 2130968612, 2130968614, 2130968628, 2130969100,
            2130969345, 2130969346, 2130969652, 2130969773, 2130969978};
    public static int[] STYLEABLE_84 = {16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969701,
            2130969818};
    public static int[] STYLEABLE_85 = {2130969606, 2130969607, 2130969608, 2130969609, 2130969610, 2130969611};
    public static int[] STYLEABLE_86 = {2130968631, 2130968632, 2130969175, 2130969634, 2130969636, 2130969679, 2130969709,
            2130969710, 2130969711, 2130969994};
    public static int[] STYLEABLE_87 = {2130969654, 2130969657};
    public static int[] STYLEABLE_88 = {2130968635, 2130969137, 2130969413, 2130969612, 2130969635, 2130969777};
    public static int[] STYLEABLE_89 = {2130969153, 2130969414};
    public static int[] STYLEABLE_90 = {2130969869, 2130969870, 2130969871};
    public static int[] STYLEABLE_91 = {16843093, 16843097, 16843173, 2130969511, 2130969766};
    public static int[] STYLEABLE_92 = {2130968887, 2130969195, 2130969371, 2130969372, 2130969377, 2130969378, 2130969382,
            2130969383, 2130969384, 2130969396, 2130969397, 2130969398, 2130969406, 2130969559};
    public static int[] STYLEABLE_93 = {2130969320, 2130969380, 2130969560};
    public static int[] STYLEABLE_94 = {16842931, 16842964, 16842973, 16843039, 2130968916, 2130969167, 2130969168, 2130969186,
            2130969195, 2130969320, 2130969372, 2130969374, 2130969376, 2130969377, 2130969378, 2130969379, 2130969385,
            2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969395, 2130969398, 2130969399,
            2130969559, 2130969766, 2130969769, 2130969819, 2130969820, 2130969821, 2130969822, 2130969979};
    public static int[] STYLEABLE_95 = {2130969011, 2130969868};
    public static int[] STYLEABLE_96 = {2130968864, 2130969172, 2130969173, 2130969174, 2130969487, 2130969549, 2130969556,
            2130969640, 2130969648, 2130969659, 2130969733, 2130969794, 2130969795, 2130969796, 2130969797, 2130969798,
            2130969980, 2130969981, 2130969982};
    public static int[] STYLEABLE_97 = {16843126, 16843465, 2130969660};
    public static int[] STYLEABLE_98 = {2130969807};
    public static int[] STYLEABLE_99 = {16842972, 16843551, 2130969455, 2130969635, 2130970040};
    public static int[] STYLEABLE_100 = {2130969540};
    public static int[] STYLEABLE_101 = {2130969603, 2130970031};
    public static int[] STYLEABLE_102 = {2130969663, 2130969669};
    public static int[] STYLEABLE_103 = {16842948, 16842987, 16842993, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268,
            2130969415, 2130969731, 2130969789, 2130969800};
    public static int[] STYLEABLE_104 = {2130969366};
    public static int[] STYLEABLE_105 = {2130968906};
    public static int[] STYLEABLE_106 = {16842970, 16843039, 16843296, 16843364, 2130969016, 2130969091, 2130969154, 2130969316,
            2130969347, 2130969412, 2130969712, 2130969713, 2130969756, 2130969757, 2130969823, 2130969832, 2130970041};
    /**
     * STYLEABLE_107 lists 2130969118 to 2130969128 with 2130969123 absent. Because of that gap,
     * position 5 holds 2130969124 and not 2130969123, which shows that a field selects a place in
     * the list, not an offset from the first value.
     */
    public static int[] STYLEABLE_107 = {2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969124, 2130969125,
            2130969126, 2130969127, 2130969128};
    public static int[] STYLEABLE_108 = {2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969112, 2130969113,
            2130969766, 2130969769, 2130969816, 2130969817};
    /**
     * STYLEABLE_109 has 22 entries: five smaller values, then seventeen larger ones. Its last
     * position, 21, reads 2130969988.
     */
    public static int[] STYLEABLE_109 = {16842766, 16842788, 16843078, 16843486, 16843487, 2130969318, 2130969319, 2130969404,
            2130969405, 2130969940, 2130969941, 2130969942, 2130969943, 2130969944, 2130969948, 2130969949, 2130969950,
            2130969954, 2130969984, 2130969985, 2130969986, 2130969988};
    public static int[] STYLEABLE_110 = {2130969786, 2130969787, 2130969788};
    public static int[] STYLEABLE_111 = {16843039, 2130968613, 2130968633, 2130968884, 2130968887, 2130968888, 2130969195,
            2130969550};
    public static int[] STYLEABLE_112 = {16842930, 16843126, 16843131, 16843362, 2130969696};
    public static int[] STYLEABLE_113 = {16842960, 2130969098};
    public static int[] STYLEABLE_114 = {16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    public static int[] STYLEABLE_115 = {16843161};
    public static int[] STYLEABLE_116 = {2130969155};
    public static int[] STYLEABLE_117 = {16843044, 16843045, 16843074, 2130969778, 2130969793, 2130969835, 2130969836, 2130969838,
            2130969945, 2130969946, 2130969947, 2130969983, 2130969990, 2130969991};
    public static int[] STYLEABLE_118 = {2130970029};
    public static int[] STYLEABLE_119 = {16842754, 16842994, 16843087};
    /**
     * STYLEABLE_120 has 26 entries, and 2130969852 is absent from its run. STYLEABLE_120_INDEX_13
     * therefore reads 2130969853, and STYLEABLE_120_INDEX_25 reads the last entry, 2130969867.
     */
    public static int[] STYLEABLE_120 = {2130969839, 2130969840, 2130969841, 2130969842, 2130969843, 2130969844, 2130969845,
            2130969846, 2130969847, 2130969848, 2130969849, 2130969850, 2130969851, 2130969853, 2130969854, 2130969855,
            2130969856, 2130969857, 2130969858, 2130969859, 2130969860, 2130969861, 2130969863, 2130969865, 2130969866,
            2130969867};
    /**
     * STYLEABLE_121 has twelve smaller values followed by four larger ones. Positions 12 to 15
     * hold 2130969300, 2130969309, 2130969872 and 2130969927.
     */
    public static int[] STYLEABLE_121 = {16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
            16843108, 16843692, 16844165, 2130969300, 2130969309, 2130969872, 2130969927};
    public static int[] STYLEABLE_122 = {2130969922};
    /**
     * STYLEABLE_123 has 65 entries in ascending order. Every index field for it falls in 0 to 64.
     */
    public static int[] STYLEABLE_123 = {16842766, 16842906, 16843039, 16843071, 16843088, 2130968920, 2130968921, 2130968922,
            2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130969129,
            2130969130, 2130969131, 2130969132, 2130969133, 2130969134, 2130969200, 2130969201, 2130969202, 2130969203,
            2130969204, 2130969205, 2130969209, 2130969210, 2130969211, 2130969212, 2130969213, 2130969214, 2130969215,
            2130969218, 2130969322, 2130969323, 2130969324, 2130969325, 2130969330, 2130969331, 2130969332, 2130969333,
            2130969674, 2130969675, 2130969676, 2130969677, 2130969678, 2130969689, 2130969690, 2130969691, 2130969698,
            2130969699, 2130969700, 2130969766, 2130969769, 2130969802, 2130969803, 2130969804, 2130969805, 2130969806,
            2130969829, 2130969830, 2130969831};
    /**
     * STYLEABLE_124 has three entries, 16842804, 2130969206 and 2130969207. Its fields 0 to 2
     * reach all of them.
     */
    public static int[] STYLEABLE_124 = {16842804, 2130969206, 2130969207};
    public static int[] STYLEABLE_125 = {16842927, 16843072, 2130968938, 2130969024, 2130969025, 2130969101, 2130969102,
            2130969103, 2130969104, 2130969105, 2130969106, 2130969507, 2130969508, 2130969551, 2130969559, 2130969642,
            2130969643, 2130969696, 2130969824, 2130969826, 2130969827, 2130969957, 2130969961, 2130969962, 2130969963,
            2130969964, 2130969965, 2130969966, 2130969968, 2130969969};
    /**
     * STYLEABLE_126 has eight entries. Its last entry, 2130968887, sits at position 7, which
     * STYLEABLE_126_INDEX_7 selects.
     */
    public static int[] STYLEABLE_126 = {16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968887};
    public static int[] STYLEABLE_127 = {16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
            16843770, 16843840, 2130969992};
    public static int[] STYLEABLE_128 = {16842960, 2130968871, 2130969094, 2130969095, 2130969190, 2130969414, 2130969632,
            2130969679, 2130969801, 2130969993, 2130969995};
    public static int[] STYLEABLE_129 = {2130969098, 2130969725, 2130969726, 2130969727, 2130969728};
    public static int[] STYLEABLE_130 = {16842752, 16842970, 2130969665, 2130969668, 2130969937};
    public static int[] STYLEABLE_131 = {16842964, 2130968887, 2130968888};
    public static int[] STYLEABLE_132 = {16842948};
    /**
     * STYLEABLE_133 holds three values. Like every array here, it is a public, non-final field, so
     * replacing the array or writing to one of its elements changes what every reader sees.
     */
    public static int[] STYLEABLE_133 = {16842960, 16842994, 16842995};
}
