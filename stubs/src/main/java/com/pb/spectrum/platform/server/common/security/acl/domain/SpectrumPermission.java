/* Stands in for the platform's permission type, which is not in this repo. */
package com.pb.spectrum.platform.server.common.security.acl.domain;

public enum SpectrumPermission {
    READ(1), WRITE(2), CREATE(4), DELETE(8), EXECUTE(16);

    private final int mask;

    SpectrumPermission(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
