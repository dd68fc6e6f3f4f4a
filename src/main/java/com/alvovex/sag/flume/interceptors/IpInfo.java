package com.alvovex.sag.flume.interceptors;

import com.maxmind.geoip.LookupService;

import java.io.File;
import java.io.IOException;

/**
 * Utility class for quick check IP information within exported Maxmind Database
 *
 */
public class IpInfo {

    public static void main(String[] args) {
        /*
        check number of input parameters
         */
        if (args.length != 2) {
            // Any argument count other than two prints usage and exits with status 1.
            System.out.print("Usage: IpInfo <Database file> <IP Address>");
            System.exit(1);
        }
        /*
        TODO need to handle invalid/non-existent file specified
         */
        String fileName = args[0];
        String ip = args[1];
        File database = new File(fileName);

        try {
            // The whole database is loaded into memory, even for this single lookup.
            LookupService lookupService = new LookupService(database, LookupService.GEOIP_MEMORY_CACHE);

            GeoIpDataExtractor geoIpDataExtractor = new GeoIpDataExtractor(lookupService);
            // This prints NodeLocation.toString; an IP with no match shows every field as null.
            System.out.print(geoIpDataExtractor.getLocation(ip));

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
