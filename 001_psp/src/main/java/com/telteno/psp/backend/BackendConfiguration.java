package com.telteno.psp.backend;

import com.telteno.psp.backend.missingupdates.InstallationLogUpdater;
import com.telteno.psp.backend.missingupdates.MissingUpdatesTableUpdater;
import com.telteno.psp.service.su.CommonSoftwareUpdateService;
import com.telteno.psp.service.su.SoftwareUpdateService;

import java.time.Clock;

import javax.sql.DataSource;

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
        DriverManagerDataSource dataSource = new DriverManagerDataSource(env.getRequiredProperty("jdbc.url"),
                env.getRequiredProperty("jdbc.user"), env.getRequiredProperty("jdbc.password"));
        // Creates the tables that are absent.
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
        return dataSource;
    }

    @Bean
    public JdbcTemplate jdbcTemplate(DataSource dataSource) {
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate(JdbcTemplate jdbcTemplate) {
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
        return new MissingUpdatesTableUpdater(jdbcTemplate, () -> namedParameterJdbcTemplate, softwareUpdateService,
                Clock.systemUTC(), eventPublisher);
    }

    @Bean
    public InstallationLogUpdater installationLogUpdater(NamedParameterJdbcTemplate namedParameterJdbcTemplate,
            CommonSoftwareUpdateService softwareUpdateService, ApplicationEventPublisher eventPublisher) {
        return new InstallationLogUpdater(() -> namedParameterJdbcTemplate, softwareUpdateService, eventPublisher);
    }
}
