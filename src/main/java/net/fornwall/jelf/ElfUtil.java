package net.fornwall.jelf;

import org.apache.commons.codec.binary.Hex;

/**
 * Reads what the plugin needs from ELF sections that jelf parses.
 */
public final class ElfUtil {

    private ElfUtil() {
    }

    /**
     * Returns the descriptor of a note section as lower-case hex: for .note.gnu.build-id, the GNU
     * build id. Null when the section is not a note or has no descriptor.
     */
    public static String getElfNoteSectionDescriptor(final ElfSection section) {
        if (!(section instanceof ElfNoteSection)) {
            return null;
        }
        final byte[] descriptor = ((ElfNoteSection) section).descriptorBytes();
        if (descriptor == null || descriptor.length == 0) {
            return null;
        }
        // Each byte gives two lower-case hex digits, so a 20-byte build id gives 40 characters.
        return Hex.encodeHexString(descriptor);
    }
}
