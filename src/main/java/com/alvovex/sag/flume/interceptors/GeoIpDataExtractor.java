package com.alvovex.sag.flume.interceptors;

import com.maxmind.geoip.Location;
import com.maxmind.geoip.LookupService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class for fetching geographic details from maxMind GeoIpDB {@link NodeLocation} from it.
 *
 */
public class GeoIpDataExtractor {
    /**
     * The lookup service is supplied by the caller and shared by every getLocation call on this
     * extractor.
     */
    private final LookupService lookup;

    /**
     * Simple POJO object holding the geographic details of a node.
     */
    public static class NodeLocation {
        private String city;
        private String region;
        private String postalCode;
        private String latitude;
        private String longitude;
        private String countryCode;
        private String countryName;

        /**
         * These keys are the header names written by getHeaders and also the values the builder
         * puts in the disabled list, so both sides must use these constants.
         */
        static final String CITY = "geoip.city";
        static final String REGION = "geoip.region";
        static final String POSTAL_CODE = "geoip.postalCode";
        static final String LATITUDE = "geoip.latitude";
        static final String LONGITUDE = "geoip.longitude";
        static final String COUNTRY_CODE = "geoip.countryCode";
        static final String COUNTRY_NAME = "geoip.countryName";

        /**
         * Helper method for easier testing and debugging
         *
         * @return string representation of this class name and all it's fields
         */
        @Override
        public String toString() {
            // getSimpleName reports the runtime class, so a subclass prints its own name.
            return getClass().getSimpleName() + "{" +
                    CITY + "='" + city + '\'' +
                    "," + REGION + "='" + region + '\'' +
                    "," + POSTAL_CODE + "='" + postalCode + '\'' +
                    "," + LATITUDE + "='" + latitude + '\'' +
                    "," + LONGITUDE + "='" + longitude + '\'' +
                    "," + COUNTRY_CODE + "='" + countryCode + '\'' +
                    "," + COUNTRY_NAME + "='" + countryName + '\'' +
                    '}';
        }

        /**
         * Converts POJO object to map of fields excluding disabledFields Strings from result map.
         *
         * @param disabledFieldsList list of geoip fields to remain unchanged in this object and not
         *                           to be exported to format.
         *                           Possible values could be any of
         *                           CITY, REGION, POSTAL_CODE, LATITUDE, LONGITUDE, COUNTRY_CODE and COUNTRY_NAME
         * @return headers map of geoip fields meeting specified parameters
         */
        public Map<String, String> getHeaders(List<String> disabledFieldsList) {
            // A new map is built on each call. Null fields are left out, so missing data adds no
            // header. For example, a location with no postal code and CITY disabled yields five
            // entries.
            Map<String, String> headers = new HashMap<String, String>();

            if (city != null && !disabledFieldsList.contains(CITY))
                headers.put(CITY, city);

            if (region != null && !disabledFieldsList.contains(REGION))
                headers.put(REGION, region);

            if (postalCode != null && !disabledFieldsList.contains(POSTAL_CODE))
                headers.put(POSTAL_CODE, postalCode);

            if (latitude != null && !disabledFieldsList.contains(LATITUDE))
                headers.put(LATITUDE, latitude);

            if (longitude != null && !disabledFieldsList.contains(LONGITUDE))
                headers.put(LONGITUDE, longitude);

            if (countryCode != null && !disabledFieldsList.contains(COUNTRY_CODE))
                headers.put(COUNTRY_CODE, countryCode);

            if (countryName != null && !disabledFieldsList.contains(COUNTRY_NAME))
                headers.put(COUNTRY_NAME, countryName);

            return headers;
        }

        public String getCountryName() {
            return countryName;
        }

        public void setCountryName(String countryName) {
            this.countryName = countryName;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public void setCountryCode(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getLongitude() {
            return longitude;
        }

        public void setLongitude(String longitude) {
            this.longitude = longitude;
        }

        public String getLatitude() {
            return latitude;
        }

        public void setLatitude(String latitude) {
            this.latitude = latitude;
        }

        public String getPostalCode() {
            return postalCode;
        }

        public void setPostalCode(String postalCode) {
            this.postalCode = postalCode;
        }

        public String getRegion() {
            return region;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

    }

    public GeoIpDataExtractor(LookupService lookupService) {
        this.lookup = lookupService;
    }

    /**
     * Fetches {@link NodeLocation} details from Maxmind GeoIpDB based on provided IP
     *
     * @param node ip address in IPv4 notation
     * @return extracted geographic details as populated {@link NodeLocation} object
     */
    public NodeLocation getLocation(String node) {
        // When the lookup finds nothing, all fields stay null and getHeaders returns an empty map.
        NodeLocation nodeLocation = new NodeLocation();
        Location location = lookup.getLocation(node);

        if (location != null) {
            nodeLocation.setCountryCode(location.countryCode);
            nodeLocation.setCountryName(location.countryName);
            nodeLocation.setRegion(location.region);
            nodeLocation.setCity(location.city);
            nodeLocation.setPostalCode(location.postalCode);
            // Latitude and longitude are numeric in Location, so String.valueOf never gives null
            // here, and both are always exported when a location is found. For example, 48.5
            // becomes "48.5".
            nodeLocation.setLatitude(String.valueOf(location.latitude));
            nodeLocation.setLongitude(String.valueOf(location.longitude));
        }
        return nodeLocation;
    }

}
