/*
 * Parses a device field into its kind (UUID=, LABEL= or plain path), its value and its quotation
 * mark, and writes it back in the same form. transform swaps in another device's UUID or label
 * while keeping the kind and the quotes. The toString of the result can then replace the old field
 * text.
 */
package com.selretec.common.utils;

/**
 * A device as fstab or a kernel command line names it: UUID=..., LABEL=... or a path, optionally
 * in single or double quotes.
 */
public class DeviceSpec {
    private enum Mode {
        UUID, LABEL, PATH
    }

    private final Mode mode;
    private final String value;
    private final char quotationMark;

    private DeviceSpec(Mode mode, String value, char quotationMark) {
        this.mode = mode;
        this.value = value;
        this.quotationMark = quotationMark;
    }

    public static DeviceSpec fromString(String spec) {
        char mark = StringQuoter.getQuotationMark(spec);
        String unquoted = StringQuoter.unquote(spec, mark);
        // Only UUID and LABEL are tried, in that order and case-sensitively. "UUID=ab-12" gives
        // mode UUID and value "ab-12", while "uuid=ab-12" or "/dev/sda1" falls through to PATH
        // with the whole text as value.
        for (Mode mode : new Mode[] { Mode.UUID, Mode.LABEL }) {
            if (unquoted.startsWith(mode + "=")) {
                return new DeviceSpec(mode, unquoted.substring(mode.toString().length() + 1), mark);
            }
        }
        return new DeviceSpec(Mode.PATH, unquoted, mark);
    }

    /**
     * The value after UUID= or LABEL=, or the whole path.
     */
    public String getValue() {
        return value;
    }

    /**
     * Names the target device the same way: by its UUID or label, or null when the target has
     * none. A path is kept as it is, since it names the device as the replica will see it.
     */
    public DeviceSpec transform(BlkidEntry target) {
        if (mode == Mode.PATH) {
            return this;
        }
        if (target == null) {
            return null;
        }
        String newValue = mode == Mode.UUID ? target.getUuid() : target.getLabel();
        if (newValue == null || newValue.isEmpty()) {
            return null;
        }
        return new DeviceSpec(mode, newValue, quotationMark);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DeviceSpec)) {
            return false;
        }
        DeviceSpec that = (DeviceSpec) other;
        // The quotation mark takes part, so two specs that differ only in quoting are unequal.
        // hashCode leaves the mark out, which stays consistent because equal specs share mode and
        // value.
        return mode == that.mode && value.equals(that.value) && quotationMark == that.quotationMark;
    }

    @Override
    public int hashCode() {
        return mode.hashCode() * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        // Mirrors fromString: the mode name, '=' and the value, or the bare path, wrapped by
        // StringQuoter in the original mark.
        return StringQuoter.quote(mode == Mode.PATH ? value : mode + "=" + value, quotationMark);
    }
}
