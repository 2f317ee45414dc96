package com.telteno.psp.backend;

import com.telteno.common.status.AbstractStatusUpdater;
import com.telteno.common.status.Device;
import com.telteno.common.status.StatusData;
import com.telteno.psp.service.su.MultiSdkDbUpdater;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the back end, refreshes the vulnerability database manifest, then processes the status
 * round files given as arguments, in order.
 */
public class Backend {

    /**
     * An exception in any round stops the later rounds; the context is closed either way.
     */
    public static void main(String[] args) throws IOException {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(BackendConfiguration.class)) {
            // The manifest is refreshed once, before the first round is read.
            context.getBean(MultiSdkDbUpdater.class).update();
            for (String roundFile : args) {
                processRound(context, new File(roundFile));
            }
        }
    }

    /**
     * A round file maps each device id to its status. Every status updater takes the status of
     * each device, then applies its changes.
     */
    static void processRound(ApplicationContext context, File roundFile) throws IOException {
        // LinkedHashMap keeps the devices in file order; the JSON keys are parsed as Long ids.
        Map<Long, StatusData> round = new ObjectMapper().readValue(roundFile,
                new TypeReference<LinkedHashMap<Long, StatusData>>() {});
        Collection<AbstractStatusUpdater> updaters = context.getBeansOfType(AbstractStatusUpdater.class).values();
        // Each updater sees every device of the round before it applies its changes.
        for (AbstractStatusUpdater updater : updaters) {
            round.forEach((deviceId, status) -> updater.doUpdateStatus(new Device(deviceId), status));
            updater.applyChanges();
        }
    }
}
