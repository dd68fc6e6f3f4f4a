/*
 * Runs IpInfo.main on the test database and an IP, and captures System.out to check the exact text
 * it prints.
 */
package com.alvovex.sag.flume.interceptors;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class IpInfoTest {

    @Test
    public void printsTheLocationOfAnIp() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Autoflush is on so that text printed by main reaches the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            IpInfo.main(new String[]{"src/test/resources/GeoLiteCity.dat", "192.0.2.7"});
        } finally {
            // Restoring System.out in finally keeps later tests printing to the console even if
            // main throws.
            System.setOut(console);
        }
        // The expected text has no line terminator, so the test passes only if main prints the
        // fields in this order with nothing after the closing brace.
        assertEquals("NodeLocation{geoip.city='San Francisco',geoip.region='CA',geoip.postalCode='94103',"
                + "geoip.latitude='37.774902',geoip.longitude='-122.4194',geoip.countryCode='US',"
                + "geoip.countryName='United States'}", out.toString());
    }
}
