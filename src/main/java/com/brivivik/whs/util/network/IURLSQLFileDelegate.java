package com.brivivik.whs.util.network;

import java.io.File;
import java.util.List;

/**
 * A request delegate that unpacks (and decrypts) a downloaded database file.
 */
public interface IURLSQLFileDelegate extends IURLRequestDelegate {
    void setEncryptionKeys(List<String> keys);
    List<String> getEncryptionKeys();

    /**
     * @return true if a new file was saved
     */
    boolean hasUpdated();
    File getSavedFile();
}
