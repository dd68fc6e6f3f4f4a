package com.alvovex.sag.flume.interceptors;

import com.maxmind.geoip.LookupService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.interceptor.Interceptor;
import org.apache.log4j.Logger;

/**
 * Flume Interceptor implementation responsible for adding geographic details to Flume events.
 *
 */
public class GeoIpInterceptor implements Interceptor {

    /**
     * Used to warn about events that lack the IP header.
     */
    private static final Logger LOG = Logger.getLogger(GeoIpInterceptor.class);

    private GeoIpDataExtractor geoIpDataExtractor;
    private String ipFieldName;
    private List<String> disabledFieldsList;

    /**
     * Initialization constructor for the GeoIpInterceptor that accepts GeoIp file name
     *
     * @param geoIpDB     file name with geographic database eg GeoLiteCity.dat
     * @param ipFieldName header name to extract IP field from
     */
    private GeoIpInterceptor(File geoIpDB, String ipFieldName) {
        // GEOIP_MEMORY_CACHE loads the whole database into memory, so later lookups do not read
        // the file.
        try {
            LookupService lookupService = new LookupService(geoIpDB, LookupService.GEOIP_MEMORY_CACHE);
            this.geoIpDataExtractor = new GeoIpDataExtractor(lookupService);
            this.ipFieldName = ipFieldName;
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Initialization constructor for the GeoIpInterceptor that accepts GeoIp file name as well as list
     * of disabled fields
     *
     * @param geoIpDB           file name with geographic database eg GeoLiteCity.dat
     * @param ipFieldName       header name to extract IP field from
     * @param disabledFieldsList list of geoip fields to remain unchanged in this object and not
     *                           to be exported to format.
     *                           Possible values could be any of
     *                           CITY, REGION, POSTAL_CODE, LATITUDE, LONGITUDE, COUNTRY_CODE and COUNTRY_NAME
     */
    private GeoIpInterceptor(File geoIpDB, String ipFieldName, List<String> disabledFieldsList) {
        // The two-argument constructor runs first, then the disabled list is stored.
        this(geoIpDB, ipFieldName);
        this.disabledFieldsList = disabledFieldsList;
    }

    @Override
    public void initialize() {

    }

    /**
     * Interceptor implementation that takes values from {@link #ipFieldName} field and sends it
     * to Maxmind GeoIp service for retrieval of geographic details. Fetched details are then
     * added to flume header
     *
     * @param event flume event
     * @return flume event decorated with geographic details
     */
    @Override
    public Event intercept(Event event) {
        // The event's own header map is changed in place, and the same event instance is returned.
        Map<String, String> headers = event.getHeaders();
        if (headers.containsKey(ipFieldName)) {
            // putAll overwrites any existing geoip.* headers with the same keys. Only non-null
            // fields that are not disabled are added, so an unknown IP leaves the headers
            // unchanged.
            headers.putAll(geoIpDataExtractor.getLocation(headers.get(ipFieldName))
                    .getHeaders(disabledFieldsList));
        } else {
            // Events without the IP header pass through unchanged, with one warning per event.
            LOG.warn("Attribute '" + ipFieldName + "' not found in event");
        }
        return event;
    }

    /**
     * Interceptor implementation that takes values from {@link #ipFieldName} field and sends it
     * to Maxmind GeoIp service for retrieval of geographic details. Fetched details are then
     * added to flume header for each event
     *
     * @param events List of flume events
     * @return List of flume event decorated with geographic details
     */
    @Override
    public List<Event> intercept(List<Event> events) {
        // Each event is decorated in place. The same list is returned, and no event is dropped.
        for (Event event : events) {
            intercept(event);
        }
        return events;
    }

    @Override
    public void close() {

    }

    /**
     * Builder class for Flume plugin. Accepts configuration parameters from flume agent(s) configuration
     * <p/>
     * The following parameters are expected
     * <ul>
     * <li><tt>ip_field_name:</tt> Optional. Such field with ip name must exist in event header.
     *                              Default field name is'ip'</li>
     * <li><tt>max_mind_db_file_name:</tt> Mandatory. Geolite city database file name.</li>
     * <li><tt>disable_city:</tt> Optional. Set to true in order to disable city detail. Default is false</li>
     * <li><tt>disable_region:</tt> Optional. Set to true in order to disable region detail. Default is false</li>
     * <li><tt>disable_postal_code:</tt> Optional. Set to true in order to disable postal code detail. Default is false</li>
     * <li><tt>disable_latitude:</tt> Optional. Set to true in order to disable latitude detail. Default is false</li>
     * <li><tt>disable_longitude:</tt> Optional. Set to true in order to disable longitude detail. Default is false</li>
     * <li><tt>disable_country_code:</tt> Optional. Set to true in order to disable country code detail. Default is false</li>
     * <li><tt>disable_country_name:</tt> Optional. Set to true in order to disable country name detail. Default is false</li>
     * </ul>
     * </p>
     * This builds an instance of {@link GeoIpInterceptor}.
     */

    public static class Builder implements Interceptor.Builder {

        /**
         * This default is replaced by configure, which uses the same fallback.
         */
        private String ipFieldName = "ip";
        private String maxMindDBFileName;
        private List<String> disabledFieldsList;

        private static final String PARAMETER_IP_FIELD_NAME = "ip_field_name";
        private static final String PARAMETER_MAX_MIND_DB_FILE_NAME = "max_mind_db_file_name";

        private static final String PARAMETER_DISABLE_CITY = "disable_city";
        private static final String PARAMETER_DISABLE_REGION = "disable_region";
        private static final String PARAMETER_DISABLE_POSTAL_CODE = "disable_postal_code";
        private static final String PARAMETER_DISABLE_LATITUDE = "disable_latitude";
        private static final String PARAMETER_DISABLE_LONGITUDE = "disable_longitude";
        private static final String PARAMETER_DISABLE_COUNTRY_CODE = "disable_country_code";
        private static final String PARAMETER_DISABLE_COUNTRY_NAME = "disable_country_name";

        @Override
        public Interceptor build() {

            // The name is first looked up as a resource on the system classpath. If it is not
            // found there, it is used as a plain file path.
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            URL url = loader.getResource(maxMindDBFileName);

            File database = new File(url == null ? maxMindDBFileName : URI.create(url.toString()).getSchemeSpecificPart());
            // Build fails with an exception instead of returning an interceptor with no database
            // file.
            if (database.exists()) {
                return new GeoIpInterceptor(database, ipFieldName, disabledFieldsList);
            } else {
                throw new IllegalArgumentException("File '" + maxMindDBFileName + "' does not exist");
            }
        }

        @Override
        public void configure(Context context) {

            // Flume calls configure before build, so these values decide what build uses.
            this.ipFieldName = context.getString(PARAMETER_IP_FIELD_NAME, "ip");
            this.maxMindDBFileName = context.getString(PARAMETER_MAX_MIND_DB_FILE_NAME);

            // A fresh list on each configure call keeps flags from a previous configuration from
            // piling up.
            this.disabledFieldsList = new LinkedList<String>();
            // The list holds geoip.* header keys, not parameter names, because getHeaders checks
            // it against those keys.
            if (context.getBoolean(PARAMETER_DISABLE_CITY, false))
                this.disabledFieldsList.add(GeoIpDataExtractor.NodeLocation.CITY);

            if (context.getBoolean(PARAMETER_DISABLE_REGION, false))
                this.disabledFieldsList.add(GeoIpDataExtractor.NodeLocation.REGION);

            if (context.getBoolean(PARAMETER_DISABLE_POSTAL_CODE, false))
                this.disabledFieldsList.add(GeoIpDataExtractor.NodeLocation.POSTAL_CODE);

            if (context.getBoolean(PARAMETER_DISABLE_LATITUDE, false))
                this.disabledFieldsList.add(GeoIpDataExtractor.NodeLocation.LATITUDE);

            if (context.getBoolean(PARAMETER_DISABLE_LONGITUDE, false))
                this.disabledFieldsList.add(GeoIpDataExtractor.NodeLocation.LONGITUDE);

            if (context.getBoolean(PARAMETER_DISABLE_COUNTRY_CODE, false))
                this.disabledFieldsList.add(GeoIpDataExtractor.NodeLocation.COUNTRY_CODE);

            if (context.getBoolean(PARAMETER_DISABLE_COUNTRY_NAME, false))
                this.disabledFieldsList.add(GeoIpDataExtractor.NodeLocation.COUNTRY_NAME);
        }
    }
}
