package com.alvovex.sag.flume.interceptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.maxmind.geoip.LookupService;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class GeoIpDataExtractorTest {

    /**
     * An empty disabled list means getHeaders filters out none of the headers it finds.
     */
    private static final List<String> NONE_DISABLED = Collections.emptyList();

    @Test
    public void looksUpTheHeadersOfAnIp() throws IOException {
        GeoIpDataExtractor extractor = new GeoIpDataExtractor(
                new LookupService(new File("src/test/resources/GeoLiteCity.dat"), LookupService.GEOIP_MEMORY_CACHE));

        Map<String, String> expected = new HashMap<String, String>();
        expected.put("geoip.latitude", "51.0");
        expected.put("geoip.longitude", "9.0");
        expected.put("geoip.countryCode", "DE");
        expected.put("geoip.countryName", "Germany");
        // No city, region or postal code in the sample for this range: those headers are left out.
        assertEquals(expected, extractor.getLocation("198.51.100.1").getHeaders(NONE_DISABLED));

        assertEquals("San Francisco", extractor.getLocation("192.0.2.7").getHeaders(NONE_DISABLED).get("geoip.city"));
        // An address with no location gives an empty map, not a map of empty values.
        assertTrue(extractor.getLocation("10.1.2.3").getHeaders(NONE_DISABLED).isEmpty());
    }
}
