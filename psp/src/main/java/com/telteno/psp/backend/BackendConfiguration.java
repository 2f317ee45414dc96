/*
 * Builds the back end's Spring beans, which Spring creates in the order their parameters need. A
 * data source from the required jdbc.* properties feeds a JdbcTemplate and a named-parameter
 * template built on it. These serve the software update services and the two table updaters. A
 * default HTTP client with an optional proxy feeds the version-checking downloader, which
 * XmlDbUpdaterSdk93 uses together with a local file cache. MultiSdkDbUpdater wraps that updater so
 * Backend.main can run it first.
 */
package com.telteno.psp.backend;

import com.telteno.common.http.ProxySetting;
import com.telteno.common.lang.ThrowableRunnable;
import com.telteno.psp.backend.missingupdates.InstallationLogUpdater;
import com.telteno.psp.backend.missingupdates.MissingUpdatesTableUpdater;
import com.telteno.psp.service.su.CommonSoftwareUpdateService;
import com.telteno.psp.service.su.LocalFileCache;
import com.telteno.psp.service.su.MultiSdkDbUpdater;
import com.telteno.psp.service.su.SoftwareUpdateService;
import com.telteno.psp.service.su.SoftwareUpdatesDbUpdateService;
import com.telteno.psp.service.su.XmlDbUpdaterSdk93;
import com.telteno.psp.service.su.downloading.VersionCheckingFileDownloader;
import com.telteno.psp.service.su.downloading.VersionCheckingStrategy93;

import java.io.File;
import java.time.Clock;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The back end's parts. Settings come from backend.properties, each overridable by a system
 * property.
 */
@Configuration
@PropertySource("classpath:backend.properties")
public class BackendConfiguration {

    @Bean
    public DataSource dataSource(Environment env) {
        // getRequiredProperty throws IllegalStateException when a property is absent, so the
        // context fails to start without jdbc.url, jdbc.user or jdbc.password.
        DriverManagerDataSource dataSource = new DriverManagerDataSource(env.getRequiredProperty("jdbc.url"),
                env.getRequiredProperty("jdbc.user"), env.getRequiredProperty("jdbc.password"));
        // Creates the tables that are absent.
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
        // The schema script has already run by this point, so every bean given this data source
        // finds its tables.
        return dataSource;
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate(JdbcTemplate jdbcTemplate) {
        // Wraps the same JdbcTemplate, so both templates share one data source and its settings.
        return new NamedParameterJdbcTemplate(jdbcTemplate);
    }

    @Bean
    public SoftwareUpdateService softwareUpdateService(JdbcTemplate jdbcTemplate) {
        return new SoftwareUpdateService(jdbcTemplate);
    }

    @Bean
    public MissingUpdatesTableUpdater missingUpdatesTableUpdater(JdbcTemplate jdbcTemplate,
            NamedParameterJdbcTemplate namedParameterJdbcTemplate, CommonSoftwareUpdateService softwareUpdateService,
            ApplicationEventPublisher eventPublisher) {
        // The supplier hands out the same template on each call; the clock is the system clock in
        // UTC.
        return new MissingUpdatesTableUpdater(jdbcTemplate, () -> namedParameterJdbcTemplate, softwareUpdateService,
                Clock.systemUTC(), eventPublisher);
    }

    @Bean
    public InstallationLogUpdater installationLogUpdater(NamedParameterJdbcTemplate namedParameterJdbcTemplate,
            CommonSoftwareUpdateService softwareUpdateService, ApplicationEventPublisher eventPublisher) {
        // Like the missing-updates updater, it gets the named template through a supplier and
        // shares the software update service and the event publisher.
        return new InstallationLogUpdater(() -> namedParameterJdbcTemplate, softwareUpdateService, eventPublisher);
    }

    @Bean
    public SoftwareUpdatesDbUpdateService softwareUpdatesDbUpdateService(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        return new SoftwareUpdatesDbUpdateService(namedParameterJdbcTemplate);
    }

    @Bean
    public CloseableHttpClient httpClient() {
        // Spring closes this client when the context closes, because the client has a public close
        // method.
        return HttpClients.createDefault();
    }

    /**
     * A bean of the context, so that HttpProxyUpdated published on it reaches its listener.
     */
    @Bean
    public VersionCheckingFileDownloader fileDownloader(CloseableHttpClient httpClient, Environment env) {
        // A proxy is set only when proxy.host is present and non-empty. Only then is proxy.port
        // read, required and converted to Integer. Example: proxy.host="" gives no proxy, even
        // when proxy.port is absent.
        Optional<ProxySetting> proxy = Optional.ofNullable(env.getProperty("proxy.host")).filter(host -> !host.isEmpty())
                .map(host -> new ProxySetting(host, env.getRequiredProperty("proxy.port", Integer.class)));
        // The credentials provider starts with no credentials.
        return new VersionCheckingFileDownloader(httpClient, proxy, new BasicCredentialsProvider(),
                VersionCheckingStrategy93.INSTANCE);
    }

    /**
     * Refreshes the manifest from the URL of the system property swup.partnerManifest.url.v93.
     */
    @Bean
    public XmlDbUpdaterSdk93 xmlDbUpdaterSdk93(VersionCheckingFileDownloader fileDownloader,
            SoftwareUpdatesDbUpdateService updateService, Environment env, ApplicationEventPublisher eventPublisher) {
        // cache.folder is required, and the local cache sits in that folder.
        return new XmlDbUpdaterSdk93(fileDownloader, new LocalFileCache(new File(env.getRequiredProperty("cache.folder"))),
                updateService, eventPublisher);
    }

    @Bean
    public MultiSdkDbUpdater multiSdkDbUpdater(XmlDbUpdaterSdk93 xmlDbUpdaterSdk93) {
        // The explicit type argument makes the list's element type ThrowableRunnable<Exception>
        // rather than XmlDbUpdaterSdk93.
        return new MultiSdkDbUpdater(List.<ThrowableRunnable<Exception>>of(xmlDbUpdaterSdk93));
    }
}
