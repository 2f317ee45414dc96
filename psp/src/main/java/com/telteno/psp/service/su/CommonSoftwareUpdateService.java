package com.telteno.psp.service.su;

import java.util.Map;

import org.apache.commons.collections4.BidiMap;

/**
 * Access to common software update and vendor dictionaries.
 */
public interface CommonSoftwareUpdateService {

    /**
     * Get the Software Update dictionary.
     *
     * @return Software Update dictionary.
     */
    BidiMap<Integer, SoftwareUpdate> getSoftwareUpdateDictionary();

    /**
     * Maps integer keys to update digests; being bidirectional, a digest can also be looked up
     * back to its key.
     */
    BidiMap<Integer, String> getSoftwareUpdateDigestDictionary();

    /**
     * Get the Vendor dictionary.
     *
     * @return Vendor dictionary.
     */
    Map<String, Vendor> getVendorDictionary();

}
