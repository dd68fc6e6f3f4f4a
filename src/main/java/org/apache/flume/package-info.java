/**
 * Attaches build metadata, such as version, revision and checksum, to this package through
 * VersionAnnotation.
 */
@VersionAnnotation(version = "1.6.0-cdh5.7.0", revision = "8f5f5143ae30802fe79f9ab96f893e6c54a105d1", branch = "Unkown", user = "jenkins", date = "Thu Mar 31 01:16:14 PDT 2016", url = "http://github.com/cloudera/flume-ng", srcChecksum = "50b533f0ffc32db9246405ac4431872e")
package org.apache.flume;
