-- Stand-in for the catalog import, which fills software_updates and vendors from the vulnerability
-- database. category and severity hold the ids of Category and Severity; the digests are those that
-- SoftwareUpdate.computeDigest gives for the bulletin, product, service pack and patch names.
INSERT INTO vendors (id, name) VALUES
    (1, 'Microsoft'),
    (2, 'Oracle'),
    (3, 'Mozilla')
ON CONFLICT DO NOTHING;

INSERT INTO software_updates (id, digest, bulletin_id, product_name, sp_name, patch_name, category, severity,
                              vendor_name, update_name, description_url, cve_id, kb) VALUES
    (1, 'PBSUWTZA0ZA9+PHGNG0TDA==', 'MS24-001', 'Windows 11', '', 'KB5034123', 0, 1,
        'Microsoft', 'Security update for Windows 11', 'https://example.com/MS24-001', 'CVE-2024-0001, CVE-2024-0002', 'KB5034123'),
    (2, 'J+IOPOSDV3INRSHT/LZKQA==', 'MS24-002', 'Office 2021', '', 'KB5002345', 0, 2,
        'Microsoft', 'Security update for Office 2021', NULL, 'CVE-2024-0003', 'KB5002345'),
    (3, 'PS71FADJTRPCZQ3NRDOLZQ==', 'JRE-8u401', 'Java Runtime Environment 8', '', 'jre-8u401', 1, 3,
        'Oracle', 'Java Runtime Environment 8 Update 401', NULL, NULL, NULL),
    (4, 'SED7GHJATFFABNBDT2ORDW==', 'FF-121', 'Firefox', '', 'Firefox 121.0', 0, 4,
        'Mozilla', 'Firefox 121.0', NULL, 'CVE-2024-0004', NULL)
ON CONFLICT DO NOTHING;
