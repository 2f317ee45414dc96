package com.telteno.psp.service.su

import com.telteno.psp.service.su.downloading.FileDownloader
import com.telteno.psp.service.su.manifest.ManifestUpdated
import com.telteno.psp.service.su.manifest.ManifestV93
import org.springframework.context.ApplicationEventPublisher

class XmlDbUpdaterSdk93(
    fileDownloader: FileDownloader,
    localFileCache: LocalFileCache,
    updateService: CommonSoftwareUpdatesDbUpdateService,
    private val eventPublisher: ApplicationEventPublisher
) : AbstractXmlDbUpdater<ManifestV93>(
    fileDownloader,
    updateService,
    localFileCache,
    SoftwareUpdaterVersion.IVANTI_9_3
) {

    /**
     * ManifestUpdated is published only for a manifest newer than the stored date, or when nothing
     * is stored yet.
     */
    override fun processManifest(manifest: ManifestV93) {
        val updatesReleaseDate = manifest.updatesReleaseDate
        val databaseReleaseDate = updateService.getDatabaseReleaseDate()
        // A null manifest date never publishes, and an equal date does not count as newer. The
        // stored date moves only with a newer release, so it stays the latest one.
        if (updatesReleaseDate != null && (databaseReleaseDate == null || updatesReleaseDate > databaseReleaseDate)) {
            eventPublisher.publishEvent(ManifestUpdated(manifest))
            updateService.updateDatabaseReleaseDate(updatesReleaseDate)
        }
    }
}
