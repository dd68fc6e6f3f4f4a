/*
 * Drives GeoIpInterceptor only through its Builder, configured from key/value Context parameters.
 * It checks that the interceptor adds geoip.* headers from the IP in the configured header ("ip"
 * unless ip_field_name says otherwise). It also checks that disable_ flags drop single headers and
 * that events without that header pass through unchanged. It checks that a database path that
 * cannot be found or opened fails with IllegalArgumentException while the builder is set up.
 */
package com.alvovex.sag.flume.interceptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.interceptor.Interceptor;
import org.junit.Test;

public class GeoIpInterceptorTest {

    /**
     * Reads the arguments as key, value pairs, so an odd count makes properties[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static Interceptor build(String... properties) {
        Map<String, String> parameters = new HashMap<String, String>();
        for (int i = 0; i < properties.length; i += 2) {
            parameters.put(properties[i], properties[i + 1]);
        }
        // configure must run before build, since build reads the database name taken from the
        // Context.
        GeoIpInterceptor.Builder builder = new GeoIpInterceptor.Builder();
        builder.configure(new Context(parameters));
        return builder.build();
    }

    private static Event event(String header, String value) {
        // Each test event carries exactly one header, so any other header in the result was added
        // by the interceptor.
        return EventBuilder.withBody("body".getBytes(), Collections.singletonMap(header, value));
    }

    @Test
    public void addsGeoIpHeadersLessTheDisabledOnes() {
        Interceptor interceptor = build("max_mind_db_file_name", "src/test/resources/GeoLiteCity.dat",
                "disable_postal_code", "true");

        Map<String, String> headers = interceptor.intercept(event("ip", "192.0.2.7")).getHeaders();

        assertEquals("San Francisco", headers.get("geoip.city"));
        assertEquals("CA", headers.get("geoip.region"));
        assertEquals("United States", headers.get("geoip.countryName"));
        // disable_postal_code=true removes geoip.postalCode, while the other location headers for
        // the same address remain.
        assertNull(headers.get("geoip.postalCode"));
    }

    @Test
    public void readsTheConfiguredHeaderAndPassesEventsWithoutIt() {
        // The database is found on the classpath by its name alone.
        Interceptor interceptor = build("max_mind_db_file_name", "GeoLiteCity.dat", "ip_field_name", "client");

        // The batch result keeps all three events in their input order, so index 2 is still the
        // event that lacks the "client" header.
        List<Event> events = interceptor.intercept(Arrays.asList(
                event("client", "192.0.2.7"), event("client", "203.0.113.9"), event("ip", "192.0.2.7")));

        assertEquals("US", events.get(0).getHeaders().get("geoip.countryCode"));
        assertEquals("Paris", events.get(1).getHeaders().get("geoip.city"));
        // The event keyed "ip" gets no lookup here because ip_field_name is "client", so its
        // headers stay exactly as built.
        assertEquals(Collections.singletonMap("ip", "192.0.2.7"), events.get(2).getHeaders());
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesADatabaseThatIsNowhere() {
        // Neither the file path nor the classpath has this name, so setting up the builder throws.
        build("max_mind_db_file_name", "missing/GeoLiteCity.dat");
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesADatabaseThatCannotBeRead() {
        // A directory exists, but the lookup service cannot open it as a database.
        build("max_mind_db_file_name", "src/test/resources");
    }
}
