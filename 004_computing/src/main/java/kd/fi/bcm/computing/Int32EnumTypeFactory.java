/*
 * Packs several small enum-valued fields into one 32-bit int state. A factory hands out
 * consecutive bit ranges: each create call sizes a field from its item count and places it right
 * after the previous one. The order of create calls therefore fixes the layout, and all types from
 * one factory share the same int. EnumType reads and writes its own field with shifts and masks,
 * and an EnumItem's index is the value stored in those bits.
 */
package kd.fi.bcm.computing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class Int32EnumTypeFactory {

    /**
     * Next free bit position; grows with each create call and is never reset.
     */
    private int _bitStart = 0;

    /**
     * Returns the smallest i from 1 to 30 with 2^i >= maxValue, e.g. 3 items need 2 bits and 5
     * need 3; zero items need none and more than 2^30 throws.
     */
    private int getNeedBitCount(int maxValue) {
        if (maxValue == 0) {
            return 0;
        }
        int tmp = 1;
        int i = 1;
        for (; i <= 30; i++) {
            tmp = tmp * 2;
            if (tmp >= maxValue) {
                return i;
            }
        }

        throw new RuntimeException(String.format("too long data.%d", maxValue));
    }

    public EnumType create(String enumTypeName, String[] items) {
        int bitCount = this.getNeedBitCount(items.length);

        // Rejects a type whose bits would run past bit 31; nothing is consumed when this throws.
        if (this._bitStart + bitCount > 32) {
            throw new RuntimeException("more enum items.");
        }

        HashSet<String> dict = new HashSet<>();
        for (String item : items) {
            if (item.isEmpty()) {
                throw new RuntimeException("item is empty");
            }

            // Uniqueness ignores case, so "Yes" and "YES" count as duplicates.
            if (!dict.add(item.toUpperCase(Locale.ENGLISH))) {
                throw new RuntimeException("Duplicate enum value");
            }
        }

        EnumItem[] itemsObject = new EnumItem[items.length];
        // Each item's index is its array position and is the number written into the state bits.
        for (int i = 0; i < items.length; i++) {
            itemsObject[i] = new EnumItem(items[i], i);
        }

        EnumType result = new EnumType(enumTypeName, this._bitStart, bitCount, itemsObject);

        // Advances only after validation succeeds, so the next type starts right after this one.
        this._bitStart += bitCount;

        return result;
    }

    private static final String TrueString = "true";
    private static final String FalseString = "false";

    /**
     * Uses one bit: "true" is index 0 and "false" index 1.
     */
    public EnumType createBoolType(String typeName) {
        return create(typeName, new String[] {TrueString, FalseString});
    }

    public static class EnumItem {
        private final String name;

        public final String getName() {
            return name;
        }

        private final int index;

        public final int getIndex() {
            return index;
        }

        public EnumItem(String name, int index) {
            this.name = name;
            this.index = index;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }

            // Two EnumItems are equal only when they are the same instance.
            if (other instanceof EnumItem) {
                return this == other;
            }

            // A string matches the name case-insensitively.
            if (other instanceof String) {
                return name == other || name.equalsIgnoreCase(other.toString());
            }

            if (other instanceof Boolean) {
                // Compares the name by reference to the TrueString constant, so a name built at
                // runtime with the text "true" does not match a Boolean.
                return (name == TrueString) && (Boolean) other;
            }

            return false;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class EnumType implements Iterable<EnumItem> {
        /**
         * Low-order run of bitCount ones, e.g. 0b11 for two bits.
         */
        private final int mask;
        /**
         * Every bit set except this type's field, used to clear the field before writing; with
         * bitStart 3 and bitCount 2 it is ~0b11000.
         */
        private final int mask2;
        private final EnumItem[] items;
        private final String name;

        public final String getName() {
            return name;
        }

        private final int bitStart;
        private final int bitCount;

        public EnumType(String name, int bitStart, int bitCount, EnumItem[] items) {
            this.name = name;
            this.bitStart = bitStart;
            this.bitCount = bitCount;

            this.items = items;

            // Special case because Java masks shift counts to five bits, so 1 << 32 would give 1
            // instead of 2^32.
            if (bitCount == 32) {
                this.mask = 0xffffffff;
            } else {
                this.mask = (1 << this.bitCount) - 1;
            }

            this.mask2 = ~(this.mask << this.bitStart);
        }

        public final EnumItem get(int index) {
            return this.items[index];
        }

        /**
         * A zero-bit type (created with no items) yields null here instead of throwing.
         */
        public final EnumItem getValueWithNull(int state) {
            if (bitCount == 0) {
                return null;
            }

            return getValue(state);
        }

        public final EnumItem getValue(int state) {
            if (!(this.bitCount > 0)) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            // Shifts the field down and masks it, e.g. state 21 (0b10101) with bitStart 3 and two
            // bits gives index 2; an index at or beyond the item count throws
            // ArrayIndexOutOfBoundsException.
            int index = state >>> this.bitStart & this.mask;
            return this.items[index];
        }

        public final int setValue(int state, EnumItem value) {
            // The index is not range-checked, so an item from another type with a larger index can
            // spill into neighbouring fields.
            int index = value.getIndex() << bitStart;

            // Clears this field and ORs in the new index: state 13 (0b01101), bitStart 3, index 2
            // gives 5 | 16 = 21.
            return state & mask2 | index;
        }

        @Override
        public String toString() {
            return name;
        }

        @NotNull
        @Override
        public Iterator<EnumItem> iterator() {
            // Iterates items in index order; the iterator does not support removal.
            return Arrays.asList(items).iterator();
        }
    }
}
