-- Tables of the back end; the start creates those that are absent.

-- Filled by the catalog import. category and severity hold the ids of Category and Severity.
CREATE TABLE IF NOT EXISTS software_updates (
    id integer PRIMARY KEY,
    digest varchar(128),
    bulletin_id varchar(128) NOT NULL,
    product_name varchar(200) NOT NULL,
    sp_name varchar(200) NOT NULL,
    patch_name varchar(255) NOT NULL,
    category integer NOT NULL,
    severity integer NOT NULL,
    vendor_name varchar(128),
    update_name varchar(255),
    description_url varchar(2000),
    cve_id varchar(65535),
    kb varchar(128)
);

CREATE TABLE IF NOT EXISTS vendors (
    id integer PRIMARY KEY,
    name varchar(128) NOT NULL
);

-- timestamp, start_time and installation_time are in milliseconds since 1970-01-01.
CREATE TABLE IF NOT EXISTS missing_software_updates (
    computer_id bigint NOT NULL,
    software_update_id integer NOT NULL,
    timestamp bigint NOT NULL
);

-- installation_result holds the id of InstallationResult.
CREATE TABLE IF NOT EXISTS software_update_installation_log (
    computer_id bigint NOT NULL,
    software_update_id integer NOT NULL,
    installation_time bigint NOT NULL,
    installation_result integer NOT NULL,
    extended_installation_result text
);

-- Install operations started on a computer, until its installation log reports the update.
CREATE TABLE IF NOT EXISTS software_update_operations (
    computer_id bigint NOT NULL,
    software_update_id integer NOT NULL,
    start_time bigint NOT NULL
);

-- The vulnerability database's release date and the downloaded files' versions, by name.
CREATE TABLE IF NOT EXISTS software_update_settings (
    name varchar(255) PRIMARY KEY,
    value text
);
