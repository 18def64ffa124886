/*
 * Holds fixed integer tables for styled views and nothing else: 92 int arrays, STYLEABLE_1 to
 * STYLEABLE_92, each listing attribute ids, and int constants that name positions inside some of
 * those arrays. A caller picks an id by pairing a set with an index of the same number, as in
 * STYLEABLE_25[STYLEABLE_25_INDEX_13]; an index used with another set's array gives a different id
 * or an out-of-range access. The class has no methods and no state beyond the array contents,
 * which are built once when the class is initialised. The index constants are compile-time
 * constants, so the Java compiler copies their values into every class that uses them, and a
 * change here reaches those classes only once they are recompiled.
 */
package app.ui.res;

/**
 * Attribute id sets for styled views. Each STYLEABLE_n_INDEX_k constant is the
 * position k of an attribute within the set STYLEABLE_n.
 */
public final class StyleableIds
{
	/**
	 * Every index constant in this class holds exactly its own k, written in hex; here 0xd is 13.
	 * Tracing STYLEABLE_25[13]: positions 0 to 5 are the six smaller ids, and positions 6 to 12
	 * are 2130968716, 2130968717, 2130968719, 2130968721, 2130968722, 2130968723 and 2130968725,
	 * so index 13 lands on 2130968726. Inserting or removing an id ahead of position 13 in
	 * STYLEABLE_25 shifts that result unless every later STYLEABLE_25_INDEX_k is renumbered with
	 * it.
	 */
	public static final int STYLEABLE_25_INDEX_13 = 0xd;
	/**
	 * Declarations are interleaved across sets rather than grouped by set, and each constant
	 * stands alone, so their order in the file has no effect. For set 36 this one selects position
	 * 6, which is 2130968926, after 16842766, 2130968649, 2130968650, 2130968671, 2130968885 and
	 * 2130968898.
	 */
	public static final int STYLEABLE_36_INDEX_6 = 0x6;
	public static final int STYLEABLE_63_INDEX_12 = 0xc;
	public static final int STYLEABLE_82_INDEX_4 = 0x4;
	public static final int STYLEABLE_85_INDEX_14 = 0xe;
	public static final int STYLEABLE_25_INDEX_14 = 0xe;
	public static final int STYLEABLE_36_INDEX_7 = 0x7;
	/**
	 * Set 52 has constants only for positions 1 to 8. Its position 0, holding 16843277, has no
	 * named index and is reached by the literal 0. STYLEABLE_52 has 9 entries, so 8 is its last
	 * valid index.
	 */
	public static final int STYLEABLE_52_INDEX_1 = 0x1;
	public static final int STYLEABLE_63_INDEX_13 = 0xd;
	public static final int STYLEABLE_82_INDEX_5 = 0x5;
	public static final int STYLEABLE_85_INDEX_15 = 0xf;
	public static final int STYLEABLE_25_INDEX_15 = 0xf;
	public static final int STYLEABLE_36_INDEX_8 = 0x8;
	public static final int STYLEABLE_52_INDEX_2 = 0x2;
	public static final int STYLEABLE_63_INDEX_14 = 0xe;
	public static final int STYLEABLE_82_INDEX_6 = 0x6;
	public static final int STYLEABLE_85_INDEX_16 = 0x10;
	/**
	 * Set 19 has 7 entries, and constants 0 through 6 cover every one of them. None of these
	 * constants is checked against the array it names, so an index of 7 or more into STYLEABLE_19
	 * would only fail at run time, with ArrayIndexOutOfBoundsException.
	 */
	public static final int STYLEABLE_19_INDEX_0 = 0x0;
	public static final int STYLEABLE_25_INDEX_16 = 0x10;
	public static final int STYLEABLE_36_INDEX_9 = 0x9;
	public static final int STYLEABLE_52_INDEX_3 = 0x3;
	public static final int STYLEABLE_63_INDEX_15 = 0xf;
	public static final int STYLEABLE_82_INDEX_7 = 0x7;
	public static final int STYLEABLE_85_INDEX_17 = 0x11;
	public static final int STYLEABLE_19_INDEX_1 = 0x1;
	public static final int STYLEABLE_25_INDEX_17 = 0x11;
	public static final int STYLEABLE_36_INDEX_10 = 0xa;
	public static final int STYLEABLE_52_INDEX_4 = 0x4;
	public static final int STYLEABLE_63_INDEX_16 = 0x10;
	public static final int STYLEABLE_82_INDEX_8 = 0x8;
	public static final int STYLEABLE_85_INDEX_18 = 0x12;
	public static final int STYLEABLE_19_INDEX_2 = 0x2;
	public static final int STYLEABLE_25_INDEX_18 = 0x12;
	public static final int STYLEABLE_36_INDEX_11 = 0xb;
	public static final int STYLEABLE_52_INDEX_5 = 0x5;
	public static final int STYLEABLE_63_INDEX_17 = 0x11;
	public static final int STYLEABLE_82_INDEX_9 = 0x9;
	public static final int STYLEABLE_85_INDEX_19 = 0x13;
	public static final int STYLEABLE_19_INDEX_3 = 0x3;
	public static final int STYLEABLE_25_INDEX_19 = 0x13;
	public static final int STYLEABLE_36_INDEX_12 = 0xc;
	public static final int STYLEABLE_52_INDEX_6 = 0x6;
	public static final int STYLEABLE_63_INDEX_18 = 0x12;
	public static final int STYLEABLE_82_INDEX_10 = 0xa;
	public static final int STYLEABLE_85_INDEX_20 = 0x14;
	public static final int STYLEABLE_19_INDEX_4 = 0x4;
	public static final int STYLEABLE_25_INDEX_20 = 0x14;
	/**
	 * Set 36 skips from 12 to 15 here. Positions 13 and 14 of STYLEABLE_36, holding 2130969286 and
	 * 2130969289, have no constant. The set has 17 entries, so STYLEABLE_36_INDEX_16 is the
	 * highest valid name.
	 */
	public static final int STYLEABLE_36_INDEX_15 = 0xf;
	public static final int STYLEABLE_52_INDEX_7 = 0x7;
	public static final int STYLEABLE_63_INDEX_19 = 0x13;
	public static final int STYLEABLE_82_INDEX_11 = 0xb;
	public static final int STYLEABLE_85_INDEX_21 = 0x15;
	public static final int STYLEABLE_19_INDEX_5 = 0x5;
	public static final int STYLEABLE_25_INDEX_21 = 0x15;
	public static final int STYLEABLE_36_INDEX_16 = 0x10;
	public static final int STYLEABLE_52_INDEX_8 = 0x8;
	public static final int STYLEABLE_63_INDEX_20 = 0x14;
	public static final int STYLEABLE_82_INDEX_12 = 0xc;
	public static final int STYLEABLE_85_INDEX_22 = 0x16;
	public static final int STYLEABLE_19_INDEX_6 = 0x6;
	public static final int STYLEABLE_25_INDEX_22 = 0x16;
	public static final int STYLEABLE_82_INDEX_13 = 0xd;
	public static final int STYLEABLE_85_INDEX_23 = 0x17;
	public static final int STYLEABLE_25_INDEX_23 = 0x17;
	/**
	 * STYLEABLE_37 holds a single id, so 0 is its only valid index. That id, 2130968660, is also
	 * position 0 of STYLEABLE_35. An id can sit in several sets, and only the set named in the
	 * constant decides which position is meant.
	 */
	public static final int STYLEABLE_37_INDEX_0 = 0x0;
	public static final int STYLEABLE_53_INDEX_0 = 0x0;
	public static final int STYLEABLE_82_INDEX_14 = 0xe;
	public static final int STYLEABLE_85_INDEX_24 = 0x18;
	public static final int STYLEABLE_25_INDEX_24 = 0x18;
	public static final int STYLEABLE_53_INDEX_1 = 0x1;
	public static final int STYLEABLE_82_INDEX_15 = 0xf;
	public static final int STYLEABLE_85_INDEX_25 = 0x19;
	/**
	 * Set 21 has 12 entries, and constants 0 through 11 name every position. Its position 1 is
	 * 2130968649, the same id that sits at position 1 of STYLEABLE_22 and STYLEABLE_36. The same
	 * id is at position 4 of STYLEABLE_75 and at position 5 of STYLEABLE_50, so a position read
	 * against the wrong set returns an unrelated id.
	 */
	public static final int STYLEABLE_21_INDEX_0 = 0x0;
	public static final int STYLEABLE_25_INDEX_25 = 0x19;
	public static final int STYLEABLE_38_INDEX_0 = 0x0;
	public static final int STYLEABLE_53_INDEX_2 = 0x2;
	public static final int STYLEABLE_82_INDEX_16 = 0x10;
	public static final int STYLEABLE_85_INDEX_26 = 0x1a;
	public static final int STYLEABLE_21_INDEX_1 = 0x1;
	public static final int STYLEABLE_25_INDEX_26 = 0x1a;
	public static final int STYLEABLE_38_INDEX_1 = 0x1;
	public static final int STYLEABLE_53_INDEX_3 = 0x3;
	public static final int STYLEABLE_82_INDEX_17 = 0x11;
	public static final int STYLEABLE_85_INDEX_27 = 0x1b;
	public static final int STYLEABLE_21_INDEX_2 = 0x2;
	public static final int STYLEABLE_25_INDEX_27 = 0x1b;
	public static final int STYLEABLE_53_INDEX_4 = 0x4;
	/**
	 * STYLEABLE_68 and STYLEABLE_69 each hold one id, so each has only the index 0.
	 */
	public static final int STYLEABLE_68_INDEX_0 = 0x0;
	public static final int STYLEABLE_82_INDEX_18 = 0x12;
	public static final int STYLEABLE_85_INDEX_28 = 0x1c;
	public static final int STYLEABLE_21_INDEX_3 = 0x3;
	public static final int STYLEABLE_25_INDEX_28 = 0x1c;
	public static final int STYLEABLE_53_INDEX_5 = 0x5;
	public static final int STYLEABLE_82_INDEX_19 = 0x13;
	public static final int STYLEABLE_85_INDEX_29 = 0x1d;
	public static final int STYLEABLE_21_INDEX_4 = 0x4;
	public static final int STYLEABLE_25_INDEX_29 = 0x1d;
	public static final int STYLEABLE_53_INDEX_6 = 0x6;
	public static final int STYLEABLE_69_INDEX_0 = 0x0;
	public static final int STYLEABLE_82_INDEX_20 = 0x14;
	public static final int STYLEABLE_85_INDEX_30 = 0x1e;
	public static final int STYLEABLE_21_INDEX_5 = 0x5;
	public static final int STYLEABLE_25_INDEX_30 = 0x1e;
	/**
	 * Set 41 has three entries, and constants 0 to 2 name all of them.
	 */
	public static final int STYLEABLE_41_INDEX_0 = 0x0;
	public static final int STYLEABLE_53_INDEX_7 = 0x7;
	public static final int STYLEABLE_82_INDEX_21 = 0x15;
	public static final int STYLEABLE_85_INDEX_31 = 0x1f;
	public static final int STYLEABLE_21_INDEX_6 = 0x6;
	public static final int STYLEABLE_25_INDEX_31 = 0x1f;
	public static final int STYLEABLE_41_INDEX_1 = 0x1;
	public static final int STYLEABLE_53_INDEX_8 = 0x8;
	public static final int STYLEABLE_82_INDEX_22 = 0x16;
	public static final int STYLEABLE_85_INDEX_32 = 0x20;
	public static final int STYLEABLE_21_INDEX_7 = 0x7;
	public static final int STYLEABLE_25_INDEX_32 = 0x20;
	public static final int STYLEABLE_41_INDEX_2 = 0x2;
	public static final int STYLEABLE_53_INDEX_9 = 0x9;
	public static final int STYLEABLE_71_INDEX_0 = 0x0;
	public static final int STYLEABLE_82_INDEX_23 = 0x17;
	public static final int STYLEABLE_85_INDEX_33 = 0x21;
	public static final int STYLEABLE_21_INDEX_8 = 0x8;
	public static final int STYLEABLE_25_INDEX_33 = 0x21;
	public static final int STYLEABLE_71_INDEX_1 = 0x1;
	public static final int STYLEABLE_82_INDEX_24 = 0x18;
	public static final int STYLEABLE_85_INDEX_34 = 0x22;
	public static final int STYLEABLE_21_INDEX_9 = 0x9;
	public static final int STYLEABLE_25_INDEX_34 = 0x22;
	public static final int STYLEABLE_71_INDEX_2 = 0x2;
	public static final int STYLEABLE_85_INDEX_35 = 0x23;
	public static final int STYLEABLE_21_INDEX_10 = 0xa;
	public static final int STYLEABLE_25_INDEX_35 = 0x23;
	/**
	 * STYLEABLE_55 holds 2130968701 and 2130969476. The second id is also the only entry of
	 * STYLEABLE_56 and of STYLEABLE_80, where it sits at position 0 rather than 1.
	 */
	public static final int STYLEABLE_55_INDEX_0 = 0x0;
	public static final int STYLEABLE_71_INDEX_3 = 0x3;
	public static final int STYLEABLE_83_INDEX_0 = 0x0;
	public static final int STYLEABLE_85_INDEX_36 = 0x24;
	public static final int STYLEABLE_21_INDEX_11 = 0xb;
	/**
	 * Set 25 has no INDEX_36: the constants run from 0 to 35 and then from 37 to 39. STYLEABLE_25
	 * has 40 entries, so STYLEABLE_25_INDEX_39 names the last one.
	 */
	public static final int STYLEABLE_25_INDEX_37 = 0x25;
	public static final int STYLEABLE_55_INDEX_1 = 0x1;
	public static final int STYLEABLE_71_INDEX_4 = 0x4;
	public static final int STYLEABLE_83_INDEX_1 = 0x1;
	public static final int STYLEABLE_85_INDEX_37 = 0x25;
	public static final int STYLEABLE_25_INDEX_38 = 0x26;
	public static final int STYLEABLE_71_INDEX_5 = 0x5;
	public static final int STYLEABLE_83_INDEX_2 = 0x2;
	public static final int STYLEABLE_85_INDEX_38 = 0x26;
	/**
	 * Set 22 has 12 entries, but its constants stop at 10. Position 11, holding 2130969289, has no
	 * name.
	 */
	public static final int STYLEABLE_22_INDEX_0 = 0x0;
	public static final int STYLEABLE_25_INDEX_39 = 0x27;
	public static final int STYLEABLE_56_INDEX_0 = 0x0;
	public static final int STYLEABLE_71_INDEX_6 = 0x6;
	public static final int STYLEABLE_83_INDEX_3 = 0x3;
	public static final int STYLEABLE_85_INDEX_39 = 0x27;
	public static final int STYLEABLE_22_INDEX_1 = 0x1;
	public static final int STYLEABLE_71_INDEX_7 = 0x7;
	public static final int STYLEABLE_83_INDEX_4 = 0x4;
	public static final int STYLEABLE_85_INDEX_40 = 0x28;
	public static final int STYLEABLE_22_INDEX_2 = 0x2;
	/**
	 * Set 26 has 7 entries, and constants 0 to 6 name them all. Its ids 2130969283 and 2130969304
	 * sit at positions 4 and 6 here but at positions 1 and 2 in STYLEABLE_51, which has no
	 * constants of its own.
	 */
	public static final int STYLEABLE_26_INDEX_0 = 0x0;
	public static final int STYLEABLE_48_INDEX_0 = 0x0;
	public static final int STYLEABLE_57_INDEX_0 = 0x0;
	public static final int STYLEABLE_71_INDEX_8 = 0x8;
	public static final int STYLEABLE_83_INDEX_5 = 0x5;
	public static final int STYLEABLE_85_INDEX_41 = 0x29;
	public static final int STYLEABLE_22_INDEX_3 = 0x3;
	public static final int STYLEABLE_26_INDEX_1 = 0x1;
	public static final int STYLEABLE_48_INDEX_1 = 0x1;
	public static final int STYLEABLE_57_INDEX_1 = 0x1;
	public static final int STYLEABLE_71_INDEX_9 = 0x9;
	public static final int STYLEABLE_83_INDEX_6 = 0x6;
	public static final int STYLEABLE_85_INDEX_42 = 0x2a;
	public static final int STYLEABLE_22_INDEX_4 = 0x4;
	public static final int STYLEABLE_26_INDEX_2 = 0x2;
	public static final int STYLEABLE_48_INDEX_2 = 0x2;
	public static final int STYLEABLE_83_INDEX_7 = 0x7;
	public static final int STYLEABLE_85_INDEX_43 = 0x2b;
	public static final int STYLEABLE_22_INDEX_5 = 0x5;
	public static final int STYLEABLE_26_INDEX_3 = 0x3;
	public static final int STYLEABLE_48_INDEX_3 = 0x3;
	/**
	 * STYLEABLE_58 and STYLEABLE_59 share the ids 16844159 and 2130969112. Set 59 puts 16842804 in
	 * front of them, so both sit one position later there: 16844159 is index 0 in set 58 and index
	 * 1 in set 59.
	 */
	public static final int STYLEABLE_58_INDEX_0 = 0x0;
	public static final int STYLEABLE_83_INDEX_8 = 0x8;
	public static final int STYLEABLE_85_INDEX_44 = 0x2c;
	public static final int STYLEABLE_22_INDEX_6 = 0x6;
	public static final int STYLEABLE_26_INDEX_4 = 0x4;
	public static final int STYLEABLE_58_INDEX_1 = 0x1;
	public static final int STYLEABLE_83_INDEX_9 = 0x9;
	public static final int STYLEABLE_85_INDEX_45 = 0x2d;
	public static final int STYLEABLE_22_INDEX_7 = 0x7;
	public static final int STYLEABLE_26_INDEX_5 = 0x5;
	public static final int STYLEABLE_83_INDEX_10 = 0xa;
	public static final int STYLEABLE_85_INDEX_46 = 0x2e;
	public static final int STYLEABLE_22_INDEX_8 = 0x8;
	public static final int STYLEABLE_26_INDEX_6 = 0x6;
	public static final int STYLEABLE_50_INDEX_0 = 0x0;
	public static final int STYLEABLE_59_INDEX_0 = 0x0;
	public static final int STYLEABLE_75_INDEX_0 = 0x0;
	/**
	 * Set 83 has 16 entries. Its constants cover 0 to 10, 12 and 14, which leaves positions 11, 13
	 * and 15 without a name.
	 */
	public static final int STYLEABLE_83_INDEX_12 = 0xc;
	public static final int STYLEABLE_85_INDEX_47 = 0x2f;
	public static final int STYLEABLE_22_INDEX_9 = 0x9;
	public static final int STYLEABLE_50_INDEX_1 = 0x1;
	public static final int STYLEABLE_59_INDEX_1 = 0x1;
	public static final int STYLEABLE_75_INDEX_1 = 0x1;
	public static final int STYLEABLE_83_INDEX_14 = 0xe;
	public static final int STYLEABLE_85_INDEX_48 = 0x30;
	public static final int STYLEABLE_22_INDEX_10 = 0xa;
	public static final int STYLEABLE_50_INDEX_2 = 0x2;
	public static final int STYLEABLE_59_INDEX_2 = 0x2;
	public static final int STYLEABLE_75_INDEX_2 = 0x2;
	public static final int STYLEABLE_85_INDEX_49 = 0x31;
	public static final int STYLEABLE_50_INDEX_3 = 0x3;
	public static final int STYLEABLE_75_INDEX_3 = 0x3;
	/**
	 * This is a one-entry set: STYLEABLE_84 holds only 2130969414, so its one index constant is 0.
	 */
	public static final int STYLEABLE_84_INDEX_0 = 0x0;
	public static final int STYLEABLE_85_INDEX_50 = 0x32;
	/**
	 * Set 11 has 8 entries, and constants 0 through 7 name every one.
	 */
	public static final int STYLEABLE_11_INDEX_0 = 0x0;
	public static final int STYLEABLE_50_INDEX_4 = 0x4;
	public static final int STYLEABLE_75_INDEX_4 = 0x4;
	public static final int STYLEABLE_85_INDEX_51 = 0x33;
	public static final int STYLEABLE_11_INDEX_1 = 0x1;
	public static final int STYLEABLE_50_INDEX_5 = 0x5;
	public static final int STYLEABLE_75_INDEX_5 = 0x5;
	/**
	 * Set 85 has 62 entries, the most of any set with named positions. Its constants cover 0 to 51
	 * and 54 to 61, so positions 52 and 53 have no name. As a trace, STYLEABLE_85_INDEX_54 is
	 * 0x36, which is 54, and STYLEABLE_85[54] is 2130969320, the seventh id on the next-to-last
	 * line of the array.
	 */
	public static final int STYLEABLE_85_INDEX_0 = 0x0;
	public static final int STYLEABLE_85_INDEX_54 = 0x36;
	public static final int STYLEABLE_11_INDEX_2 = 0x2;
	public static final int STYLEABLE_25_INDEX_0 = 0x0;
	public static final int STYLEABLE_50_INDEX_6 = 0x6;
	public static final int STYLEABLE_75_INDEX_6 = 0x6;
	public static final int STYLEABLE_85_INDEX_1 = 0x1;
	public static final int STYLEABLE_85_INDEX_55 = 0x37;
	public static final int STYLEABLE_11_INDEX_3 = 0x3;
	public static final int STYLEABLE_25_INDEX_1 = 0x1;
	public static final int STYLEABLE_50_INDEX_7 = 0x7;
	/**
	 * Set 63 has 21 entries, and constants 0 through 20 name every one; the highest, 0x14, is 20.
	 */
	public static final int STYLEABLE_63_INDEX_0 = 0x0;
	public static final int STYLEABLE_75_INDEX_7 = 0x7;
	public static final int STYLEABLE_85_INDEX_2 = 0x2;
	public static final int STYLEABLE_85_INDEX_56 = 0x38;
	public static final int STYLEABLE_11_INDEX_4 = 0x4;
	public static final int STYLEABLE_25_INDEX_2 = 0x2;
	public static final int STYLEABLE_50_INDEX_8 = 0x8;
	public static final int STYLEABLE_63_INDEX_1 = 0x1;
	public static final int STYLEABLE_85_INDEX_3 = 0x3;
	public static final int STYLEABLE_85_INDEX_57 = 0x39;
	public static final int STYLEABLE_11_INDEX_5 = 0x5;
	public static final int STYLEABLE_25_INDEX_3 = 0x3;
	public static final int STYLEABLE_50_INDEX_9 = 0x9;
	public static final int STYLEABLE_63_INDEX_2 = 0x2;
	public static final int STYLEABLE_85_INDEX_4 = 0x4;
	public static final int STYLEABLE_85_INDEX_58 = 0x3a;
	public static final int STYLEABLE_11_INDEX_6 = 0x6;
	public static final int STYLEABLE_25_INDEX_4 = 0x4;
	public static final int STYLEABLE_35_INDEX_0 = 0x0;
	public static final int STYLEABLE_50_INDEX_10 = 0xa;
	public static final int STYLEABLE_63_INDEX_3 = 0x3;
	public static final int STYLEABLE_85_INDEX_5 = 0x5;
	public static final int STYLEABLE_85_INDEX_59 = 0x3b;
	public static final int STYLEABLE_11_INDEX_7 = 0x7;
	public static final int STYLEABLE_25_INDEX_5 = 0x5;
	public static final int STYLEABLE_35_INDEX_1 = 0x1;
	public static final int STYLEABLE_50_INDEX_11 = 0xb;
	public static final int STYLEABLE_63_INDEX_4 = 0x4;
	public static final int STYLEABLE_85_INDEX_6 = 0x6;
	public static final int STYLEABLE_85_INDEX_60 = 0x3c;
	public static final int STYLEABLE_25_INDEX_6 = 0x6;
	public static final int STYLEABLE_50_INDEX_12 = 0xc;
	public static final int STYLEABLE_63_INDEX_5 = 0x5;
	public static final int STYLEABLE_85_INDEX_7 = 0x7;
	public static final int STYLEABLE_85_INDEX_61 = 0x3d;
	public static final int STYLEABLE_25_INDEX_7 = 0x7;
	public static final int STYLEABLE_36_INDEX_0 = 0x0;
	public static final int STYLEABLE_50_INDEX_13 = 0xd;
	public static final int STYLEABLE_63_INDEX_6 = 0x6;
	public static final int STYLEABLE_85_INDEX_8 = 0x8;
	public static final int STYLEABLE_13_INDEX_0 = 0x0;
	public static final int STYLEABLE_25_INDEX_8 = 0x8;
	public static final int STYLEABLE_36_INDEX_1 = 0x1;
	public static final int STYLEABLE_50_INDEX_14 = 0xe;
	public static final int STYLEABLE_63_INDEX_7 = 0x7;
	public static final int STYLEABLE_85_INDEX_9 = 0x9;
	public static final int STYLEABLE_86_INDEX_0 = 0x0;
	public static final int STYLEABLE_13_INDEX_1 = 0x1;
	public static final int STYLEABLE_25_INDEX_9 = 0x9;
	public static final int STYLEABLE_36_INDEX_2 = 0x2;
	public static final int STYLEABLE_50_INDEX_15 = 0xf;
	public static final int STYLEABLE_63_INDEX_8 = 0x8;
	/**
	 * Set 82 has 25 entries, and constants 0 through 24 name every one of them.
	 */
	public static final int STYLEABLE_82_INDEX_0 = 0x0;
	public static final int STYLEABLE_85_INDEX_10 = 0xa;
	public static final int STYLEABLE_86_INDEX_1 = 0x1;
	public static final int STYLEABLE_25_INDEX_10 = 0xa;
	public static final int STYLEABLE_36_INDEX_3 = 0x3;
	/**
	 * Set 50 has 20 entries. Its constants skip 16 and 17, so the ids at those positions,
	 * 2130969286 and 2130969289, are reached only by number. Here 0x12 and 0x13 are 18 and 19, the
	 * last two positions.
	 */
	public static final int STYLEABLE_50_INDEX_18 = 0x12;
	public static final int STYLEABLE_63_INDEX_9 = 0x9;
	public static final int STYLEABLE_82_INDEX_1 = 0x1;
	public static final int STYLEABLE_85_INDEX_11 = 0xb;
	public static final int STYLEABLE_86_INDEX_2 = 0x2;
	public static final int STYLEABLE_25_INDEX_11 = 0xb;
	public static final int STYLEABLE_36_INDEX_4 = 0x4;
	public static final int STYLEABLE_50_INDEX_19 = 0x13;
	public static final int STYLEABLE_63_INDEX_10 = 0xa;
	public static final int STYLEABLE_82_INDEX_2 = 0x2;
	public static final int STYLEABLE_85_INDEX_12 = 0xc;
	public static final int STYLEABLE_25_INDEX_12 = 0xc;
	public static final int STYLEABLE_36_INDEX_5 = 0x5;
	public static final int STYLEABLE_63_INDEX_11 = 0xb;
	public static final int STYLEABLE_82_INDEX_3 = 0x3;
	public static final int STYLEABLE_85_INDEX_13 = 0xd;
	/**
	 * Each array is a static final field, but final fixes only the reference. An element can still
	 * be assigned, and because the arrays are shared, every reader sees that change. No index
	 * constant here names a position in STYLEABLE_1. Its first two ids, 2130968640 and 2130968647,
	 * also open STYLEABLE_5, at the same positions 0 and 1.
	 */
	public static final int[] STYLEABLE_1 = {
		2130968640, 2130968647, 2130968648, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792,
		2130968793, 2130968830, 2130968854, 2130968855, 2130968885, 2130968975, 2130968981, 2130968987,
		2130968988, 2130968991, 2130969003, 2130969020, 2130969129, 2130969185, 2130969232, 2130969249,
		2130969250, 2130969339, 2130969342, 2130969435, 2130969445
	};
	public static final int[] STYLEABLE_2 = {
		16842931
	};
	public static final int[] STYLEABLE_3 = {
		16843071
	};
	/**
	 * STYLEABLE_4 is empty: its length is 0, so a loop over it does nothing, and reading any
	 * index, 0 included, throws ArrayIndexOutOfBoundsException.
	 */
	public static final int[] STYLEABLE_4 = {
	};
	public static final int[] STYLEABLE_5 = {
		2130968640, 2130968647, 2130968751, 2130968975, 2130969342, 2130969445
	};
	public static final int[] STYLEABLE_6 = {
		2130968909, 2130969006
	};
	public static final int[] STYLEABLE_7 = {
		16842994, 2130968697, 2130968698, 2130969118, 2130969119, 2130969182, 2130969298, 2130969301
	};
	/**
	 * STYLEABLE_8 and STYLEABLE_77 list the same six ids in the same order. Each initializer still
	 * creates its own array object, so an assignment to one leaves the other unchanged, and ==
	 * between them is false.
	 */
	public static final int[] STYLEABLE_8 = {
		16843036, 16843156, 16843157, 16843158, 16843532, 16843533
	};
	public static final int[] STYLEABLE_9 = {
		16842960, 16843161
	};
	public static final int[] STYLEABLE_10 = {
		16843161, 16843849, 16843850, 16843851
	};
	public static final int[] STYLEABLE_11 = {
		16842964, 16843919, 16844096, 2130968885, 2130968910, 2130969109, 2130969110, 2130969332
	};
	public static final int[] STYLEABLE_12 = {
		2130969326, 2130969327, 2130969329, 2130969330
	};
	public static final int[] STYLEABLE_13 = {
		2130969106, 2130969107
	};
	public static final int[] STYLEABLE_14 = {
		16843033, 2130969315, 2130969433, 2130969434
	};
	public static final int[] STYLEABLE_15 = {
		16843074, 2130969430, 2130969431, 2130969432
	};
	public static final int[] STYLEABLE_16 = {
		16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
	};
	public static final int[] STYLEABLE_17 = {
		16842804, 2130968634, 2130968635, 2130968636, 2130968637, 2130968638, 2130968864, 2130968865,
		2130968866, 2130968867, 2130968869, 2130968870, 2130968871, 2130968872, 2130968933, 2130968955,
		2130968964, 2130969042, 2130969112, 2130969388, 2130969416
	};
	/**
	 * STYLEABLE_18 is the largest set. It starts with two smaller ids and continues with larger
	 * ones in ascending order. None of the index constants names any of its positions.
	 */
	public static final int[] STYLEABLE_18 = {
		16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581,
		2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968590,
		2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598,
		2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606,
		2130968607, 2130968608, 2130968612, 2130968614, 2130968615, 2130968616, 2130968617, 2130968633,
		2130968672, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968699, 2130968700,
		2130968713, 2130968720, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763,
		2130968764, 2130968771, 2130968772, 2130968778, 2130968801, 2130968845, 2130968850, 2130968851,
		2130968856, 2130968858, 2130968874, 2130968875, 2130968878, 2130968879, 2130968881, 2130968987,
		2130969001, 2130969114, 2130969115, 2130969116, 2130969117, 2130969120, 2130969121, 2130969122,
		2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969209, 2130969210,
		2130969211, 2130969231, 2130969233, 2130969253, 2130969255, 2130969256, 2130969257, 2130969276,
		2130969279, 2130969281, 2130969282, 2130969312, 2130969313, 2130969354, 2130969399, 2130969401,
		2130969402, 2130969403, 2130969405, 2130969406, 2130969407, 2130969408, 2130969411, 2130969412,
		2130969448, 2130969449, 2130969450, 2130969451, 2130969479, 2130969489, 2130969490, 2130969491,
		2130969492, 2130969493, 2130969494, 2130969495, 2130969496, 2130969497, 2130969498
	};
	public static final int[] STYLEABLE_19 = {
		2130968641, 2130968652, 2130968655, 2130968989, 2130969155, 2130969189, 2130969478
	};
	public static final int[] STYLEABLE_20 = {
		2130968649, 2130968885, 2130968921, 2130968922, 2130968923, 2130968924, 2130968925, 2130968982,
		2130969203, 2130969205, 2130969206
	};
	public static final int[] STYLEABLE_21 = {
		2130968649, 2130968885, 2130969012, 2130969015, 2130969017, 2130969018, 2130969021, 2130969033,
		2130969034, 2130969035, 2130969041, 2130969162
	};
	public static final int[] STYLEABLE_22 = {
		16843840, 2130968649, 2130968662, 2130968663, 2130968664, 2130968665, 2130968666, 2130968668,
		2130968669, 2130968670, 2130969286, 2130969289
	};
	public static final int[] STYLEABLE_23 = {
		2130968621
	};
	public static final int[] STYLEABLE_24 = {
		16843071, 16843072, 2130968703, 2130968704, 2130968705, 2130968707, 2130968708, 2130968709,
		2130968794, 2130968795, 2130968796, 2130968797, 2130968798
	};
	/**
	 * Set 25 has 40 ids spread over five lines of 9, 8, 8, 8 and 7, so the second line starts at
	 * position 9, the third at 17, the fourth at 25 and the last at 33. By that count,
	 * STYLEABLE_25_INDEX_35, which is 0x23, reads the third id of the last line, 2130969286.
	 */
	public static final int[] STYLEABLE_25 = {
		16842804, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968716, 2130968717, 2130968719,
		2130968721, 2130968722, 2130968723, 2130968725, 2130968726, 2130968727, 2130968728, 2130968729,
		2130968730, 2130968731, 2130968736, 2130968737, 2130968738, 2130968740, 2130968744, 2130968745,
		2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 2130968898, 2130968980, 2130968992,
		2130968997, 2130969265, 2130969286, 2130969289, 2130969294, 2130969413, 2130969417
	};
	public static final int[] STYLEABLE_26 = {
		2130968715, 2130968732, 2130968733, 2130968734, 2130969283, 2130969302, 2130969304
	};
	public static final int[] STYLEABLE_27 = {
		2130968754, 2130968755, 2130968799, 2130968911, 2130968912, 2130968913, 2130968914, 2130968915,
		2130968916, 2130968917, 2130969158, 2130969271, 2130969273, 2130969333, 2130969435, 2130969436,
		2130969447
	};
	public static final int[] STYLEABLE_28 = {
		2130969050, 2130969051
	};
	public static final int[] STYLEABLE_29 = {
		16843173, 16843551, 2130968622
	};
	public static final int[] STYLEABLE_30 = {
		16843015, 2130968695, 2130968701, 2130968702
	};
	public static final int[] STYLEABLE_31 = {
		2130969038, 2130969331
	};
	public static final int[] STYLEABLE_32 = {
		16842931, 2130969047, 2130969048, 2130969049, 2130969094, 2130969103, 2130969104
	};
	public static final int[] STYLEABLE_33 = {
		2130968630, 2130968631, 2130968656, 2130968757, 2130968868, 2130968969, 2130969311, 2130969420
	};
	public static final int[] STYLEABLE_34 = {
		2130968885, 2130968918, 2130968980, 2130969294, 2130969300
	};
	public static final int[] STYLEABLE_35 = {
		2130968660, 2130968661
	};
	/**
	 * The first id here, 16842766, is also position 0 of STYLEABLE_60 and STYLEABLE_85 but
	 * position 1 of STYLEABLE_61. This is one more case where the same id has a different index in
	 * each set.
	 */
	public static final int[] STYLEABLE_36 = {
		16842766, 2130968649, 2130968650, 2130968671, 2130968885, 2130968898, 2130968926, 2130968927,
		2130968980, 2130968990, 2130969157, 2130969248, 2130969265, 2130969286, 2130969289, 2130969294,
		2130969475
	};
	public static final int[] STYLEABLE_37 = {
		2130968660
	};
	public static final int[] STYLEABLE_38 = {
		2130969029, 2130969113
	};
	public static final int[] STYLEABLE_39 = {
		2130968956, 2130968957, 2130968958, 2130968959, 2130968960, 2130968961, 2130968962
	};
	public static final int[] STYLEABLE_40 = {
		16844082, 16844083, 16844095, 16844143, 16844144, 2130968954, 2130968963, 2130968964, 2130968965,
		2130969473
	};
	public static final int[] STYLEABLE_41 = {
		16843017, 16843264, 2130968966
	};
	public static final int[] STYLEABLE_42 = {
		16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
		16844049, 16844050, 16844051
	};
	public static final int[] STYLEABLE_43 = {
		16843173, 16844052
	};
	public static final int[] STYLEABLE_44 = {
		2130969203, 2130969205, 2130969206
	};
	public static final int[] STYLEABLE_45 = {
		16842927, 16842948, 16843046, 16843047, 16843048, 2130968855, 2130968857, 2130969161, 2130969293
	};
	public static final int[] STYLEABLE_46 = {
		16842931, 16842996, 16842997, 16843137
	};
	public static final int[] STYLEABLE_47 = {
		16843436, 16843437
	};
	public static final int[] STYLEABLE_48 = {
		2130968642, 2130968643, 2130968644, 2130968645
	};
	public static final int[] STYLEABLE_49 = {
		2130969131, 2130969132, 2130969133, 2130969134, 2130969135
	};
	/**
	 * STYLEABLE_50 and STYLEABLE_53 open with the same four ids, 16843191 to 16843194, at
	 * positions 0 to 3. As a result, the index constants 0 to 3 of both sets read equal values.
	 */
	public static final int[] STYLEABLE_50 = {
		16843191, 16843192, 16843193, 16843194, 16843237, 2130968649, 2130968650, 2130968808, 2130968885,
		2130968991, 2130968993, 2130968994, 2130968995, 2130968998, 2130968999, 2130969265, 2130969286,
		2130969289, 2130969335, 2130969336
	};
	public static final int[] STYLEABLE_51 = {
		2130968714, 2130969283, 2130969304
	};
	public static final int[] STYLEABLE_52 = {
		16843277, 2130968833, 2130968834, 2130968835, 2130968836, 2130969254, 2130969500, 2130969501,
		2130969502
	};
	public static final int[] STYLEABLE_53 = {
		16843191, 16843192, 16843193, 16843194, 2130969013, 2130969022, 2130969023, 2130969030,
		2130969031, 2130969035
	};
	public static final int[] STYLEABLE_54 = {
		16843237, 2130968706, 2130968716, 2130968718, 2130969265, 2130969286, 2130969289, 2130969328,
		2130969335, 2130969336
	};
	public static final int[] STYLEABLE_55 = {
		2130968701, 2130969476
	};
	public static final int[] STYLEABLE_56 = {
		2130969476
	};
	public static final int[] STYLEABLE_57 = {
		2130969286, 2130969289
	};
	public static final int[] STYLEABLE_58 = {
		16844159, 2130969112
	};
	public static final int[] STYLEABLE_59 = {
		16842804, 16844159, 2130969112
	};
	public static final int[] STYLEABLE_60 = {
		16842766, 16842960, 16843156, 16843230, 16843231, 16843232
	};
	public static final int[] STYLEABLE_61 = {
		16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
		16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968623, 2130968787,
		2130968998, 2130968999, 2130969190, 2130969292, 2130969453
	};
	public static final int[] STYLEABLE_62 = {
		16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969247, 2130969337
	};
	/**
	 * Position 5 of STYLEABLE_63 is 2130969012, which is position 2 of STYLEABLE_21.
	 * STYLEABLE_63_INDEX_5 and STYLEABLE_21_INDEX_2 therefore read the same id through different
	 * numbers.
	 */
	public static final int[] STYLEABLE_63 = {
		16842964, 16842973, 16843039, 2130968885, 2130968974, 2130969012, 2130969014, 2130969016,
		2130969017, 2130969018, 2130969019, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026,
		2130969027, 2130969028, 2130969032, 2130969035, 2130969162
	};
	public static final int[] STYLEABLE_64 = {
		16843126, 16843465, 2130969200
	};
	public static final int[] STYLEABLE_65 = {
		2130969325
	};
	public static final int[] STYLEABLE_66 = {
		2130969202, 2130969208
	};
	public static final int[] STYLEABLE_67 = {
		16842948, 16842987, 16842993, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932,
		2130969046, 2130969263, 2130969310, 2130969318
	};
	public static final int[] STYLEABLE_68 = {
		2130969008
	};
	public static final int[] STYLEABLE_69 = {
		2130968667
	};
	public static final int[] STYLEABLE_70 = {
		16842970, 16843039, 16843296, 16843364, 2130968744, 2130968779, 2130968838, 2130968970,
		2130969000, 2130969043, 2130969251, 2130969252, 2130969274, 2130969275, 2130969338, 2130969346,
		2130969481
	};
	public static final int[] STYLEABLE_71 = {
		2130968803, 2130968804, 2130968805, 2130968806, 2130968807, 2130968809, 2130968810, 2130968811,
		2130968812, 2130968813
	};
	public static final int[] STYLEABLE_72 = {
		2130969335, 2130969336
	};
	public static final int[] STYLEABLE_73 = {
		16842788, 16843078, 16843486, 16843487, 2130968971, 2130968972, 2130969039, 2130969040,
		2130969421, 2130969422, 2130969423, 2130969427, 2130969428, 2130969429, 2130969459, 2130969460,
		2130969461, 2130969462
	};
	public static final int[] STYLEABLE_74 = {
		2130969307, 2130969308, 2130969309
	};
	/**
	 * Set 75 has 8 entries, all named by constants 0 to 7. Its 2130968649 sits at position 4 here,
	 * not at position 1 as in sets 21, 22 and 36.
	 */
	public static final int[] STYLEABLE_75 = {
		16843039, 2130968610, 2130968626, 2130968646, 2130968649, 2130968650, 2130968885, 2130969153
	};
	public static final int[] STYLEABLE_76 = {
		16842930, 16843126, 16843131, 16843362, 2130969232
	};
	public static final int[] STYLEABLE_77 = {
		16843036, 16843156, 16843157, 16843158, 16843532, 16843533
	};
	public static final int[] STYLEABLE_78 = {
		16843161
	};
	public static final int[] STYLEABLE_79 = {
		16843044, 16843045, 16843074, 2130969297, 2130969314, 2130969350, 2130969351, 2130969355,
		2130969424, 2130969425, 2130969426, 2130969458, 2130969463, 2130969464
	};
	public static final int[] STYLEABLE_80 = {
		2130969476
	};
	public static final int[] STYLEABLE_81 = {
		16842754, 16842994, 16843087
	};
	/**
	 * The ids in STYLEABLE_82 ascend, but not by a steady step. Position 21 is 2130969379, which
	 * is 2130969358 plus 21, while position 22 is 2130969381. An id here cannot be found by adding
	 * an index to the first entry; it has to be read from the array.
	 */
	public static final int[] STYLEABLE_82 = {
		2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365,
		2130969366, 2130969367, 2130969368, 2130969369, 2130969370, 2130969371, 2130969372, 2130969373,
		2130969374, 2130969375, 2130969376, 2130969377, 2130969378, 2130969379, 2130969381, 2130969382,
		2130969383
	};
	public static final int[] STYLEABLE_83 = {
		16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
		16843108, 16843692, 16844165, 2130968955, 2130968964, 2130969388, 2130969416
	};
	public static final int[] STYLEABLE_84 = {
		2130969414
	};
	public static final int[] STYLEABLE_85 = {
		16842766, 16842906, 16843088, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682,
		2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968814, 2130968815,
		2130968816, 2130968817, 2130968818, 2130968819, 2130968890, 2130968891, 2130968892, 2130968893,
		2130968894, 2130968895, 2130968901, 2130968902, 2130968903, 2130968904, 2130968905, 2130968906,
		2130968907, 2130968976, 2130968977, 2130968978, 2130968979, 2130968983, 2130968984, 2130968985,
		2130968986, 2130969212, 2130969213, 2130969214, 2130969215, 2130969216, 2130969226, 2130969227,
		2130969228, 2130969244, 2130969245, 2130969246, 2130969286, 2130969289, 2130969320, 2130969321,
		2130969322, 2130969323, 2130969324, 2130969343, 2130969344, 2130969345
	};
	/**
	 * Set 86 has three entries, named by constants 0 to 2. Its first id, 16842804, is also
	 * position 0 of sets 16, 17, 25, 59 and 88.
	 */
	public static final int[] STYLEABLE_86 = {
		16842804, 2130968896, 2130968897
	};
	public static final int[] STYLEABLE_87 = {
		16842927, 16843072, 2130968696, 2130968752, 2130968753, 2130968788, 2130968789, 2130968790,
		2130968791, 2130968792, 2130968793, 2130969129, 2130969130, 2130969154, 2130969162, 2130969183,
		2130969184, 2130969232, 2130969339, 2130969340, 2130969341, 2130969435, 2130969437, 2130969438,
		2130969439, 2130969440, 2130969441, 2130969442, 2130969443, 2130969444
	};
	public static final int[] STYLEABLE_88 = {
		16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968649
	};
	public static final int[] STYLEABLE_89 = {
		16842752, 16842970, 2130969204, 2130969207, 2130969418
	};
	public static final int[] STYLEABLE_90 = {
		16842964, 2130968649, 2130968650
	};
	public static final int[] STYLEABLE_91 = {
		16842948
	};
	/**
	 * STYLEABLE_92 is the last set: three ids and no index constants. Its 16842994 is position 0
	 * of STYLEABLE_7 and position 1 of STYLEABLE_81.
	 */
	public static final int[] STYLEABLE_92 = {
		16842960, 16842994, 16842995
	};
}
