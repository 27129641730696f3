/*
 * Holds the newest update file path and version, defaulting to none and 0.
 */
package com.ixlanix.sign;

@SuppressWarnings("WeakerAccess")
class DexUpdateInfo {
    public String filePath;
    public Integer version;

    public DexUpdateInfo()
    {
        filePath = null;
        version = 0;
    }
}
