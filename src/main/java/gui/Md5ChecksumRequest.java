/*
 * Builds a request that asks for the MD5 checksum of the named resource.
 */
package gui;

public final class Md5ChecksumRequest extends BaseRequest {
    public Md5ChecksumRequest(final UpdaterGUI updaterGui, final String resourceName) {
        super( updaterGui, RequestType.GET_MD5_CHECKSUM );
        params.put( "filename", resourceName );
    }
}
