package com.elrorio.inet.file;

/**
 * Access control of a file.
 */
public class JAcl {

    /**
     * The access rights asked for or granted, in the bits of an NFSv4 ACE
     * mask.
     */
    public static class Mask {

        public static final int READ_DATA = 0x01;
        public static final int WRITE_DATA = 0x02;

        private final int mask;

        public Mask(int mask) {
            this.mask = mask;
        }

        public int getMask() {
            return mask;
        }
    }
}
